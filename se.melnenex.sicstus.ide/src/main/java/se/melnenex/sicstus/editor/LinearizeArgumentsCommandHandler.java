/*
 * Rewrites the head of a selected Prolog clause so that its arguments become distinct fresh
 * variables, moving each non-variable or repeated argument into an equality goal `V = T` in the
 * body. execute checks the selection and clause kind, then calls createReplacement.
 * createReplacement re-reads the clause text, runs the two linerarizeArguments overloads, prints
 * the rewritten term with the collected layout, and re-parses the result as a check. The resulting
 * region and text feed a ReplaceTextRefactoring. The PortrayInfos built from the parse are shared
 * mutable state: the term rewrite updates the layout, and the Writer consumes it.
 */
package se.melnenex.sicstus.editor;

import com.github.krukow.clj_lang.PersistentHashSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.ReplaceTextRefactoring;
import se.melnenex.sicstus.core.TermSelector;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.VariableTerm;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.core.model.Recorder;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.ITextLocated;
import se.melnenex.sicstus.scanner.LayoutWrapper;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PortrayInfo;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

@SuppressWarnings("unused")
public class LinearizeArgumentsCommandHandler extends AbstractHandler {
    /**
     * Tracer used only inside assert statements, so its ENTER/NESTING/EXIT calls run only when
     * Java assertions are enabled.
     */
    protected final static DebugTracer DEBUG = new DebugTracer();

