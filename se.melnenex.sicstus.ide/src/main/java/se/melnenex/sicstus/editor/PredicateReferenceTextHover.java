/*
 * Supplies hover text for a Prolog editor by finding the element under the mouse and describing it
 * as HTML. getHoverRegion asks the model for the reference at an offset, unwraps wrapper elements
 * until one carries a region, and caches the document, reference and region in
 * iLastHoverRegionInfo. getHoverInfo then reuses that cached reference when the document and
 * region match, or recomputes it. The reference is described in one of several ways: the model's
 * own description, a load unit's description or file location, an operator summary, number
 * formats, or a variable's value taken from the active debug session. Each hover request gets its
 * own monitor bounded by GET_DESCRIPTION_TIMEOUT.
 */
package se.melnenex.sicstus.editor;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.Locale;
import java.util.Objects;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.core.model.RuntimeProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.widgets.Display;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.IPrologElementWithRegion;
import se.melnenex.sicstus.core.model.IWrappedPrologElement;
import se.melnenex.sicstus.core.model.PrologElementWithRegion;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelCSTNode;
import se.melnenex.sicstus.core.model.PrologModelElement;
import se.melnenex.sicstus.core.model.PrologModelWord;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;
import se.melnenex.sicstus.debug.core.model.PrologTargetThread;
import se.melnenex.sicstus.debug.core.model.PrologVariable;
import se.melnenex.sicstus.debug.core.model.StackFrame;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.launching.IPrologProcess;
import se.melnenex.sicstus.scanner.CSTNode;
import se.melnenex.sicstus.scanner.CSTNodeFloat;
import se.melnenex.sicstus.scanner.CSTNodeInteger;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IVariableReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Operator;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.utils.Singleton;
import se.melnenex.sicstus.utils.Utils;

class PredicateReferenceTextHover implements ITextHover {

    /**
     * Written only by getHoverRegionInfo, which clears it before each lookup, so a failed lookup
     * leaves null here. It carries the result of getHoverRegion over to the following getHoverInfo
     * call for the same region.
     */
    HoverRegionInfo iLastHoverRegionInfo = null;
    
	/**
	 * The editor supplies the cached model; both getHoverInfoHTML and getHoverRegionInfo check for
	 * a null editor rather than failing.
	 */
	public PredicateReferenceTextHover(PrologEditor editor) {
		iEditor = editor;
	}

    /**
     * Entry point called after getHoverRegion has supplied the subject region; it passes through
     * the helper overloads below, which fetch the document and create the timeout monitor.
     */
    @Override
    public String getHoverInfo(ITextViewer textViewer, IRegion subject) {
        return getHoverInfoHTML(textViewer, subject);
    }

    private String getHoverInfoHTML(ITextViewer textViewer, IRegion subject) {
        return getHoverInfoHTMLORIG(textViewer, subject);
    }

    private String getHoverInfoHTMLORIG(ITextViewer textViewer, IRegion subject) {
        IDocument doc = textViewer.getDocument();
        return getHoverInfoHTML(subject, doc);
    }

    private String getHoverInfoHTML(IRegion subject, IDocument doc) {
        // A fresh monitor per request, so one slow description cannot eat into the time allowed
        // for the next hover.
        IProgressMonitor monitor = Utils.createTimeoutProgressMonitor(GET_DESCRIPTION_TIMEOUT);
        return getHoverInfoHTML(subject, doc, monitor);
    }
    
    /**
     * Requires the editor's cached model even when a document-level model exists; without one the
     * hover shows nothing. The same model serves both the reference lookup and the description.
     */
    public String getHoverInfoHTML(IRegion subject, IDocument doc, IProgressMonitor monitor) {
        PrologEditor editor = iEditor;
        PrologLoadUnitModel model = editor != null ? editor.getCachedModel() : null;
        if (model != null) {
            Object reference = getHoverInfoObjectAt(subject, doc, monitor);
            return getObjectDescriptionHTML(reference, model, monitor);
        } else {
            return null;
        }        
    }

