/*
 * Holds the parsed elements of one Prolog load unit and answers two kinds of editor query against
 * them: which model element lies at a text offset, and what HTML description to show for a
 * referenced Prolog element. Offset queries run from getElementAt through getClauseAt and
 * getDirectiveAt to getElement, which calls getElementExact and may step one character back to
 * prefer an abutting element. The element lists, and the arrays cached from them, are only read
 * while holding the object returned by getBigLock. getDescription turns predicate, module and
 * other references into HTML, unwrapping region-carrying wrappers in a loop until a branch yields
 * text.
 */
package se.melnenex.sicstus.core.model;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IRegion;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.editor.PortrayedTermUtils;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.CSTNode;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.CSTNodeTokenEnd;
import se.melnenex.sicstus.scanner.IArithmeticOperationReference;
import se.melnenex.sicstus.scanner.IDirectiveReference;
import se.melnenex.sicstus.scanner.IIndexicalReference;
import se.melnenex.sicstus.scanner.IIteratorReference;
import se.melnenex.sicstus.scanner.IModuleReference;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.INamedTextLocated;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.ITextLocated;
import se.melnenex.sicstus.scanner.IVariableReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Triple;
import se.melnenex.sicstus.utils.Utils;

/**
 * Model of one load unit; it also serves as the source-character provider for the elements it
 * holds.
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider {

    /**
     * Whether spider debug code is enabled.
     */
    public final static boolean SPIDER_DEBUG;
    
    /**
     * Typed template array passed to toArray when the element array is rebuilt in getElements.
     */
    private static final PrologModelElement[] NO_ELEMENTS;

    /**
     * Top-level elements of this unit, guarded by the big lock and only reached through
     * getElementsList; the unit's own elements are found here, as are predicates whose owning
     * model is another one.
     */
    private final List<PrologModelElement> iElements = new ArrayList<PrologModelElement>();

    /**
     * Text elements of this unit in insertion order, guarded by the big lock; getTextElements
     * returns a sorted copy.
     */
    private final List<PrologModelTextElement> iTextElements = new ArrayList<PrologModelTextElement>();
    
    /**
     * Last array built by getElements; it is reused while its length still equals the size of
     * iElements.
     */
    private PrologModelElement[] cachedElementsArray;

    /**
     * Last sorted array built by getTextElements, reused under the same size rule as
     * cachedElementsArray.
     */
    private PrologModelTextElement[] iCachedTextElementsArray;

    /**
     * Orders elements by increasing offset; it sorts the cached text-element array.
     */
    private static final Comparator<PrologModelElement> INCREASING_OFFSET_ELEMENT_COMPARATOR;

    /**
     * Builds HTML text for a reference, or returns null when no branch applies. A wrapper carrying
     * a region is unwrapped and the loop runs again with the inner element.
     */
    public String getDescription(IPrologElement refOriginal, IProgressMonitor pm) {
        IPrologElement ref = refOriginal;
        // Stays null until a wrapper supplies a region; only the debug branch for variables reads
        // it, so that branch can only fire on a later pass.
        IRegion region = null;

        boolean tryAgain;
        // Repeats only when the last pass unwrapped an IPrologElementWithRegion, so a chain of
        // wrappers is peeled one layer per pass.
        do {
            tryAgain = false;
            if (ref instanceof IQualifiedFunctorReference) {
                final IQualifiedFunctorReference predRef = (IQualifiedFunctorReference) ref;

                String label = null;

                IQualifiedFunctorReference resolvedRef = resolveReferenceResolve(predRef, null);
                // When resolution fails, the unresolved reference is used instead, so that the
                // later lookups still have its name, arity and module.
                IQualifiedFunctorReference useRef = (resolvedRef != null) ? resolvedRef : predRef;
                PrologModelPredicate pred = getPredicateResolve(useRef, this, pm);

                if (pred == null) {
                    // Exports are searched only when the reference has no module or names the
                    // default module context; a reference qualified with any other module skips
                    // this search.
                    final boolean isDefaultModuleContext = (useRef.getModule() == null || useRef.getModule().equals(this.getDefaultModuleContext()));
                    if (isDefaultModuleContext) {
                        final int arity = useRef.getArity();
                        final IName name = useRef.getName();
                        // Look for a predicate with the same name and arity among the exports of known modules
                        findExport: {
                            // The first export with the same name and arity that resolves to a
                            // predicate wins, and the labelled break leaves both loops. For
                            // example, an unqualified foo/2 picks the first module whose export
                            // list holds a foo/2 that getPredicateResolve can find.
                            for (IModuleInfo moduleInfo : this.getModuleInfos()) {
                                for(IQualifiedFunctorReference export : moduleInfo.getExports()) {
                                    if (export.getArity() == arity && (name.equals(export.getName()))) {
                                        pred = getPredicateResolve(export, this, pm);
                                        if (pred != null) {
                                            break findExport;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (pred == null) {
                    boolean useHeuristicResolve = true;
                    // Builtins never take the heuristic search; they are left unresolved, so the
                    // else branch below fetches documentation from the model manager.
                    if (this.getDevSysInfo().getBuiltinReference(useRef) != null) {
                        useHeuristicResolve = false;
                    }
                    if (useHeuristicResolve) {
                        pred = PrologLoadUnitModelManager.heuristicFindPredicate(useRef, this.getUnit(), this, pm);
                        if (pred != null) {
                            assert Utils.noop();
                        }
                    }
                }

                if (pred != null) {
                    // Order of preference: the predicate's own documentation, then, for the user
                    // module only, the manager's documentation, and then a "no documentation"
                    // message.
                    String htmlDocs = pred.getDocumentation();
                    if (!htmlDocs.isEmpty()) {
                        return htmlDocs;
                    }

                    final boolean isUser = Name.USER.equals(useRef.getModule());
                    if (isUser) {
                        htmlDocs = PrologModelManager.getPrologModelManager().getDocumentation(useRef);
                        if (htmlDocs != null && htmlDocs.length() != 0) {
                            return htmlDocs;
                        }
                    }

                    // The label is built against the module of the reference as written (predRef),
                    // not the resolved one.
                    label = pred.getLabel(predRef.getModule());
                } else {
                    // No predicate was found, so documentation known to the model manager for the
                    // reference is tried first.
                    String htmlDocs = PrologModelManager.getPrologModelManager().getDocumentation(useRef);
                    if (htmlDocs != null && htmlDocs.length() != 0) {
                        return htmlDocs;
                    }

                    IName module = useRef.getModule();
                    IName name = useRef.getName();
                    int arity = useRef.getArity();
                    // A label is built only with a name and a non-negative arity. For example,
                    // module lists, name append and arity 3 give "lists:append/3"; with no module
                    // this becomes "append/3".
                    if (name != null && arity >= 0) {
                        label = ((module != null ? (module + ":") : "") + name + "/" + arity);
                    }
                }

                if (label != null) {
                    // " (undefined)" is added only when resolveReferenceResolve returned null,
                    // even if a predicate was later found through exports or the heuristic search.
                    // With a null label, control falls through to the checks below.
                    return PrologCore.htmlQuote("There is currently no documentation for " + label + (resolvedRef == null ? " (undefined)" : ""), false).toString();
                }
            }

            if (ref instanceof IModuleReference) {
                final IModuleReference moduleReference = (IModuleReference) ref;
                // The defining directive is sought in the model of the unit that the module
                // reference points to.
                PrologModelModuleDirective moduleDefinitionDirective = getModuleDefiningDirective(moduleReference.getName(), moduleReference.getUnit());
                if (moduleDefinitionDirective != null) {
                    // Only comments closely preceding the module directive are parsed for
                    // documentation.
                    PrologModelElement[] precedingComments = getClosePrecedingComment(moduleDefinitionDirective);
                    if (precedingComments.length > 0) {
                        final Triple<StringBuffer, StringBuffer, StringBuffer> docs = PrologCore.parseCommentDocs(precedingComments);
                        if (docs != null) {
                            StringBuffer libraryDoc = docs.getA();
                            StringBuffer podDoc = docs.getB();
                            StringBuffer bipsDoc = docs.getC();
                            assert Utils.expect(bipsDoc == null);
                            final boolean fooUseBipsDocMarkup = true;
                            // The flag is a constant true, so bips markup wins when present, then
                            // library documentation, both as makeinfo, then POD. If docs is null
                            // or all three parts are null, nothing is returned here and the later
                            // checks run.
                            if (fooUseBipsDocMarkup && bipsDoc != null) {
                                assert Utils.expect(libraryDoc == null);
                                return PrologCore.makeinfoToHTML(bipsDoc).toString();
                            } else if (libraryDoc != null) {
                                return PrologCore.makeinfoToHTML(libraryDoc).toString();
                            } else if (podDoc != null) {
                                return PrologCore.podDocToHTML(podDoc).toString();
                            }
                        }
                    }
                }
            }
            // Indexical, arithmetic, iterator and directive references are all described by
            // PrologCore.
            if (ref instanceof IIndexicalReference) {
                return PrologCore.getDocumentation((IIndexicalReference) ref);
            }            
            if (ref instanceof IArithmeticOperationReference) {
                return PrologCore.getDocumentation((IArithmeticOperationReference) ref);
            }            
            if (ref instanceof IIteratorReference) {
                return PrologCore.getDocumentation((IIteratorReference) ref);
            }            
            if (ref instanceof IDirectiveReference) {
                return PrologCore.getDocumentation((IDirectiveReference) ref);
            }

            // Debug-only description of a variable's runtime mode. It applies only after a wrapper
            // supplied a region, and only if the element at the region's start is a text element.
            if (SPIDER_DEBUG) {
                if(ref instanceof IVariableReference) {
                    PrologModelTextElement textElement = null;
                    if (region != null) {
                        PrologModelElement surroundingElement = getElementAt(region.getOffset());
                        assert Utils.ignore(surroundingElement);
                        if ((surroundingElement instanceof PrologModelTextElement)) {
                            textElement = (PrologModelTextElement) surroundingElement;
                            Term elementTerm = textElement.getTerm().getTerm();
                            PrologLoadUnitModel elementModel = textElement.getModel();
                            IName elementModuleContext = textElement.getModuleContext();
                            Term parentTerm = elementTerm;
                            for(IVariableTerm v : Term.variables(parentTerm)) {
                                // A variable matches only if both its name and its exact region
                                // equal the wrapper's, so other occurrences of the same variable
                                // name are ignored.
                                if (v.getName().equals(((IVariableReference)ref).getName())) {
                                    assert Utils.expect(v instanceof ITextLocated);
                                    if (v instanceof ITextLocated) {
                                        if (RegionUtils.equal(((ITextLocated)v).getRegion(), region)) {
                                            // Three analyses are combined: the term's
                                            // variable-info extension, the term's parent map (used
                                            // to find the variable's context), and the mode
                                            // analyzer's descriptors.
                                            ITermVarInfoExtension termVarInfo = SingletonVariableTermProcessor.getTermVarInfoExtension(elementTerm, elementModuleContext, elementModel);
                                            Map<ITerm, PrePostOrderPrologTextTermVisitor.Parent> parentMap = PortrayedTermUtils.parentMap(elementTerm, elementModel, null);
                                            PrePostOrderPrologTextTermVisitor.Parent termParent = parentMap.get(v);
                                            AbstractPrologTextTermVisitor.Context termContext = termParent != null ? termParent.getContext() : null;
                                            Map<IVariableTerm, IValueDescriptor> modes = new ModeAnalyzer().analyzeTextElement(elementTerm, elementModuleContext, elementModel);
                                            IValueDescriptor descriptor = modes.get(v);
                                            boolean modeDefinitelyVariableAtRuntime = descriptor != null && descriptor.isVariable(v);
                                            // "absent(!)" flags a variable that the mode analyzer
                                            // gave no descriptor.
                                            String mode = descriptor != null ? (descriptor.isVariable(v) ? "var" : "unknown") : "absent(!)";
                                            
                                            // Note:  does not take context into account
                                            boolean isDefinitelyNonVariableAtRuntime1 = termVarInfo.isDefinitelyNonVariableAtRuntime(v);
                                            boolean isDefinitelyVariableAtRuntime1 = termVarInfo.isDefinitelyVariableAtRuntime(v);
                                            boolean isFirstOccurrence1 = termVarInfo.isFirstOccurrence(v);
                                            // "variable at runtime" if either analysis says so,
                                            // otherwise "non-variable" if termVarInfo proves it;
                                            // if neither holds, the field is left out of the text.
                                            String effectiveMode = (modeDefinitelyVariableAtRuntime || isDefinitelyVariableAtRuntime1) ? "variable at runtime" : (isDefinitelyNonVariableAtRuntime1 ? "non-variable" : null);
                                            // no reason to repeat the values if we have a context..
                                            if (termContext != null) {
                                                boolean isDefinitelyNonVariableAtRuntime2 = termVarInfo.isDefinitelyNonVariableAtRuntime(v, termContext);
                                                boolean isDefinitelyVariableAtRuntime2 = termVarInfo.isDefinitelyVariableAtRuntime(v, termContext);
                                                boolean isFirstOccurrence2 = termVarInfo.isFirstOccurrence(v, termContext);
                                                assert Utils.unexpected();
                                                // Each "(!)" marks a context-aware answer that
                                                // differs from the context-free answer computed
                                                // above.
                                                return 
                                                        "DEBUG:"
                                                        + (effectiveMode != null ? " effectiveMode=" + effectiveMode + ",<br>" : "") 
                                                        + "mode=" + mode 
                                                        + ", isDefinitelyNonVariableAtRuntime2=" + isDefinitelyNonVariableAtRuntime2 + (isDefinitelyNonVariableAtRuntime2 != isDefinitelyNonVariableAtRuntime1 ? "(!)" : "") 
                                                        + ", isDefinitelyVariableAtRuntime2 = " + isDefinitelyVariableAtRuntime2 + (isDefinitelyVariableAtRuntime2 != isDefinitelyVariableAtRuntime1 ? "(!)" : "") 
                                                        + ", isFirstOccurrence2 = " + isFirstOccurrence2 + (isFirstOccurrence2 != isFirstOccurrence1 ? "(!)" : "") 
                                                        ;
                                            } else {
                                                return 
                                                        "DEBUG:"
                                                        + (effectiveMode != null ? " effectiveMode=" + effectiveMode + ",<br>" : "") 
                                                        + "mode=" + mode 
                                                        + " isDefinitelyNonVariableAtRuntime1=" + isDefinitelyNonVariableAtRuntime1
                                                        + ", isDefinitelyVariableAtRuntime1 = " + isDefinitelyVariableAtRuntime1
                                                        + ", isFirstOccurrence1 = " + isFirstOccurrence1
                                                                ;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Unwrap: remember the region, replace ref with the inner element, and run the type
            // checks again.
            if (ref instanceof IPrologElementWithRegion) {
                final IPrologElementWithRegion elementWithRegion = (IPrologElementWithRegion) ref;
                region = elementWithRegion.getRegion();
                ref = elementWithRegion.getElement();
                tryAgain = true;
            }
        } while (tryAgain);

        // Reached when no branch produced text, for example a wrapper-free reference of an
        // unhandled type, or a functor reference with no name.
        return null;
    }
    
    /**
     * Finds the module-defining directive in the model of the given unit; null when that unit has
     * no model.
     */
    private PrologModelModuleDirective getModuleDefiningDirective(IName moduleName, IPrologLoadUnitHandle moduleUnit) {
        PrologLoadUnitModel moduleModel = getModel(moduleUnit);
        if (moduleModel != null) {
            return moduleModel.getModuleDefiningDirective(moduleName);
        } else {
            return null;
        }
    }

    /**
     * Equivalent to getElement(offset, kind, true, true).
     * @see #getElement(int, PrologModelElement.Kind, boolean, boolean)
     */
    public PrologModelElement getElement(int offset, PrologModelElement.Kind kind) throws CoreException {
        final boolean fallbackToPreecedingAbutting = true;
        final boolean fallbackToEnclosedAbutting = true;
        return getElement(offset, kind, fallbackToPreecedingAbutting, fallbackToEnclosedAbutting);
    }
    
    /**
     * The clause lookup runs first, so a clause wins when both a clause and a directive match;
     * null when neither matches.
     */
    public PrologModelElement getElementAt(int offset) {
        PrologModelElement element;
        if ((element = getClauseAt(offset)) != null) {
            return element;
        } else if ((element = getDirectiveAt(offset)) != null) {
            return element;
        } else {
            return null;
        }
    }
    
    /*
     * Use getElementAt(offset) if you do not know which kind of element you want.
     */
    public PrologModelDirective getDirectiveAt(int offset) {
        // A CoreException is logged and turned into null, so callers cannot tell an error from an
        // empty position.
        try {
            PrologModelElement element = getElement(offset, PrologModelDirective.KIND);
            if (element instanceof PrologModelDirective) {
                return (PrologModelDirective) element;
            } else {
                assert Utils.expect(element == null);
                return null;
            }
        } catch (CoreException e) {
            PluginLog.logError(e);
            return null;
        }
    }
    
    /*
     * Use getElementAt(offset) if you do not know which kind of element you want.
     */
    public PrologModelClause getClauseAt(int offset) {
        // Same error handling as getDirectiveAt: log, then return null.
        try {
            PrologModelElement element = getElement(offset, PrologModelClause.KIND);
            if (element instanceof PrologModelClause) {
                return (PrologModelClause) element;
            } else {
                assert Utils.happens(element == null);
                return null;
            }
        } catch (CoreException e) {
            PluginLog.logError(e);
            return null;
        }
    }

    /**
     * Finds the element of the given kind at offset, optionally falling back to an element
     * that ends exactly at offset.
     */
    public PrologModelElement getElement(int offset, PrologModelElement.Kind kind,
            boolean fallbackToPreceedingAbutting,
            boolean fallbackToEnclosedAbutting) {
        PrologModelElement tmp = getElementExact(offset, kind);
        if (tmp == null) {
            // At offset 0 there is no preceding position, so no fallback is tried.
            if (offset > 0 && fallbackToPreceedingAbutting) {
                // adjacent to preceding, in other words just outside (if the preceding position is inside)
                int offset2 = offset - 1;
                // For example, an element spanning [10,20) with the cursor at 20, just past its
                // last character: the exact search at 20 finds nothing, but offset 19 finds the
                // element, which is returned.
                PrologModelElement tmp2 = getElementExact(offset2, kind);
                if (tmp2 != null) {
                    assert Utils.noop();
                    return tmp2;
                }
            }
            // Returned whenever the fallback is disabled or finds nothing.
            return null;
        } else {
            if (offset > 0 && fallbackToEnclosedAbutting) {
                // adjacent to another element ending here, inside this element?
                // For instance:
                //foo(1,2,3,4).
                //              ^ offset
                // Positions inside the element's name are not affected.

                boolean inName = false;
                if(tmp instanceof INamedTextLocated) {
                    IRegion nameRegion = ((INamedTextLocated)tmp).getNameRegion();
                    if (nameRegion != null) {
                        // Name regions are half-open: a name at offset 0 with length 3 covers
                        // offsets 0 to 2, and an offset there keeps the element found at it.
                        if (nameRegion.getOffset() <= offset && offset < nameRegion.getOffset() + nameRegion.getLength()) {
                            inName = true;
                        }
                    }
                }
                if (!inName) {
                    int offset2 = offset - 1;
                    PrologModelElement tmp2 = getElementExact(offset2, kind);
                    if (tmp2 != null) {
                        int tmp2End = tmp2.getOffset() + tmp2.getLength();
                        assert Utils.noop();
                        // Prefer the element ending exactly at offset. For example, an argument
                        // spanning [4,11) inside a clause: offset 11 finds the clause, offset 10
                        // finds the argument, whose end 11 equals offset, so the argument is
                        // returned.
                        if (tmp2End == offset) {
                            assert Utils.noop();
                            return tmp2;
                        }
                    }
                }
            }
            return tmp;
        }
    }

    private PrologModelElement getElementExact(int offset, PrologModelElement.Kind kind) {    
        // The whole scan holds the big lock, which getElementsList asserts.
        synchronized (getBigLock()) {
            PrologModelElement found = null;
            search:
            for (PrologModelElement e : getElementsList()) {
                // Elements owned by this model are matched by range. Elements of another model are
                // only entered if they are predicates, and then only through the clauses that
                // belong to this model.
                if (e.getModel() == this) {
                    // The full range can exceed the element's own range. If offset lies only in
                    // that extra part and no child matches, found stays null and the scan moves to
                    // the next element.
                    if (e.getFullOffset() <= offset && offset < e.getFullOffset() + e.getFullLength()) {
                        found = e.getElement(offset, kind);
                        if (found != null) {
                            assert Utils.invariant(found.getModel() == this);
                            // found a child
                            break;
                        } else if (e.getOffset() <= offset && offset < e.getOffset() + e.getLength()) {
                            // inside the element itself but no matching child
                            break;
                        }
                    }
                } else {
                    assert Utils.expect(true);
                    if ( e instanceof PrologModelPredicate) {
                        PrologModelPredicate p = (PrologModelPredicate)e;
                        // A query for the predicate kind never descends into a foreign predicate's
                        // clauses.
                        if (!PrologModelPredicate.KIND.equals(kind)) {
                            for(PrologModelClause c : p.getClauses()) {
                                if (c.getModel() == this) {
                                    found = c.getElement(offset, kind);
                                    if (found != null) {
                                        assert Utils.invariant(found.getModel() == this);
                                        // found a child!
                                        break search;
                                    }
                                }
                            }
                        } else {
                            assert Utils.noop();
                        }
                    }
                }
            }
            assert Utils.expect(found == null || found.getModel() == this);
            // Refinement for recovered CST terms. If offset lies beyond the term's own text and
            // outside its end token, the text items' nodes are searched for a node that covers
            // offset.
            if (found instanceof PrologModelCSTNode) {
                CSTNode node = ((PrologModelCSTNode)found).getNode();
                if (node instanceof CSTNodeTerm) {
                    if (node.isRecovered()) {
                        CSTNodeTerm cstTerm = (CSTNodeTerm) node;
                        if (cstTerm.getOffset() <= offset && offset < cstTerm.getOffset()+cstTerm.getTermLength()) {
                            // ok
                        } else {
                            CSTNodeTokenEnd endNode = cstTerm.getEndNode();
                            boolean inEnd = endNode != null && endNode.getOffset() <= offset && offset < endNode.getOffset()+endNode.getLength();
                            if (!inEnd) {
                                // Re-entering the same lock is allowed, because Java monitors are
                                // reentrant.
                                synchronized (getBigLock()) {
                                    for(PrologTextItem item : getItemsInternal()) {
                                        for(CSTNode subNode : item.getNodes()) {
                                            int nodeOffset = subNode.getOffset();
                                            if (nodeOffset <= offset && offset < nodeOffset+subNode.getLength()) {
                                                int nodeLength;
                                                if (subNode instanceof CSTNodeTerm) {
                                                    nodeLength = ((CSTNodeTerm)subNode).getTermLength();
                                                } else {
                                                    nodeLength = subNode.getLength();
                                                }
                                                // The node must cover offset by both its full length
                                                // and its term length; a negative term length
                                                // excludes the node.
                                                if (offset < nodeOffset+nodeLength && nodeLength >= 0) {
                                                    Term term = subNode.getTerm();
                                                    if (term != null) {
                                                        // The recovered term is wrapped with found as its
                                                        // parent, and the deepest matching child is
                                                        // returned, or else the wrapper itself; the first
                                                        // covering node ends the search.
                                                        PrologModelTerm subElement = new PrologModelTerm(term, found);
                                                        PrologModelElement subFound = subElement.getElement(offset, kind);
                                                        if (subFound != null) {
                                                            found = subFound;
                                                        } else {
                                                            found = subElement;
                                                        }
                                                        return found;
                                                    } else {
                                                        // A node without a term is returned as a raw
                                                        // CST-node element owned by this model.
                                                        found = new PrologModelCSTNode(subNode, this);
                                                        return found;
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return found;
        }
    }

    /**
     * Returns the live list, not a copy, so callers must hold the big lock for as long as they use
     * it.
     */
    private List<PrologModelElement> getElementsList() {
        assert Thread.holdsLock(getBigLock());
        return this.iElements;
    }

    private List<PrologModelTextElement> getTextElementsList() {
        assert Thread.holdsLock(getBigLock());
        return this.iTextElements;
    }

    /**
     * Returns a cached array that is shared between callers, so they must not modify it. It is
     * rebuilt whenever its length no longer matches the list size.
     */
    public PrologModelElement[] getElements() {
        synchronized (getBigLock()) {
            if (cachedElementsArray != null) {
                if (cachedElementsArray.length == getElementsList().size()) {
                    return cachedElementsArray;
                } else {
                    assert Utils.unexpected();
                }
            }
            // A fresh snapshot is taken under the lock and becomes the new cache.
            PrologModelElement[] array = getElementsList().toArray(NO_ELEMENTS);
            cachedElementsArray = array;
            return array;
        }
    }

    /**
     * Returns the text elements sorted by increasing offset, with the same caching rule as
     * getElements; the underlying list keeps its insertion order.
     */
    public PrologModelTextElement[] getTextElements() {
        synchronized (getBigLock()) {
            if (iCachedTextElementsArray != null) {
                if (iCachedTextElementsArray.length == getTextElementsList().size()) {
                    return iCachedTextElementsArray;
                } else {
                    assert Utils.unexpected();
                }
            }
            PrologModelTextElement[] array = getTextElementsList().toArray(new PrologModelTextElement[getTextElementsList().size()]);
            // Only the copied array is sorted; iTextElements itself is left unchanged.
            Arrays.sort(array, INCREASING_OFFSET_ELEMENT_COMPARATOR);
            iCachedTextElementsArray = array;
            return array;
        }
    }

}