    /**
     * Linearize all head arguments of the selected clause.
     */
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // Handles the command: the whole refactoring runs on all head argument positions with no
        // guard, and any fatal problem is shown in an error dialog; always returns null.
        assert DEBUG.ENTER("Enter LinearizeArgumentsCommandHandler#execute()");
        try {
            // A non-text selection leaves textSelection null; it is only passed on to
            // performRefactoring.
            ISelection sel = HandlerUtil.getCurrentSelection(event);
            ITextSelection textSelection = (sel instanceof ITextSelection) ? (ITextSelection) sel : null;
            ITextEditor editor = HandlerUtil.getActiveTextEditor(event);
            // The selection info supplies both the selected model text element and the load unit
            // model; without it nothing is done.
            RefactoringCommandUtil.SelectionInfo selectionInfo = RefactoringCommandUtil.selectionInfo(event);
            assert DEBUG.NESTING("selectionInfo: {0}", selectionInfo);
            String refactoringName = "Linearize Arguments";
            IDocument document = Utils.expectNonNull(HandlerUtil.getActiveDocument(event));
            if (document != null && selectionInfo != null) {
                PrologModelTextElement textElement = selectionInfo.getPrologModelTextElement();
                // True only when the selected element is its own parent clause, i.e. the selection
                // identifies a whole clause rather than a sub-term.
                boolean isClause = textElement != null
                        && textElement == textElement.getParentClause();
                PrologLoadUnitModel model = Utils.expectNonNull(selectionInfo.getModel());
                RefactoringStatus status = new RefactoringStatus();
                PrologModelClause clause = textElement != null ? textElement.getParentClause() : null;
                // TODO: also consider clause in model (there may be edits that results in syntax errors)
                if (clause != null && clause != null) {
                    // Plain and DCG clauses are accepted; FD, CHR and any other clause type add a
                    // fatal error, which skips the rewrite below and triggers the dialog.
                    switch(clause.getClauseType()) {
                    case CLAUSE:
                    case DCG:
                        break;
                    case FD:
                        status.addFatalError("Cannot linearize arguments in FD predicate.");
                        break;
                    case CHR:
                        status.addFatalError("Cannot linearize arguments in CHR predicate.");
                        break;
                    default:
                        status.addFatalError("Cannot linearize arguments in this kind of clause.");
                        break;
                    }
                }
                if (model != null
                        && isClause
                        && ! status.hasFatalError()) {
                    ReplaceTextRefactoring refactoring = null;
                    // Null positions make the term-level rewrite mark every head argument
                    // 0..arity-1, and a null guard makes the new goals go in front of the existing
                    // body.
                    BitSet argPositionsOrNull = null; // null means all
                    ITerm guardGoalOrNull = null;
                    Pair<IRegion,String> replacement = createReplacement(argPositionsOrNull,
                                                                         guardGoalOrNull,
                                                                         document,
                                                                         model,
                                                                         textElement,
                                                                         status,
                                                                         null);
                    // The refactoring is built only when createReplacement produced a region/text
                    // pair and recorded no fatal error.
                    if (replacement != null && (! status.hasFatalError())) {
                        refactoring = new ReplaceTextRefactoring(refactoringName,
                                                                 replacement.getA(),
                                                                 replacement.getB(),
                                                                 model,
                                                                 document);
                    }
                    if (   (! status.hasFatalError())
                        && refactoring != null) {
                        // Performs the text replacement through the shared refactoring helper,
                        // which receives the status so later problems are reported the same way.
                        RefactoringCommandUtil.performRefactoring(status,
                                                                  textSelection,
                                                                  editor,
                                                                  refactoringName,
                                                                  document,
                                                                  refactoring);
                    }
                }
                // Only the FATAL-severity messages are shown, prefixed with a fixed explanation.
                if (status.hasFatalError()) {
                    MessageDialog.openError(org.eclipse.ui.handlers.HandlerUtil.getActiveShell(event),
                                            refactoringName,
                                            "The operation cannot be performed due to the following problem:\n" +
                                            status.getMessageMatchingSeverity(RefactoringStatus.FATAL));
                }
            }
        } catch (BadLocationException | CoreException e) {
            // Document and core errors are only logged; the user sees no dialog for them.
            PluginLog.logError(e);
        } catch (Exception e) {
            // Any other exception trips an assertion when assertions are enabled and is logged
            // either way.
            assert Utils.unexpected();
            PluginLog.logError(e);
        } finally {
            assert DEBUG.EXIT("Exit LinearizeArgumentsCommandHandler#execute()");
        }
        return null;
    }

    /**
     * Create the appropriate replacement text, corresponding to the effect
     * of linearizing all head arguments, and something about the
     * parts that needs to be replaced.
     * 
     * @return null or (insert info and string)
     */
    public static Pair<IRegion,String> createReplacement(BitSet argPositionsOrNull,
                                                         ITerm guardGoalOrNull,
                                                         IDocument document,
                                                         PrologLoadUnitModel model,
                                                         PrologModelTextElement textElement,
                                                         RefactoringStatus status,
                                                         IProgressMonitor monitor) throws BadLocationException, CoreException {
        // Callers must supply a model; only textElement may be null, in which case the method
        // returns null.
        assert Utils.invariant(model != null);
        // Ten work units: nine go to the rewrite, the rest is left unused.
        SubMonitor sm = SubMonitor.convert(monitor, 10);
        if (textElement != null) {
            // The region to re-read covers the clause and its heading; when it cannot be
            // determined the method returns null without setting a status.
            RegionInfo regionInfo = SelectElementHandler.getRegionInfo(document, model, textElement.getRegion());
            IRegion parseRegion =  regionInfo != null ? regionInfo.getClauseAndHeadingRegionOrNull() : null;
            if (parseRegion != null) {
                String source = document.get(parseRegion.getOffset(), parseRegion.getLength());
                // The line delimiter and the indenter are packed into the syntax so that the
                // writer and the layout helpers later produce text consistent with the document.
                String lineDelimiter = PrologCore.getDefaultLineDelimiter(model, document, source);
                PortraySyntax syntax = new PortraySyntax(model.getSyntaxAt(parseRegion.getOffset()),
                                                         new PrologIndenter(document, model),
                                                         lineDelimiter);
                // Re-reading the current document text guards against the model being out of date;
                // the freshly read term must be equivalent to the model's term.
                Term sourceTerm = PrologCore.readFromString(source, syntax);
                if (! TermUtils.equivalent(sourceTerm, textElement.getTerm().getTerm())) {
                    // A mismatch caused by a missing or error-recovered term is reported as a
                    // syntax error.
                    if (sourceTerm == null
                        || sourceTerm.isRecovered()
                        || textElement.isRecovered()) {
                        status.addFatalError("The program text has syntax errors.");
                        PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL)
                                           + ": "
                                           + "\n<<<\n" + source + "\n>>>\n" + new Writer(syntax).writeq(textElement.getTerm().getTerm()));
                    } else {
                        // Otherwise the text itself differs from the model, so the rewrite stops
                        // with null.
                        assert Utils.tellme();
                        status.addFatalError("The program text changed while preparing refactoring.");
                        PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL)
                                           + ": "
                                           + "\n<<<\n" + source + "\n>>>\n" + new Writer(syntax).writeq(textElement.getTerm().getTerm()));
                        return null;
                    }
                }
                TermSelector pathToGuard;
                if (guardGoalOrNull != null) {
                    // The guard goal is located by path in the model's term; the term-level
                    // rewrite applies the same path to the freshly parsed term, which relies on
                    // the equivalence check above.
                    pathToGuard = TermUtils.pathTo(textElement.getTerm().getTerm(), guardGoalOrNull);
                } else {
                    pathToGuard = null;
                }
                // Returns the original term, the rewritten term and the layout information needed
                // to print the rewritten term like the source.
                PortrayedTermInfo portrayedTermInfo = linerarizeArguments(argPositionsOrNull,
                                                                          pathToGuard,
                                                                          source,
                                                                          syntax,
                                                                          model,
                                                                          sm.newChild(9));
                if (portrayedTermInfo == null) {
                    status.addFatalError("Refactoring would not correctly.");
                } else {
                    // The new text is printed from the rewritten term using the mutated portray
                    // infos, so untouched parts keep their original layout.
                    ITerm t = portrayedTermInfo.getTermAfter();
                    String newText = new Writer(syntax,
                                                portrayedTermInfo.getPortrayInfos()).writeq(t,
                                                                                            true);
                    // The printed text is parsed again and compared to the rewritten term: a parse
                    // failure, a missing term or a non-equivalent term each become a fatal error
                    // instead of an edit.
                    PrologTextItem item = RewriteTermUtils.parse(newText, syntax);
                    if (item == null) {
                        assert Utils.unexpected();
                        status.addFatalError("Result of refactoring would have syntax error.");
                    } else {
                        Term term = item.getTerm(false);
                        if (term == null) {
                            assert Utils.unexpected();
                            IError syntaxError = item.getSyntaxError();
                            assert Utils.unexpected();
                            assert Utils.ignore(syntaxError);
                            status.addFatalError("Result of refactoring would have syntax error (" +syntaxError + ").");
                        } else if (! TermUtils.equivalent(t,  term)) {
                            assert Utils.unexpected();
                            status.addFatalError("Result of refactoring was incorrect.");
                        }
                    }
                    // Any failure is logged together with the generated text; success continues
                    // below.
                    if (status.hasFatalError()) {
                        PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL)
                                           + ": "
                                           + newText);
                    } else {
                        if (! status.hasFatalError()) {
                            ITerm termBefore = portrayedTermInfo.getTermBefore();
                            // The replace region needs the source position of the original clause
                            // term; a term without text location is an internal error.
                            if (termBefore instanceof ITextLocated) {
                                IRegion termBeforeSourceRegion = Utils.expectNonNull(((ITextLocated)termBefore).getRegion());
                                if (termBeforeSourceRegion != null) {
                                    assert Utils.invariant(termBeforeSourceRegion != null);
                                    // The term's region comes from parsing source, which begins at
                                    // the parse region's offset, so its exclusive end serves as
                                    // the length. Example: parse region at 500 and term ending at
                                    // 42 in source give Region(500, 42); text after the term, such
                                    // as the closing full stop, is left in place.
                                    IRegion replaceRegion = new Region(parseRegion.getOffset(),
                                                                       RegionUtils.exclusiveEnd(termBeforeSourceRegion));
                                    assert Utils.invariant(RegionUtils.isValid(replaceRegion));
                                    return Pair.create(replaceRegion, newText);
                                } else {
                                    status.addFatalError("Internal error.");
                                    PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL)
                                                       + ": "
                                                       + newText);
                                }
                            } else {
                                status.addFatalError("Internal error.");
                                PluginLog.logError(status.getMessageMatchingSeverity(RefactoringStatus.FATAL)
                                                   + ": "
                                                   + newText);
                            }
                        }
                    }
                }
            }
        }
        // Reached for a null text element, an unknown parse region, or any failure that set a
        // fatal error above.
        return null;
    }

    /**
     * Parses the source again with layout retained, collects portray infos from the parsed item,
     * and hands the term to the term-level rewrite. Returns null when parsing, layout collection
     * or the rewrite fails.
     */
    private static PortrayedTermInfo linerarizeArguments(final BitSet argPositionsOrNull,
                                                         final TermSelector pathToGuard,
                                                         String source,
                                                         PortraySyntax syntax,
                                                         PrologLoadUnitModel model,
                                                         IProgressMonitor monitor) throws BadLocationException, CoreException {
        PrologTextItem readItem = RewriteTermUtils.parse(source, syntax);
        assert Utils.expect(readItem != null);
        PortrayedTermInfo result = null;
        if (readItem != null) {
            Term readTerm = readItem.getTerm(false);
            if (readTerm != null) {
                PortrayInfos portrayInfos = PortrayedTermUtils.getPortrayInfos(readItem);
                if (portrayInfos != null) {
                    ITerm newClause;
                    if (argPositionsOrNull != null) {
                        // The guard path must select a sub-term of the freshly parsed term; this
                        // is checked only under assertions.
                        assert Utils.expect(pathToGuard == null
                                            || Term.subTermsSet(readTerm).contains(TermUtils.select(readTerm, pathToGuard)));
                        newClause = linerarizeArguments(argPositionsOrNull, pathToGuard, readTerm, portrayInfos, syntax, model, monitor);
                    } else {
                        // Without explicit positions the guard path is dropped too, so the goals
                        // are always placed before the body.
                        newClause = linerarizeArguments(null, null, readTerm, portrayInfos, syntax, model, monitor);
                    }
                    if (newClause != null) {
                        // Holds the unmodified parsed term, whose source region gives the replace
                        // range, together with the new clause and the shared portray infos.
                        result = new PortrayedTermInfo(readTerm, newClause, portrayInfos);
                    }
                    return result;
                } else {
                    assert Utils.unexpected();
                }
            } else {
                assert Utils.unexpected();
                PluginLog.logError("Parser error: " + readItem.getSyntaxError());
            }
        }
        // Only the failure paths get here, with result still null.
        assert Utils.unexpected();
        return result;
    }

    /**
     * Builds the linearized clause: collects equality goals for selected head arguments, decides
     * where they go in the body, substitutes fresh variables into the head, and updates
     * portrayInfos so the printed result keeps sensible layout. Returns null when no goals can be
     * placed, or when a guard sits in a position where inserting after it would be unsafe.
     */
    private static ITerm linerarizeArguments(final BitSet argPositionsOrNull,
                                             final TermSelector pathToGuard,
                                             ITerm clauseTerm,
                                             PortrayInfos portrayInfos,
                                             PortraySyntax syntax,
                                             PrologLoadUnitModel model,
                                             IProgressMonitor monitor) {
        // Twelve work units: nine for the per-argument loop and one for the callee walk used to
        // locate the guard.
        SubMonitor sm = SubMonitor.convert(monitor, 12);
        Map<ITerm,ITerm> replacements = new HashMap<>();
        Map<ITerm,ITerm> rebuiltTerms = new HashMap<>();
        // All variable names already in the clause; nextName consults them so that fresh names do
        // not clash.
        PersistentHashSet<IName> existingNames = Term.variableNames(clauseTerm);
        boolean isDCG = false;
        ITerm head = clauseTerm;
        // Strips any number of Module:Clause wrappers, taking the second argument each time.
        while (Term.isCompound(head, Name.COLON, 2)) {
            head = head.getArg(1);
        }

        ITerm unwrappedClause = head;

        ITerm body = null;
        // For `H :- B` and `H --> B` the head and body are split; a fact leaves body null, which
        // later makes a new `:-` body necessary.
        if (Term.isCompound(head, Name.COLON_MINUS, 2)) {
            body = head.getArg(1);
            head = head.getArg(0);
        } else if (Term.isCompound(head, Name.MINUS_MINUS_GT, 2)) {
            isDCG = true;
            body = head.getArg(1);
            head = head.getArg(0);
        }
        int arity = Term.isCallable(head) ? head.getArity() : 0;
        // A DCG rule head with N arguments defines a predicate of arity N+2, and the heuristics
        // are asked about that predicate; non-callable heads get 0, which disables the heuristics.
        int predicateArity = ! Term.isCallable(head) ? 0 : arity + (isDCG ? 2 : 0);
        IName predicateName = Term.isCallable(head) ? head.getName() : null;
        BitSet ba;
        if (argPositionsOrNull != null) {
            ba = argPositionsOrNull;
        } else {
            ba = new BitSet();
            // Default is every position: arity 3 sets bits 0, 1 and 2, and arity 0 sets none.
            ba.set(0, arity);
        }

        // Map from old ITerm (argument in head) to new ITerm
        // (variable that replaces it, by possibly giving the variable
        // a new base name).
        Map<ITerm,ITerm> substitutions = new HashMap<>();

        // Map from arg variable name to the ITerm(s) for that name in the original arguments.
        Map<IName,List<ITerm>> argNameInstances = new HashMap<>();

        // Names of the named variables in the linearized argument positions.
        Set<IName> argPositionVariableNames = new HashSet<>();

        // Next available index per base name. This is used for both
        // existing variable names and variable names derived from
        // argument positions.
        int startIndex = 1;
        // If endsInZero holds for any existing variable name, numbering of generated names starts
        // at 0 instead of 1.
        for (IName name : existingNames) {
            if (RewriteTermUtils.endsInZero(name)) {
                startIndex = 0;
                break;
            }
        }
        int baseIndex = startIndex;
        final Map<IName,Pair<IName,Integer>> nameNextIndex = new HashMap<>();

        // Get names of existing argument variables and ensure their suffix-less nametable information.
        for (int i = 0; i < arity; i++) {
            // Registers the base name of every named head variable, selected or not, so that
            // numbering for that base starts from the shared baseIndex.
            ITerm arg = head.getArg(i);
            if (Term.isNonAnonymousVariable(arg)) {
                IName argVarName = arg.getName();
                IName baseName = RewriteTermUtils.getBaseName(argVarName);
                RewriteTermUtils.ensureNameInfo(baseName, baseIndex, nameNextIndex);
            }
        }

        {
            // Variable names that occur both in an unchanged argument,
            // and in a changed argument may need new names
            Set<IName> otherPositionVariableNames = new HashSet<>();

            // First pass: named variables in selected positions are recorded per name in order of
            // position; variables anywhere in unselected positions are collected as names that
            // must not be shared with a selected position.
            for (int pos = 0; pos < arity; pos++) {
                ITerm arg = head.getArg(pos);
                if (ba.get(pos)) {
                    // Non-variable and anonymous positions get their equality goal in the second
                    // pass, once a base name has been chosen.
                    if (! Term.isNonAnonymousVariable(arg)) {
                        // Non-variable or anonymous variable position.
                        // We don't yet have a (possibly non-standard) base name
                    } else {
                        // Named variable position
                        addArgVar(arg, argNameInstances, argPositionVariableNames);
                    }
                } else {
                    // Example: for p(X, f(X)) with only position 0 selected, X lands here, so the
                    // X in position 0 is renamed below.
                    otherPositionVariableNames.addAll(Term.variableNames(arg));
                }
            }

            // Equality goals `NewVar = OldArg`, in head argument order.
            List<ITerm> goals = new ArrayList<>();

            {
                SubMonitor argMonitor = sm.newChild(9);

                ArgNameHeuristics argNameHeuristics = null;
                for (int pos = 0; pos < arity; pos++) {
                    // Keeps the progress estimate at two units plus one per position still to
                    // visit.
                    argMonitor.setWorkRemaining(2 + (arity - pos));
                    ITerm arg = head.getArg(pos);
                    if (ba.get(pos)) {
                        if (Term.isVariable(arg)) {
                            if (Term.isNonAnonymousVariable(arg)) {
                                IName oldName = arg.getName();
                                // Always non-null here, since the first pass recorded every named
                                // variable of a selected position.
                                List<ITerm> instances = argNameInstances.get(oldName);
                                boolean inOtherPosition = otherPositionVariableNames.contains(oldName);
                                if (instances.size() > 1
                                    || inOtherPosition) {
                                    // The first occurrence keeps its name only when the variable
                                    // also does not appear in an unselected position. For p(X, X)
                                    // with both positions selected, the first X stays and the
                                    // second gets a fresh name with a goal binding it to X.
                                    if (instances.get(0) == arg
                                        && ! inOtherPosition) {
                                        // First instance, no other instances, just keep name.
                                    } else {
                                        // Separate all further instances
                                        IName newName = RewriteTermUtils.nextName(oldName, nameNextIndex, existingNames);
                                        // The goal binds the fresh name to the original variable;
                                        // the original argument is later replaced by a variable
                                        // with the fresh name.
                                        goals.add(CallableTerm.create(Name.EQUALSIGN, VariableTerm.create(newName), arg));
                                    }
                                } else {
                                    // Singleton variable, just keep name.
                                }
                            } else {
                                // Anonymous variable, just keep.
                            }
                        } else {
                            // Non-variable argument, e.g. p(foo): a fresh variable named by the
                            // heuristics for this position is bound to foo by a new goal.
                            IName baseName = null; // stays null when no heuristics apply
                            if (model != null && predicateName != null && predicateArity > 0) {
                                // The heuristics are created and initialised at most once per
                                // call, and only when a non-variable position needs a name.
                                if (argNameHeuristics == null) {
                                    argNameHeuristics = new ArgNameHeuristics(predicateName,
                                                                              predicateArity,
                                                                              null,
                                                                              model);
                                    argNameHeuristics.init(argMonitor.newChild(1));
                                }
                                baseName = argNameHeuristics.getArgPositionName(pos, RewriteTermUtils.FALLBACK_BASENAME);
                            }
                            // The fallback base name passed in is used when the heuristics cannot
                            // name the position.
                            RewriteTermUtils.ensureNameInfo(baseName, baseIndex, nameNextIndex);
                            IName newName = RewriteTermUtils.nextName(baseName, nameNextIndex, existingNames);
                            goals.add(CallableTerm.create(Name.EQUALSIGN, VariableTerm.create(newName), arg));
                        }
                    }
                }
            }

            // All new goals computed.

            {
                List<ITerm> suppressPreWhitespaceFor = new ArrayList<>();
                // Each goal's right side is the original head argument; mapping it to a copy of
                // the goal's variable makes the later substitution put that variable into the
                // head.
                for (ITerm g : goals) {
                    assert Utils.invariant(Term.isCompound(g, Name.EQUALSIGN, 2));
                    ITerm var = g.getArg(0);
                    ITerm arg = g.getArg(1);
                    assert Utils.invariant(Term.isNonAnonymousVariable(var));
                    substitutions.put(arg, VariableTerm.create(var.getName()));
                    // The replaced arguments must not keep the layout that preceded them in the
                    // head.
                    suppressPreWhitespaceFor.add(arg); // These are now variables that do not need pre-layout
                }
                // Inject the new goals directly after the head...
                Map<Object,PortrayInfo> infos = portrayInfos.getPortrayInfo();
                String lineDelimiter = syntax.getLineDelimiter();

                // Find the outermost bracket around the body
                PortrayedBracket bodyPreBracket = null;
                // Walks outward through the brackets written around the body; bodyPreBracket ends
                // up as the outermost one, or stays null when there is none.
                for (PortrayedBracket preBracket = portrayInfos.getPreBracket(body);
                     preBracket != null ;
                     bodyPreBracket = preBracket,
                         preBracket = portrayInfos.getPreBracket(preBracket)) {
                }
                // Layout of the body is attached to its outermost bracket when present, otherwise
                // to the body term itself.
                Object outerBodyKey = bodyPreBracket != null ? bodyPreBracket : body;
                PortrayInfo outerBodyInfo = infos.get(outerBodyKey);
                String bodyIndent = null;
                boolean isBodyIndented = false;
                if (outerBodyInfo != null) {
                    LayoutWrapper[] preLayout = outerBodyInfo.getPreLayout();
                    // The body's indentation is taken from pre-layout ending in a line end
                    // followed by whitespace without a line end; the whitespace string becomes
                    // bodyIndent.
                    if (preLayout.length >= 2) {
                        LayoutWrapper l1 = preLayout[preLayout.length - 2];
                        LayoutWrapper l2 = preLayout[preLayout.length - 1];
                        if (l1.hasLineEnd()
                            && l2.isWhiteSpace()
                            && ! l2.hasLineEnd()) {
                            bodyIndent = l2.getString();
                            // With exactly three items, the body counts as indented only when the
                            // first item is a whitespace line end that is not suppressed after a
                            // newline; without that suppression flag it counts as indented
                            // directly.
                            if (l1.suppressAfterNewline()
                                && preLayout.length == 3) {
                                LayoutWrapper l0 = preLayout[preLayout.length - 3];
                                if (l0.hasLineEnd()
                                    && ! l0.suppressAfterNewline()
                                    && l0.isWhiteSpace()) {
                                    isBodyIndented = true;
                                } else {
                                    assert Utils.unexpected();
                                }
                            } else {
                                assert Utils.happens();
                                isBodyIndented = true;
                            }
                        }
                    }
                } else {
                    assert Utils.happens();
                }
                String indentString;
                if (bodyIndent != null) {
                    indentString = bodyIndent;
                } else {
                    // Without a measurable body indent, the indenter's default indent string is
                    // used for the body and the new goals.
                    indentString = syntax.getIndenter().indentString();
                }

                if (isBodyIndented) {
                    assert Utils.noop(); // Body is indented, leave it.
                } else if (RewriteTermUtils.hasPreComment(outerBodyInfo)) {
                    assert Utils.noop(); // Has pre comment, leave it.
                } else {
                    // Add indentation before body
                    portrayInfos.replacePreLayout(outerBodyKey,RewriteTermUtils.createIndentLayout(lineDelimiter, indentString));
                }

                for (Map.Entry<ITerm,ITerm> e : substitutions.entrySet()) {
                    // Each fresh head variable takes over the layout of the argument it replaces,
                    // ignoring brackets written around that argument.
                    portrayInfos.propagatePortrayInfo(e.getKey(), e.getValue(), EnumSet.of(PortrayInfos.PortrayOptions.IGNORE_BRACKETS));
                }

                for (ITerm t : suppressPreWhitespaceFor) {
                    portrayInfos.suppressPreWhitespaceFor(t);
                }
                // The list is not used after this point.
                suppressPreWhitespaceFor = null;

                // An empty goal list would make the comma chains built below index out of range
                // for a DCG rule or a fact; a plain rule body takes them without a chain.
                if (goals.isEmpty() && (isDCG || body == null)) {
                    return null;
                }

                // A guard path requires an existing body; checked only under assertions.
                assert Utils.invariant( pathToGuard == null
                          // We don't like pathToGuard with a null body.
                          || body != null)
                : "Guard " + pathToGuard + " specified with null body";
                ITerm guard = pathToGuard != null
                    ? TermUtils.select(clauseTerm, pathToGuard)
                    : null;

                // Jumping through hoops to check whether the guard
                // goal is in a conditional DCG context or not.
                PrePostOrderPrologTextTermVisitor.Parent guardParent;
                if (pathToGuard != null) {
                    PrePostOrderPrologTextTermVisitor.Parent [] guardParentHolder = new PrePostOrderPrologTextTermVisitor.Parent[1];
                    PrologModelTextElement element = null;
                    IName module = model.getDefaultModuleContext();
                    // Anonymous recorder whose only job is to capture the traversal parent of the
                    // goal that is identical (==) to the guard; the one-element array lets the
                    // inner class hand that parent back.
                    Recorder recorder = new Recorder(null, null, null, null) {
                            @Override
                            public void recordCallee(IQualifiedFunctorReference predRef, ITerm goal,
                                                     PrePostOrderPrologTextTermVisitor.Parent p, IPrologLoadUnitHandle unit) {
                                if (goal == guard) {
                                    guardParentHolder[0] = p;
                                    assert Utils.noop();
                                }
                            }
                            @Override
                            public boolean isRecordingCallees() { return true; }
                        };
                    EnumSet<PrologModelTextElement.CalleesOption> options = null;
                    // Walks all goals the clause calls in the default module context, which drives
                    // recordCallee for each, including the guard.
                    PrologModelTextElement.getGenericElementCallees(element, clauseTerm, model, module, recorder, sm.newChild(1), options);
                    guardParent = guardParentHolder[0];
                    // A guard not reached as a callee cannot be placed safely.
                    if (guardParent == null) {
                        assert Utils.unexpected();
                        return null;
                    }
                    assert Utils.noop();
                    ITerm g = guard;
                    // Climbs from the guard towards the body. Every enclosing term visited must be
                    // a conjunction, or in a DCG context a conjunction or a {}/1 goal; anything
                    // else, such as a disjunction, is unsafe and makes the rewrite return null.
                    PrePostOrderPrologTextTermVisitor.Parent p = trueParent(g, guardParent);
                    boolean unsafe = false;
                    while(p != null && g != body) {
                        assert Utils.noop();
                        g = p.getParentTerm();
                        p = trueParent(g, p.getParent());
                        if (p == null) {
                            break;
                        }
                        if (p.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DCG)) {
                            if (Term.isCallable(g, Name.COMMA, 2)) {
                                assert Utils.noop();
                            } else if (Term.isCallable(g, Name.EMPTY_CURLY, 1)){
                                assert Utils.noop();
                            } else {
                                assert Utils.noop();
                                unsafe = true;
                                break;
                            }
                        } else {
                            if (Term.isCallable(g, Name.COMMA, 2)) {
                                assert Utils.noop();
                            } else {
                                assert Utils.noop();
                                unsafe = true;
                                break;
                            }
                        }
                        assert Utils.noop();
                    }
                    if (unsafe) {
                        assert Utils.happens();
                        return null;
                    } else if (g == null) {
                        assert Utils.tellme();
                        return null;
                    }
                } else {
                    guardParent = null;
                }

                // TODO: check that all has valid indentation?
                boolean isGoalsInDCG;
                // The goals count as DCG goals when the rule is a DCG and either there is no guard
                // or the guard's parent has DCG context; they are then wrapped in {} by
                // computeInsertGoals.
                if (isDCG) {
                    assert Utils.invariant(body != null);
                    if (body == null) {
                        return null;
                    }
                    if (pathToGuard != null) {
                        assert Utils.invariant(Term.subTermsSet(body).contains(guard));
                        assert (guardParent != null);
                        isGoalsInDCG = guardParent.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DCG);
                    } else {
                        isGoalsInDCG = isDCG;
                    }
                } else {
                    isGoalsInDCG = false;
                }
                // TODO:
                // 1. Compute indentation level for goals
                // 2. Nesting level 1 (indentation level +0): comma structure
                //                  (not used when indentation level null + isGoalsInDCG true)
                // 3. Nesting level 2 (indentation level +1): commas, curly brackets, disjunction, if-then-else
                // 4. Nesting level 3 (indentation level +2): all other goals (but pre-layout unchanged if comment)

                List<ITerm> insertGoals = computeInsertGoals(goals, isGoalsInDCG, portrayInfos, lineDelimiter, indentString);

                ITerm insertBefore;
                ITerm insertAfter;

                if (pathToGuard != null) {
                    // Skips parents belonging to the guard itself to reach the term that really
                    // contains it.
                    PrePostOrderPrologTextTermVisitor.Parent p = guardParent;
                    while (p != null
                           && p.getParentTerm() == guard) {
                        p = p.getParent();
                    }
                    if (p == null) {
                        assert Utils.unexpected();
                        return null;
                    } else {
                        ITerm parentTerm = p.getParentTerm();
                        // A guard that is the left side of (Guard, Rest) gets the goals placed
                        // before Rest; in any other position the guard is replaced by (Guard,
                        // Goals).
                        if (Term.isCompound(parentTerm, Name.COMMA, 2)
                            && parentTerm.getArg(0) == guard) {
                            insertBefore = parentTerm.getArg(1);
                            insertAfter = null;
                        } else {
                            insertBefore = null;
                            insertAfter = guard;
                        }
                    }
                } else {
                    // Without a guard the goals go in front of the whole body, or become the whole
                    // body of a fact.
                    insertBefore = body;
                    insertAfter = null;
                }
                ITerm newBody;
                if (insertAfter != null) {
                    // Insert goals after guard (replace guard with (guard, insertGoals))
                    assert insertBefore == null;
                    ITerm listHead = insertAfter;
                    ITerm commaChain;

                    // Builds a right-nested chain: [A, B, C] becomes ','(A, ','(B, C)). An empty
                    // list is not handled here.
                    int i = insertGoals.size() - 1;
                    commaChain = insertGoals.get(i--);
                    while (i >= 0) {
                        ITerm g = insertGoals.get(i--);
                        commaChain = CallableTerm.create(Name.COMMA, g, commaChain);
                    }
                    ITerm repl = CallableTerm.create(Name.COMMA, listHead, commaChain);
                    substitutions.put(insertAfter, repl);
                    assert body != null;
                    newBody = null;
                } else {
                    assert insertBefore != null || body == null;
                    assert insertAfter == null;
                    // With a non-null tail this records tail → chain in substitutions and the
                    // returned value is only needed for facts; with a null tail nothing is
                    // recorded.
                    newBody = insertBefore(insertGoals, insertBefore, substitutions);
                }

                // Applies every recorded substitution at once; replacements and rebuiltTerms are
                // filled by the call and read below to carry layout over to the new terms.
                ITerm newClause = TermUtils.substitute(clauseTerm, substitutions, replacements, rebuiltTerms);

                // A fact has no body to substitute into, so the head becomes `Head :- Goals` here;
                // this happens only without a guard and for non-DCG clauses.
                if (body == null && newBody != null) {
                    assert Utils.invariant(pathToGuard == null);
                    assert Utils.invariant(! isDCG);
                    // Insert goals after clause head, creating a body.
                    newClause = CallableTerm.create(Name.COLON_MINUS,
                                                    newClause,
                                                    newBody);
                    substitutions.put(clauseTerm, newClause);
                }

                // Propagate portray info for new replacement terms
                portrayInfos.propagatePortrayInfo(clauseTerm,
                                                  replacements.get(clauseTerm),
                                                  EnumSet.of(PortrayInfos.PortrayOptions.IGNORE_BRACKETS));
                for (Map.Entry<ITerm,ITerm> e : rebuiltTerms.entrySet()) {
                    portrayInfos.propagatePortrayInfo(e.getKey(),
                                                      e.getValue(),
                                                      PortrayInfos.PortrayOptions.DEFAULT_OPTIONS);
                }
                assert Utils.ignore(unwrappedClause);

                return newClause;
            }
        }
    }

    /**
     * Insert goals before tail.
     * If tail is null, the last goal ends the chain.
     * Replaces tail in substitutions if supplied, if tail is not null.
     * Returns some term that is equivalent to comma separated goals, and tail (if not null).
     */
    public static ITerm insertBefore(List<ITerm> goals,
                                     ITerm tail,
                                     Map<ITerm,ITerm> substitutions) {
        int i = goals.size() - 1;
        assert Utils.invariant(i >= 0);
        ITerm insertList = tail != null ? tail : goals.get(i--);
        while (i >= 0) {
            ITerm g = goals.get(i--);
            insertList = CallableTerm.create(Name.COMMA, g, insertList);
        }
        ITerm repl = insertList;
        // Recording tail → chain lets a later substitution replace the original tail term with the
        // whole chain.
        if (tail != null
            && substitutions != null) {
            substitutions.put(tail, repl);
        }
        return insertList;
    }

    /**
     * Update portrayInfos layout info so the layout for goals looks nice.
     * 
     * @param isGoalsInDCG true if goals occur in a DCG context, otherwise false.
     * @param portrayInfos layout settings are updated for all the goals
     * @param lineDelimiter new line string (e.g. "\n")
     * @param indentString string to put before the first layout goal column (e.g. "  ")
     * 
     * @return the goals to insert: the equalities themselves, or a single curly bracket goal ({$g1,$g2}) wrapping them in a DCG context.
     */
    public static List<ITerm> computeInsertGoals(List<ITerm> goals,
                                                 boolean isGoalsInDCG,
                                                 PortrayInfos portrayInfos,
                                                 String lineDelimiter,
                                                 String indentString) {
        List<ITerm> insertGoals;
        Map<Object,PortrayInfo> infos = portrayInfos.getPortrayInfo();
        if (isGoalsInDCG) {
            // Convert equality goals to closed curly bracket
            int i = goals.size() - 1;
            ITerm commaChain = goals.get(i--);
            while (i >= 0) {
                ITerm g = goals.get(i--);
                commaChain = CallableTerm.create(Name.COMMA, g, commaChain);
            }
            ITerm curlyBrackets = CallableTerm.create(Name.EMPTY_CURLY, commaChain);
            insertGoals = Collections.singletonList(curlyBrackets);

            // Indent subsequent goals to align in a column two steps past indentString after the opening curly bracket of the DCG curly bracket.
            ITerm firstGoal = goals.get(0);
            // Two columns past indentString is where goals after the first line up inside the
            // braces.
            int braceBodyIndentLevel = 2;

            // Create indent string for following body goals
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < braceBodyIndentLevel; j++) {
                sb.append(' ');
            }
            String braceBodyExtraIndentString = sb.toString();

            ITerm lastBraceGoal;
            if (goals.size() > 1) {
                lastBraceGoal = goals.get(goals.size() - 1);
            } else {
                lastBraceGoal = firstGoal;
            }
            for (ITerm goal : goals) {
                PortrayInfo pi;
                if (goal == firstGoal) {
                    assert Utils.noop();
                    if (braceBodyExtraIndentString.length() > 1) {
                        // The first goal sits on the brace line, one column right of the opening
                        // brace.
                        String firstGoalExtraIndent = braceBodyExtraIndentString.substring(1); // Already below open brace, one less step
                        LayoutWrapper [] preLayout = { new LayoutWrapper(firstGoalExtraIndent) };
                        pi = PortrayInfo.create().withPreLayout(preLayout);
                    } else {
                        assert Utils.unexpected();
                        pi = null;
                    }
                    // A single goal gets a trailing blank, producing "{ X = T }" on one line.
                    if (goal == lastBraceGoal) {
                        // All X = T goals will be on the first line, so we want a last blank.
                        LayoutWrapper [] postLayout = { new LayoutWrapper(" ") };
                        if (pi == null ) {
                            pi = PortrayInfo.create();
                        }
                        pi = pi.withPostLayout(postLayout);
                    } else {
                        // leave it.
                    }
                } else {
                    LayoutWrapper[] preLayout;
                    if (braceBodyExtraIndentString.length() > 0) {
                        // Later goals start on a new line at indentString plus the two extra
                        // columns.
                        preLayout = new LayoutWrapper[] {
                            new LayoutWrapper(lineDelimiter, true),
                            new LayoutWrapper(indentString), // default indentstring text
                            new LayoutWrapper(braceBodyExtraIndentString)
                        };
                    } else {
                        preLayout = RewriteTermUtils.createIndentLayout(lineDelimiter, indentString);
                    }
                    if (goal == lastBraceGoal) {
                        assert Utils.invariant(goal != firstGoal);
                        // The last of several goals is followed by a new line at indentString, so
                        // the closing brace starts a line of its own.
                        PortrayInfo lastGoalLayout = PortrayInfo
                            .create()
                            .withPreLayout(preLayout)
                            .withPostLayout(RewriteTermUtils.createIndentLayout(lineDelimiter, indentString));
                        pi = lastGoalLayout;
                    } else {
                        pi = PortrayInfo.create().withPreLayout(preLayout);
                    }
                }
                if (pi != null) {
                    infos.put(goal, pi);
                }
            }
        } else {
            // Non-DCG case, just indent each goal.
            insertGoals = new ArrayList<>(goals);
        }
        // In DCG context this only touches the {} goal, so the per-goal layout set above is kept;
        // in the plain case each goal gets a new indented line.
        for (ITerm g : insertGoals) {
            infos.put(g, RewriteTermUtils.createIndentInfo(lineDelimiter, indentString));
        }
        return insertGoals;
    }

    /**
     * Given a term and its direct parent, find the first parent that differs.
     */
    public static PrePostOrderPrologTextTermVisitor.Parent trueParent(ITerm term, PrePostOrderPrologTextTermVisitor.Parent termParent) {
        // Skips parent entries whose parent term is term itself; returns null if the chain runs
        // out first.
        PrePostOrderPrologTextTermVisitor.Parent p = termParent;
        while (p != null
               && term == p.getParentTerm()) {
            p = p.getParent();
        }
        return p;
    }

    /**
     * Appends the variable occurrence to the list for its name, creating the list on first use,
     * and records the name in the selected-position name set.
     */
    private static void addArgVar(ITerm argVar,
                                  Map<IName,List<ITerm>> argNameInstances,
                                  Set<IName> argPositionVariableNames) {
        IName argVarName = argVar.getName();
        List<ITerm> instances = argNameInstances.get(argVarName);
        if (instances == null) {
            instances = new ArrayList<>();
            argNameInstances.put(argVarName, instances);
        }
        instances.add(argVar);
        argPositionVariableNames.add(argVarName);
    }
}