    /**
     * Tries the reference cached by getHoverRegion first; only on a miss does it redo the lookup,
     * which also replaces the cache.
     */
    private Object getHoverInfoObjectAt(IRegion subject,
            IDocument doc, IProgressMonitor monitor) {
        {
            Object cached = getCachedHoverInfoObjectAt(subject, doc);
            if (cached != null) {
                return cached;
            }
        }
                
            {
                HoverRegionInfo hoverRegionInfo = getHoverRegionInfoAt(subject, doc,monitor);
                if (hoverRegionInfo != null) {
                    return hoverRegionInfo.getReference();
                }
            }
        return null;
    }

    /**
     * The lookup goes by offset only, so the element found may span a different range than the
     * subject. For example, a subject at offset 10 with length 5 and an element at offset 10 with
     * length 10 gives null. Calling this also overwrites iLastHoverRegionInfo.
     */
    public HoverRegionInfo getHoverRegionInfoAt(IRegion subject, IDocument doc, IProgressMonitor monitor) {
        HoverRegionInfo hoverRegionInfo = getHoverRegionInfo(subject.getOffset(), doc, monitor);
        if (hoverRegionInfo != null && doc == hoverRegionInfo.getDocument()) {
            IRegion lastRegion = hoverRegionInfo.getRegion();
            if (lastRegion.getOffset() == subject.getOffset() && lastRegion.getLength() == subject.getLength()) {
                return hoverRegionInfo;
            }
        }
        return null;
    }

    /**
     * A hit needs the same document instance, compared by identity, plus an identical offset and
     * length. A different document trips the assertion, but outside assertions it simply misses.
     */
    private Object getCachedHoverInfoObjectAt(IRegion subject, IDocument doc) {
        HoverRegionInfo hoverRegionInfo = iLastHoverRegionInfo ;
        if (hoverRegionInfo != null) {
            if (doc == hoverRegionInfo.getDocument()) {
                IRegion lastRegion = hoverRegionInfo.getRegion();
                if (lastRegion.getOffset() == subject.getOffset() && lastRegion.getLength() == subject.getLength()) {
                    return hoverRegionInfo.getReference();
                }
            } else {                    
                assert Utils.unexpected();
            }
        }
        return null;
    }

    /**
     * Tries, in order: the model's description of an IPrologElement, a load unit's description, an
     * operator summary for a term node, and finally a plain-text description that is HTML-quoted.
     * The first non-null result wins. The three progress units are trimmed with setWorkRemaining
     * as branches are passed, so each later step still gets a share of the monitor.
     */
    public String getObjectDescriptionHTML(Object object, PrologLoadUnitModel model, IProgressMonitor monitorOrNull) {
        SubMonitor sm = SubMonitor.convert(monitorOrNull, 3);
        if (object == null) {
            return null;
        }
        String rawDescriptionHTML; 
        if (object instanceof IPrologElement) {
            IPrologElement unit = (IPrologElement)object;
            rawDescriptionHTML = busyGetDescription(unit, model, sm.split(1));
            if (rawDescriptionHTML != null) {
                return rawDescriptionHTML;
            }
            // Peels region wrappers so the inner element, such as a load unit handle or a CST
            // node, can match the branches below.
            while (object instanceof IPrologElementWithRegion) {
				IPrologElementWithRegion wrap = (IPrologElementWithRegion)object;
				object = wrap.getElement();
			}
        }

        // Two units remain here whether or not the element branch ran.
        sm.setWorkRemaining(2);
        if (object instanceof IPrologLoadUnitHandle) {
        	IPrologLoadUnitHandle unit = (IPrologLoadUnitHandle)object;
            rawDescriptionHTML = getHTMLDescription(unit, sm.split(1));
            return rawDescriptionHTML;
        }
        
        sm.setWorkRemaining(1);
        if (object instanceof PrologModelCSTNode) {
        	Operator op = null;
        	CSTNode cstn = ((PrologModelCSTNode) object).getNode();
            if (cstn instanceof CSTNodeTerm) {
                CSTNodeTerm cstNodeTerm = (CSTNodeTerm) cstn;
                Term term = cstNodeTerm.getTerm();
                // Only atoms and prefix, postfix or infix shaped callable terms are looked up in
                // the operator table; other compound terms fall through to the plain-text
                // description.
                if (Term.isCallable(term) && (Term.isAtom(term) || PortrayedTermUtils.isPrefix(term) || PortrayedTermUtils.isPostfixOrInfix(term))) {
                    IName name = term.getName();
                    try {
                        // Asks for the operator table at offset Integer.MAX_VALUE, a position past
                        // any text in the document.
                        op = model.getOperatorsAt(Integer.MAX_VALUE).get(name);
                        if (op != null) {
                            op = op.getEffectiveOp();
                        }                       
                    } catch (CoreException e) {
                        // A failed lookup is logged and leaves op null, so the term gets no
                        // operator summary.
                        PluginLog.logError(e);
                    }

                    if (op != null) {
                        op = op.getEffectiveOp();
                    }
                }
            }
            // The alternative operator fills in only a missing postfix definition; the assertions
            // expect it to have no prefix or infix form. For example, an operator with a
            // non-associative prefix priority of 200 and a left-associative infix priority of 500
            // gives a bold name followed by "is an operator. It is a non-associative prefix
            // operator with priority 200. It is a left-associative infix operator with priority
            // 500."
            if (op != null) {
                Operator alt = op.getAlternative();
                Operator pre = op.getPrefixOp();
                Operator in = op.getInfixOp();
                Operator post = op.getPostfixOp();
                if (alt != null) {
                    if (post == null) {
                        post = alt.getPostfixOp();
                    }
                    assert Utils.expect(alt.getPrefixOp() == null);
                    assert Utils.expect(alt.getInfixOp() == null);
                }
                StringBuilder result = new StringBuilder();
                // The name is first written in portable Prolog syntax, quoted where needed, and
                // then HTML-escaped, so symbol characters such as < cannot break the markup.
                result.append("<b>").append(PrologCore.htmlQuote(Writer.writePortably(CallableTerm.create(op.getName()), false), false)).append("</b>");
                result.append(" is an operator.");
                if (pre != null) {
                        // A prefix operator is reported only as right-associative or
                        // non-associative, and a postfix one only as left-associative or
                        // non-associative; an infix operator can take any of the three.
                        result.append(" It is a").append(pre.isRightAssociative() ? " right-associative" : " non-associative").append(" prefix operator with priority ").append(pre.getPrepri()).append(".");
                }
                if (in != null) {
                        result.append(" It is a").append(in.isLeftAssociative() ? " left-associative" : in.isRightAssociative() ? " right-associative" : " non-associative").append(" infix operator with priority ").append(in.getInpri()).append(".");
                }
                if (post != null) {
                        result.append(" It is a").append(post.isLeftAssociative() ? " left-associative" : " non-associative").append(" postfix operator with priority ").append(post.getPostpri()).append(".");
                }
                return result.toString();
            }
        }
        
        {
    		// Descriptions of numbers and variable values are plain text and are escaped here
    		// before being returned as HTML.
    		String rawDescription = getRawDescriptionOther(object);

    		if (rawDescription != null) {
                return PrologCore.htmlQuote(new StringBuffer(rawDescription), false).toString();
    		}
        }
        return null;
    }

    /**
     * Upper bound of the range check for character codes; it is kept as a BigInteger so
     * arbitrarily large values can be compared without truncation.
     */
    private static final BigInteger MAX_CODE_POINT = BigInteger.valueOf(Character.MAX_CODE_POINT);
    
    /**
     * Handles numeric literal nodes first and then variables. Any other object, or a number whose
     * value or token is missing, falls through to null.
     */
    private String getRawDescriptionOther(Object object) {
        if (object instanceof PrologModelCSTNode) {            
            assert Utils.happens();
            {
                PrologModelCSTNode nodeElement = (PrologModelCSTNode) object;
                CSTNode cstNode = nodeElement.getNode();
                if (cstNode instanceof CSTNodeInteger) {
                    CSTNodeInteger cstInteger = (CSTNodeInteger)cstNode;
                    Token token = cstInteger.getNumberToken();
                    if (token != null) {
                        BigInteger value;
                        switch(token.getTokenId()) {
                            // Decimal and radix-prefixed literals produce the same text: decimal,
                            // upper-case hex, octal and binary. For example, 10 gives "10, 0xA,
                            // 0o12, 0b1010".
                            case Scanner.TokenIDDecimalIntegerConstant:
                                if ((value = cstInteger.getValue()) != null) {
                                    return value.toString(10) + ", 0x" + toHex(value) + ", 0o"+ value.toString(8) + ", 0b" + value.toString(2);
                                }
                                break;
                            case Scanner.TokenIDBinaryIntegerConstant:
                            case Scanner.TokenIDOctalIntegerConstant:
                            case Scanner.TokenIDHexadecimalIntegerConstant:
                                if ((value = cstInteger.getValue()) != null) {
                                    return value.toString(10) + ", 0x" + toHex(value) + ", 0o"+ value.toString(8) + ", 0b" + value.toString(2);
                                }
                                break;
                            // For a character code, the character itself is shown only for letter,
                            // digit, punctuation and symbol categories. For example, code 97 gives
                            // "'a', 0x61, 97", while a space or control code gives only "0x20,
                            // 32".
                            case Scanner.TokenIDCharacterCodeConstant: {
                                // character code: show the character itself when it is printable
                                if ((value = cstInteger.getValue()) != null) {
                                    String html = null;
                                    int codePoint = 0;
                                    // The range checks run before intValue, and codePoint is
                                    // assigned inside the condition only once they pass, so a
                                    // value of 2^40 cannot be truncated into some valid code
                                    // point.
                                    if (BigInteger.ZERO.compareTo(value) <= 0 &&
                                            value.compareTo(MAX_CODE_POINT) <= 0 &&
                                            Character.isDefined((codePoint = value.intValue()))) 
                                    {
                                        switch(Character.getType(codePoint)) {
                                        case Character.UPPERCASE_LETTER:                // Lu
                                        case Character.LOWERCASE_LETTER:                // Ll
                                        case Character.TITLECASE_LETTER:                // Lt
                                        case Character.DECIMAL_DIGIT_NUMBER:            // Nd
                                        case Character.LETTER_NUMBER:                   // Nl
                                        case Character.DASH_PUNCTUATION:                // Pd
                                        case Character.START_PUNCTUATION:               // Ps
                                        case Character.END_PUNCTUATION:                 // Pe
                                        case Character.CONNECTOR_PUNCTUATION:           // Pc
                                        case Character.OTHER_PUNCTUATION:               // Po
                                        case Character.MATH_SYMBOL:                     // Sm
                                        case Character.CURRENCY_SYMBOL:                 // Sc
                                        case Character.OTHER_SYMBOL:                    // So
                                        case Character.INITIAL_QUOTE_PUNCTUATION:       // Pi
                                        case Character.FINAL_QUOTE_PUNCTUATION:         // Pf
                                            html = new String(Character.toChars(codePoint));
                                            break;
                                           
                                        // Modifier symbols are left out of the quoted form without
                                        // tripping the assertion; every other unlisted category
                                        // triggers it.
                                        case Character.MODIFIER_SYMBOL: // Sk
                                            break;
                                        default:
                                            assert Utils.tellme();
                                            break;
                                        }
                                    }
                                   
                                    // invalid value: don't show as char code
                                    if (html != null) {
                                        html = "'" + html + "'" + ", 0x" + toHex(value) + ", " + value.toString(10);
                                    } else {
                                        html = "0x" + toHex(value) + ", " + value.toString(10);
                                    }
                                    return html;
                                }
                                break;
                            }                            
                            default:
                                break;
                        }
                    }
                } else if (cstNode instanceof CSTNodeFloat) {
                    // Floats are shown in Prolog float syntax rebuilt from their exact BigDecimal
                    // value.
                    CSTNodeFloat cstFloat = (CSTNodeFloat)cstNode;
                    BigDecimal value = cstFloat.getBigDecimal();
                    if (value != null) {
                        return Writer.toPrologSyntax(value);
                    }
                }
            }
        }

        {
            // The name comes either from a variable term or from a variable reference. Anonymous
            // variables are skipped because they cannot be looked up by name in a frame.
            IName variableName = null;
            if (object instanceof ITerm) {
                ITerm term = (ITerm)object;
                if (Term.isVariable(term)) {
                    variableName = term.getName();
                }
            }
            if (variableName == null && object instanceof IVariableReference) {
                IVariableReference variableReference = (IVariableReference)object;
                variableName = variableReference.getName();
            }
            if (variableName != null && !Name.isAnonymousName(variableName)) {
                PrologDebugTarget prologDebugTarget = null;
                {
                    // The active stack frame is taken from the debug UI's selection context; it
                    // may be null when nothing is selected.
                    IAdaptable context = DebugUITools.getDebugContext();
                    StackFrame activeStackFrame = context != null ? context.getAdapter(StackFrame.class) : null; 
                    IProcess currentProcess = DebugUITools.getCurrentProcess();
                    // Only a current process that is both a Prolog process and a RuntimeProcess is
                    // used, and only the first PrologDebugTarget of its launch is consulted.
                    if (currentProcess instanceof IPrologProcess && currentProcess instanceof RuntimeProcess) {
                        ILaunch l = currentProcess.getLaunch();
                        if (l != null) {
                            for (IDebugTarget debugTarget : l.getDebugTargets()) {
                                if (debugTarget instanceof PrologDebugTarget) {
                                    prologDebugTarget = (PrologDebugTarget)debugTarget;
                                    break;
                                }
                            }
                        }
                    }

                    if (prologDebugTarget != null) {
            			PrologTargetThread prolog = prologDebugTarget.getThread();
            			if (prolog != null) {
            			    
            			    IStackFrame[] stack;
            			    // The cached stack reference is read under the thread's lock; the
            			    // frames are then scanned outside it.
            			    synchronized (prolog) {
            			        stack = prolog.getCachedStack();
            			    }
            			    if (stack != null) {
                                String varString = variableName.getString();
                                assert Utils.expect(varString != null);
                                if(varString != null) {
                                    assert Utils.happens(activeStackFrame != null);
                                    // The first pass looks only at the active frame, so its
                                    // binding takes precedence. If the active frame is absent from
                                    // the cached stack, this pass finds nothing.
                                    if (activeStackFrame != null) {
                                        for(IStackFrame f : stack) {
                                            if (f == activeStackFrame) {
                                                assert Utils.noop();
                                                String value = getVariableValue(f, varString);
                                                if (value != null) {
                                                    return value;
                                                }
                                            }
                                        }
                                    }
                                    // The second pass takes the first frame in stack order whose
                                    // variable of that name has a value string, which may again be
                                    // the active frame.
                                    for(IStackFrame f : stack) {
                                    	if (f == activeStackFrame) {
                                    	    assert Utils.noop();
                                    	}
                                    	String value = getVariableValue(f, varString);
                                    	if (value != null) {
                                    		return value;
                                    	}
                                    	assert Utils.noop();
                                    }
                                    assert Utils.noop();
                                }
                            }
            			}
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches only PrologVariable instances whose name equals varName exactly, and returns the
     * first one with a non-null value string. A DebugException is logged and yields null.
     */
    public String getVariableValue(IStackFrame frame, String varName) {
        try {
            for(IVariable v : frame.getVariables()) {
                if (v instanceof PrologVariable) {
                    PrologVariable pdaVariable = (PrologVariable) v;
                    if (varName.equals(pdaVariable.getName())) {
                        IValue value = pdaVariable.getValue();
                        if (value != null) {
                            String valueString = value.getValueString();
                            if (valueString != null) {
                                assert Utils.noop();
                                return valueString;
                            }
                        }
                    }
                }
            }
        } catch (DebugException e) {
            PluginLog.logError(e);
        }
        return null;
    }

    /**
     * Uses Locale.ROOT so the upper-casing does not depend on the default locale. For example, 255
     * gives "FF".
     */
    public String toHex(BigInteger value) {
        return value.toString(16).toUpperCase(Locale.ROOT);
    }


    
    /**
     * Prefers the model's own description, which may be HTML. Otherwise it falls back to the
     * escaped location string, and returns null when neither exists.
     */
    private static String getHTMLDescription(
            IPrologLoadUnitHandle unit,
            IProgressMonitor progressMonitor
            ) {
        String description = null;
        PrologLoadUnitModel model = unit.getCachedModel();
        if (model != null) {
            description = model.getDescription(progressMonitor);
        }
        if (description == null) {
            String locationString = getLocationString(unit);
            if (locationString != null) {
                description = PrologCore.htmlQuote(new StringBuffer(locationString), false).toString();
            }
        }
        return description;
    }

    /**
     * For a workspace file this gives the file system location, or the workspace path when there
     * is none. For a unit without a file it gives the URI as a path, or the raw URI text when it
     * cannot be converted. It returns null when the unit has neither a file nor a URI.
     */
    private static String getLocationString(IPrologLoadUnitHandle unit) {
    	IFile file = unit.getFile();
        if (file != null) {
            IPath location = file.getLocation();
            if (location != null) {
            	return location.toString();
            } else {
                return file.getFullPath().toString();
            }
    	} else {
    		URI uri = unit.getURI();
    		if (uri != null) {
    			IPath location = URIUtil.toPath(uri);
    			if (location != null) {
    				return location.toString();
    			} else {
                    return uri.toString();
    			}
    		}
    	}
		return null;
    }

	/**
	 * Runs the operation directly on the calling thread; the assertion expects this never to be
	 * the UI thread. The one-element array carries the result out of the anonymous class. A
	 * PrologModelException cause is rethrown to the outer handler, which logs it again, and any
	 * failure returns null.
	 */
	private String busyGetDescription(final IPrologElement element,
			final PrologLoadUnitModel model, IProgressMonitor monitor) {
		final String[] tmpDescription = new String[1];
		IRunnableWithProgress operation = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				tmpDescription[0] = model.getDescription(element, monitor);
			}
		};

		try {
			try {
				assert Utils.invariant(Display.getCurrent() == null);
				operation.run(monitor);
			} catch (InvocationTargetException e) {
				PluginLog.logError(e);
				Throwable cause = e.getCause();
				if (cause instanceof PrologModelException) {
					throw (PrologModelException) cause;
				}

			} catch (InterruptedException e) {
				PluginLog.logError(e);
			}
		} catch (PrologModelException e) {
			PluginLog.logError(e);
		}
		return tmpDescription[0];
	}
    
	/**
	 * Runs through Utils.runNonFreezing. When the model's reference carries no region, it falls
	 * back to the word-level model element at the offset, so literals and operator names become
	 * hoverable too. The holder stays null when nothing is found.
	 */
	@SuppressWarnings("unused")
    private IPrologElement getReferenceAt(final PrologLoadUnitModel model,
			final int offset, IProgressMonitor monitor) {
		final Singleton<IPrologElement> holder = new Singleton<IPrologElement>();

		IRunnableWithProgress operation = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				IRegion elementRegion = null;
				IPrologElement element = model.getReferenceAt(offset, monitor);
				{
					IPrologElement tmp = element;
					// The loop stops at the first region found or at the first element that is not
					// a wrapper.
					while (elementRegion == null && tmp instanceof IWrappedPrologElement) {
						if (tmp instanceof IPrologElementWithRegion) {
							elementRegion = ((IPrologElementWithRegion) tmp)
									.getRegion();
						}
						IWrappedPrologElement wrapped = (IWrappedPrologElement) tmp;
						tmp = wrapped.getElement();
					}
				}
				if (elementRegion == null) {
					PrologModelElement modelElement = null;
					try {
						modelElement = model.getElement(offset,
								PrologModelWord.KIND);
					} catch (CoreException e) {
						PluginLog.logError(e);
					}
					// The fallback element must belong to this model, or its offsets would refer
					// to a different text.
					assert Utils.invariant(modelElement == null
							|| modelElement.getModel() == model);

					if (modelElement instanceof PrologModelCSTNode) {
						elementRegion = new Region(modelElement.getOffset(),
								modelElement.getLength());
						// The CST node is wrapped with its own extent, so getHoverRegionInfo can
						// find a region for it.
						element = new PrologElementWithRegion(modelElement,
								elementRegion);
					}
				}
				if (element != null) {
					holder.a = element;
				}
			}
		};

		Utils.runNonFreezing("Get Description", operation, monitor);
		return holder.a;
	}

	/**
	 * First call of a hover cycle. Besides returning the region, it primes iLastHoverRegionInfo so
	 * the following getHoverInfo can skip a second lookup.
	 */
	@Override
    public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
        if (textViewer != null) {
            IDocument doc = textViewer.getDocument();
            if (doc != null) {
                IProgressMonitor monitor = Utils.createTimeoutProgressMonitor(GET_DESCRIPTION_TIMEOUT);
                HoverRegionInfo hoverRegionInfo = getHoverRegionInfo(offset, doc, monitor);
                if (hoverRegionInfo != null) {
                    return hoverRegionInfo.getRegion();
                }
            }
        }
        return null;
    }

    /**
     * Passed to Utils.createTimeoutProgressMonitor for every region and description request.
     */
    private static final long GET_DESCRIPTION_TIMEOUT = 5000;

	private final PrologEditor iEditor;
    
    /**
     * In editor-model mode the editor's cached model is used. The assertions check it against the
     * document's cached model: it must be present if that one is, be no older by tick, and belong
     * to the same unit. Those assignments run only when assertions are enabled. Otherwise the
     * manager's cached model for the document is used.
     */
    private HoverRegionInfo getHoverRegionInfo(int offset, IDocument doc, IProgressMonitor monitor) {
        // Cleared first so a failed lookup cannot leave an older region cached for a later
        // getHoverInfo.
        iLastHoverRegionInfo = null;
        
        PrologEditor editor = getEditor();
        
        PrologLoadUnitModel documentModel =  PrologEditor.useEditorModels() ? null : PrologLoadUnitModelManager.tryGetCachedModel(doc);
        final PrologLoadUnitModel model;
        if (PrologEditor.useEditorModels()) {
            assert editor != null || Utils.noop();
            if (editor != null) {
                PrologLoadUnitModel editorModel = editor.getCachedModel();
                assert Utils.expect(editorModel != null || (documentModel = PrologLoadUnitModelManager.tryGetCachedModel(doc)) == null);
                assert Utils.expect(editorModel == null || documentModel == null || editorModel.getTick() >= documentModel.getTick());
                IPrologElement documentUnit;
                assert Utils.expect(editorModel == null || (documentUnit = PrologCore.create(doc)) == null || editorModel.getUnit().equals(documentUnit));
                model = editorModel;
            } else {
                model = null;
            }
        } else {
            documentModel = PrologLoadUnitModelManager.tryGetCachedModel(doc);
            model = documentModel;
        }
        if (model != null) {
            IPrologElement prologElement = getReferenceAt(model, offset, monitor);
            IRegion elementRegion = null;
            {
                // Keeps the region of the outermost wrapper that has one, yet walks to the
                // innermost element before stopping.
                IPrologElement tmp = prologElement;
                while (true) {
                    if (elementRegion == null && tmp instanceof IPrologElementWithRegion) {
                        elementRegion = ((IPrologElementWithRegion) tmp).getRegion();
                    }
                    if (tmp instanceof IWrappedPrologElement) {
                        IWrappedPrologElement wrapped = (IWrappedPrologElement) tmp;
                        tmp = wrapped.getElement();
                    } else {
                        break;
                    }
                }
            }
            IRegion hoverRegion = elementRegion;
            if (hoverRegion != null) {
                // The stored reference is the element as returned, wrappers included, so
                // getObjectDescriptionHTML receives the wrapped form.
                HoverRegionInfo lastHoverRegionInfo = new HoverRegionInfo(doc, prologElement, hoverRegion);
                iLastHoverRegionInfo  = lastHoverRegionInfo;
                return lastHoverRegionInfo;
            }
        }
        return null;
    }

    protected PrologEditor getEditor() {
        return iEditor;
    }
    
    /**
     * Immutable record of the document, reference and region from one lookup; the constructor
     * throws NullPointerException if any of them is null.
     */
    public final static class HoverRegionInfo {
        private final IDocument iDocument;
        private final Object iReference;
        private final IRegion iRegion;
        
        HoverRegionInfo(IDocument document, Object reference, IRegion region) {
            iDocument = Objects.requireNonNull(document);
            iReference = Objects.requireNonNull(reference);
            iRegion = Objects.requireNonNull(region);
        }

        public IDocument getDocument() {
            return iDocument;
        }

        public Object getReference() {
            return iReference;
        }

        public IRegion getRegion() {
            return iRegion;
        }
        
    }
    
}
