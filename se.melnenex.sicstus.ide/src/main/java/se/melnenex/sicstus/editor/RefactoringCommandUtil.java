/*
 * Supplies the shared helpers behind the Prolog editor's refactoring commands. They find what the
 * caret points at in a load-unit model, invent fresh variable names, choose where a new directive
 * goes, turn an old/new text pair into small text edits and swap two subterms while keeping their
 * layout and comments. A command usually builds a SelectionInfo from an ExecutionEvent, prepares a
 * PrologRefactoring and runs it through performRefactoring, which wraps doRefactor in
 * preservingSelection so the editor selection follows the document changes. The term-swapping
 * overloads of transposeTerms form a chain from model terms, to selector paths, to a re-read of
 * the source text with its layout, and finally to written text that is parsed again and checked
 * before a replacement region is returned. DirectiveGroup sorts directives into ordered groups,
 * which getDirectiveInsertionPoint uses to keep related directives together and in file order.
 */
package se.melnenex.sicstus.editor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ltk.core.refactoring.CheckConditionsOperation;
import org.eclipse.ltk.core.refactoring.PerformRefactoringOperation;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.swt.widgets.Display;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.EmacsLocalVariables;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.core.NumberTerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.TermSelector;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.model.IPrologElementWithRegion;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelBlockDirective;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelConditionalDirective;
import se.melnenex.sicstus.core.model.PrologModelDetDirective;
import se.melnenex.sicstus.core.model.PrologModelDirective;
import se.melnenex.sicstus.core.model.PrologModelDiscontiguousDirective;
import se.melnenex.sicstus.core.model.PrologModelDynamicDirective;
import se.melnenex.sicstus.core.model.PrologModelElement;
import se.melnenex.sicstus.core.model.PrologModelExpandsToDirective;
import se.melnenex.sicstus.core.model.PrologModelForeignDirective;
import se.melnenex.sicstus.core.model.PrologModelGenericDirective;
import se.melnenex.sicstus.core.model.PrologModelGoalExpansionDirective;
import se.melnenex.sicstus.core.model.PrologModelLegacyCharClassificationDirective;
import se.melnenex.sicstus.core.model.PrologModelMetaPredicateDirective;
import se.melnenex.sicstus.core.model.PrologModelModeDirective;
import se.melnenex.sicstus.core.model.PrologModelModuleDirective;
import se.melnenex.sicstus.core.model.PrologModelMultifileDirective;
import se.melnenex.sicstus.core.model.PrologModelNonDetDirective;
import se.melnenex.sicstus.core.model.PrologModelNotVolatileDirective;
import se.melnenex.sicstus.core.model.PrologModelOperatorDirective;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelPredicateDeprecatedDirective;
import se.melnenex.sicstus.core.model.PrologModelPredicateDeterminacyDirective;
import se.melnenex.sicstus.core.model.PrologModelPredicateInlineDirective;
import se.melnenex.sicstus.core.model.PrologModelPredicateNotSteadfastDirective;
import se.melnenex.sicstus.core.model.PrologModelPseudoMetaPredicateDirective;
import se.melnenex.sicstus.core.model.PrologModelPublicDirective;
import se.melnenex.sicstus.core.model.PrologModelTerm;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.core.model.PrologModelUseModuleDirective;
import se.melnenex.sicstus.core.model.PrologModelVolatileDirective;
import se.melnenex.sicstus.core.model.TermIterator;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.CSTNodeBracketed;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.IFunctorReference;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.ITextLocated;
import se.melnenex.sicstus.scanner.LayoutWrapper;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.PortrayInfo;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.VariableTerm;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.FourTuple;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;
import se.melnenex.sicstus.utils.ses.Edit;
import se.melnenex.sicstus.utils.ses.EditScript;
import se.melnenex.sicstus.utils.ses.ShortestEditScript;

/**
 * Holds only static helpers and nested types, and its private constructor prevents instances.
 * Every method gets its state from its arguments, except optimizeReplace, which also reads a
 * plugin preference.
 */
public class RefactoringCommandUtil {
    /**
     * Call sites pass "! IS_DCG", which is false, whenever they want a plain Name/Arity predicate
     * indicator rather than the grammar-rule form.
     */
    private static final boolean IS_DCG = true;

    /**
     * Read once when the class loads, from the JVM's line.separator system property.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private RefactoringCommandUtil() {
    }

    /**
     * Returns null unless the current selection is a text selection and a Prolog text model is
     * active. The model lookup runs inside an IRunnableWithProgress, so that it can show a busy
     * cursor on the UI thread. A PrologModelException raised inside the runnable reaches the
     * caller, while other failures are only logged.
     */
    static SelectionInfo selectionInfo(final ExecutionEvent event_) throws PrologModelException {
        final ISelection sel = HandlerUtil.getCurrentSelection(event_);
        final IWorkbenchSite site = org.eclipse.ui.handlers.HandlerUtil.getActiveSite(event_);
        // The anonymous runnable cannot assign to a local variable of this method, so its result
        // comes back through this one-element array; element 0 stays null if the runnable never
        // stores anything.
        final SelectionInfo[] holder = new SelectionInfo[1];
        if (sel instanceof ITextSelection) {
            final ITextSelection textSelection = (ITextSelection) sel;
            assert RenameRefactoringCommandHandler.DEBUG.skip()
                    || RenameRefactoringCommandHandler.DEBUG.NESTING("ITextSelection @" + textSelection.getOffset()) ;
            IRunnableWithProgress operation = new IRunnableWithProgress() {

                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                    try {
                        // getActiveTextModel may return null, for example when the active editor
                        // has no Prolog model; the holder then stays empty and the method returns
                        // null.
                        PrologLoadUnitModel model = HandlerUtil.getActiveTextModel(event_, monitor);
                        if (model != null)
                            holder[0] = selectionInfo(textSelection.getOffset(), model, monitor);
                    } catch (PrologModelException e) {
                        // IRunnableWithProgress.run may throw only InvocationTargetException or
                        // InterruptedException, so checked model and core exceptions are wrapped
                        // here and unwrapped in the catch block below.
                        throw new InvocationTargetException(e);
                    } catch (CoreException e) {
                        throw new InvocationTargetException(e);
                    }
                }
            };
            final boolean neverUseBusyCursor = false;
            // With neverUseBusyCursor false, the choice depends only on whether the calling thread
            // owns an SWT Display; off the UI thread the runnable runs directly, with a null
            // monitor.
            final boolean useBusyCursor = ((! neverUseBusyCursor) && Display.getCurrent() != null);
            try {
                if (useBusyCursor) {
                    IProgressService progressService;
                    // Prefers the progress service of the handler's active site and falls back to
                    // the workbench-wide service when the event carries no site.
                    if (site != null)
                        progressService = site.getService(IProgressService.class);
                    else
                        progressService = PlatformUI.getWorkbench().getProgressService();
                    // busyCursorWhile runs the operation and shows a busy cursor, or a progress
                    // dialog if the work takes long; it passes on the runnable's exceptions
                    // unchanged.
                    progressService.busyCursorWhile(operation);
                } else {
                    // Here the monitor is null, so getActiveTextModel and the offset-based
                    // selectionInfo must both accept a null monitor.
                    operation.run(null);
                }
            } catch (InvocationTargetException e) {
                // Every wrapped failure is logged; only a PrologModelException is rethrown. A
                // CoreException cause ends here, and the method returns null because the holder
                // was never filled.
                PluginLog.logError(e);
                Throwable cause = e.getCause();
                if (cause instanceof PrologModelException)
                    throw (PrologModelException) cause;
                // else ignore
            } catch (InterruptedException e) {
                // An interruption is logged but not rethrown; the method returns whatever the
                // runnable stored before it stopped, normally null.
                PluginLog.logError(e);
            }
        }
        return holder[0];
    }

    /**
     * Collects the distinct named variables of a term in order of first appearance. The
     * LinkedHashSet drops repeats while keeping insertion order, so foo(X, Y, X) yields [X, Y] if
     * namedVariables reports every occurrence.
     */
    public static Term [] getNamedVariables(Term term) {
        if (term != null) {
            Set<VariableTerm> variables = new LinkedHashSet<VariableTerm>();
            for (IVariableTerm v : Term.namedVariables(term)) {
                // Only scanner VariableTerm instances are kept, because the result must be a Term
                // array; any other IVariableTerm implementation is skipped and flagged by the
                // assertion.
                if (v instanceof VariableTerm)
                    variables.add((VariableTerm) v);
                else
                    assert Utils.unexpected();
            }
            return Term.toArray(variables);
        } else {
            assert Utils.unexpected();
            // A null term gives the shared empty array, not null, so SelectionInfo's non-null
            // invariant for named variables still holds.
            return RenameRefactoringCommandHandler.NO_TERMS;
        }
    }

    /**
     * Runs an already prepared refactoring and returns one combined status. If the refactoring's
     * own status already has a fatal error, that status comes back untouched and nothing runs.
     * Otherwise the same status object, or a fresh one when it was null, gets the run's failures
     * and condition results merged into it.
     */
    public static RefactoringStatus doRefactor(PrologRefactoring refactoring, IProgressMonitor monitor) {
        RefactoringStatus status = refactoring.getStatus();
        if (status == null || ! status.hasFatalError()) {
            // A fresh OK status is created only as the merge target; the refactoring itself keeps
            // its null status.
            if (status == null)
                status = new RefactoringStatus();
            assert Utils.expect(status.isOK()) ;
            // ALL_CONDITIONS makes the operation check both initial and final conditions before it
            // builds and performs the change.
            PerformRefactoringOperation operation = new PerformRefactoringOperation(refactoring, CheckConditionsOperation.ALL_CONDITIONS);
            try {
                // Running through the workspace batches the resource changes of the refactoring
                // into one workspace operation, reported against the given monitor.
                ResourcesPlugin.getWorkspace().run(operation, monitor);
            } catch (CoreException e) {
                PluginLog.logError(e);
                // A failure of the workspace run becomes a fatal error carrying the exception
                // message, so the merges below are skipped and the caller sees the failure in the
                // status.
                status.merge(RefactoringStatus.createFatalErrorStatus(e.getMessage()));
            }
            // Condition results are merged before validation results, and each merge is skipped
            // once a fatal error is present, so the first fatal cause is the one reported.
            if (! status.hasFatalError())
                status.merge(operation.getConditionStatus());
            assert Utils.happens(! status.isOK()) ;
            if (! status.hasFatalError())
                status.merge(operation.getValidationStatus());
            assert Utils.happens(status.isOK()) ;
        } else {
            assert Utils.noop() ;
        }
        return status;
    }

    /**
     * Chooses a name for a variable in the underscore-prefixed "named singleton" form that no
     * other variable in the array uses. It tries up to 102 candidates in turn: the stem with the
     * original digits, the stem without them, then the stem without digits followed by 0 to 99.
     * Returns null if every candidate is taken. For "_Foo" the first candidate, "_Foo", equals the
     * current name and is skipped, so the result is "_Foo" without digits or "_Foo0" when that is
     * taken.
     */
    public static IName makeNamedSingletonName(Term variable, Term[] variables) {
        IName name = variable.getName();
        IName nameBase;
        // Strips every leading underscore, so "__A" becomes "A". A lone "_" strips to empty and is
        // replaced by the handler's default variable name below.
        for (nameBase = name; nameBase.startsWith(Name.UNDERSCORE);)
            nameBase = nameBase.subname(1);
        if (nameBase.isEmpty())
            nameBase = RenameVariableToNamedSingletonCommandHandler.DEFAULT_VARIABLE_NAME;

        // If one added underscore does not yield a name that Name.isNamedSingletonName accepts, a
        // second one is added; the invariant assertion after each candidate checks the result.
        IName candidateName1 = Name.UNDERSCORE.concat(nameBase);
        if (! Name.isNamedSingletonName(candidateName1))
            candidateName1 = Name.UNDERSCORE.concat(candidateName1);
        assert Utils.invariant(Name.isNamedSingletonName(candidateName1)) ;
        // Strip trailing digits
        for (; ! nameBase.isEmpty();) {
            int c = nameBase.codePointAt(nameBase.codePointCount() - 1);
            if (('0' <= c && c <= '9'))
                nameBase = nameBase.subname(0, nameBase.codePointCount() - 1);
            else
                break;
        }
        if (nameBase.isEmpty())
            nameBase = RenameVariableToNamedSingletonCommandHandler.DEFAULT_VARIABLE_NAME;
        IName candidateName2 = Name.UNDERSCORE.concat(nameBase);
        if (! Name.isNamedSingletonName(candidateName2))
            candidateName2 = Name.UNDERSCORE.concat(candidateName2);
        assert Utils.invariant(Name.isNamedSingletonName(candidateName2)) ;
        // Numeric suffixes are appended to the digit-free candidate, which already carries its
        // underscore prefix.
        IName suffixableName = candidateName2;

        assert Utils.invariant(Name.isNamedSingletonName(suffixableName)) ;
        // i = -2 and i = -1 pick the two fixed candidates; i = 0..99 append that number, so the
        // loop tests 102 names in all.
        for (int i = -2; i < 100; i++) {
            IName candidateName;
            switch (i) {
            case -2:    candidateName = candidateName1; break;
            case -1:    candidateName = candidateName2; break;
            default:    candidateName = suffixableName.concat(Name.makeName(Integer.toString(Math.max(0, i))));
                break;
            }
            // A candidate is rejected if it equals the variable's current name, because renaming
            // to it would change nothing, or if another variable in the array already has it.
            if (candidateName != null
                    && ! candidateName.equals(variable.getName())
                    && ! nameClashes(candidateName, variable, variables)
                    )
                return candidateName;
        }

        // Generous upper limit, and still no "good" name (??)
        assert Utils.unexpected() ;
        return null;
    }

    /**
     * Chooses an ordinary named-variable name, one starting with an ASCII capital letter, that no
     * other variable in the array uses. It follows the same candidate order as
     * makeNamedSingletonName and returns null when all 102 candidates are taken. For "_X2" the
     * candidates are "X2", then "X", then "X0" up to "X99".
     */
    public static IName makeNamedVariableName(Term variable, Term[] variables) {
        IName name = variable.getName();
        IName nameBase;
        // Drops leading underscores and digits together, so "_1Foo" becomes "Foo"; a name made
        // only of these characters strips to empty and falls back to the default name.
        for (nameBase = name; ! nameBase.isEmpty();) {
            int c = nameBase.codePointAt(0);
            if (c == '_' || ('0' <= c && c <= '9'))
                nameBase = nameBase.subname(1);
            else
                break;
        }
        if (nameBase.isEmpty())
            nameBase = RenameVariableToNamedSingletonCommandHandler.DEFAULT_VARIABLE_NAME;
        int c = nameBase.codePointAt(0);
        // Only ASCII 'A'..'Z' counts as a valid first letter here, so a stem such as "foo" or one
        // starting with a non-ASCII capital is replaced wholesale by the default name instead of
        // being capitalised.
        if (! ('A' <= c && c <= 'Z'))
            nameBase = RenameVariableToNamedSingletonCommandHandler.DEFAULT_VARIABLE_NAME;

        IName candidateName1 = nameBase;
        // Strips trailing digits from the first candidate, so that numeric suffixes are added to
        // the bare stem: "Var12" becomes "Var", and the candidates that follow are "Var0", "Var1"
        // and so on.
        for (nameBase = nameBase; ! nameBase.isEmpty();) {
            int c1 = nameBase.codePointAt(nameBase.codePointCount() - 1);
            if (('0' <= c1 && c1 <= '9'))
                nameBase = nameBase.subname(0, nameBase.codePointCount() - 1);
            else
                break;
        }
        if (nameBase.isEmpty())
            nameBase = RenameVariableToNamedSingletonCommandHandler.DEFAULT_VARIABLE_NAME;
        int c2 = nameBase.codePointAt(0);
        if (! ('A' <= c2 && c2 <= 'Z'))
            nameBase = RenameVariableToNamedSingletonCommandHandler.DEFAULT_VARIABLE_NAME;

        IName candidateName2 = nameBase;
        IName suffixableName = candidateName2;

        for (int i = -2; i < 100; i++) {
            IName candidateName;
            switch (i) {
            case -2:    candidateName = candidateName1; break;
            case -1:    candidateName = candidateName2; break;
            default:    candidateName = suffixableName.concat(Name.makeName(Integer.toString(Math.max(0, i))));
                break;
            }
            if (candidateName != null
                    && ! candidateName.equals(variable.getName())
                    && ! nameClashes(candidateName, variable, variables)
                    )
                return candidateName;
        }

        // Generous upper limit, and still no "good" name (??)
        assert Utils.unexpected() ;
        return null;
    }

    /**
     * Matches by reference skip the variable being renamed itself, and every other entry is
     * compared by name. With an array from getNamedVariables, where each variable appears once,
     * this asks whether any other variable already has the proposed name.
     */
    private static boolean nameClashes(IName name, Term variable, Term[] variables) {
        for (Term v : variables)
            if (v != variable && name.equals(v.getName()))
                return true;
        return false;
    }

    /**
     * Trims runs of digits and underscores from both ends of a name. Returns null when nothing is
     * left or the remaining first character is not an ASCII capital letter. Examples: "_Foo_1"
     * gives "Foo", "__12" gives null, "_foo" gives null and "Bar" returns the same IName instance.
     * A null input also gives null.
     */
    public static IName stripVariableName(IName templateName) {
        if (templateName != null) {
            int codePointCount = templateName.codePointCount();
            int i = 0;
            int j = codePointCount;
            // Moves i forward past leading digits and underscores; the i < j bound keeps the two
            // scans from crossing on names made only of such characters.
            for (; i < j; i++) {
                int cp = templateName.codePointAt(i);
                if ((('0' <= cp && cp <= '9') || cp == '_'))
                    ;
                else
                    break;
            }
            // Moves j, an exclusive end, backwards past trailing digits and underscores, looking
            // at the code point just before j.
            for (; i < j; j--) {
                int cp = templateName.codePointAt(j - 1);
                if ((('0' <= cp && cp <= '9') || cp == '_'))
                    ;
                else
                    break;
            }
            if (i < j) {
                int firstCodePoint = templateName.codePointAt(i);
                // Setting i equal to j marks the remainder as unusable, so the check below returns
                // null for a stem such as "foo".
                if (! ('A' <= firstCodePoint && firstCodePoint <= 'Z'))
                    i = j;
            }
            if (i < j) {
                // When neither end was trimmed, the original object is returned; otherwise subname
                // gets a start and a length, j - i.
                if (i <= 0 && j >= codePointCount)
                    return templateName;
                else
                    return templateName.subname(i, j - i);
            } else
                return null;
        } else
            return null;
    }

    /**
     * Finds the offset at which to insert a new directive of the given group, or -1 if no anchor
     * is found. With maxOffset >= 0, the PREDICATE group inserts exactly at maxOffset. Otherwise
     * only directives that end before the first clause of this model, and not past maxOffset, are
     * considered. The method prefers the end of the last directive of the same group that ends
     * below maxOffset, then the end of the last directive whose group has a lower file order, then
     * the end of the Emacs property-list region. Example for META_PREDICATE (80): module ends at
     * 50, use_module at 90, dynamic (130) at 120, first clause at 200, maxOffset 300; there is no
     * same-group match, and the last earlier-order directive is use_module, so the result is 90.
     */
    public static int getDirectiveInsertionPoint(DirectiveGroup group, int maxOffset, PrologLoadUnitModel model) {
        int groupInsertionPoint = -1;
        PrologModelDirective lastShouldComeEarlierDirective = null;
        // maxOffset is either an offset in the document or -1, meaning no caller-imposed limit.
        assert Utils.invariant(maxOffset >= -1) ;
        if (maxOffset >= 0 && DirectiveGroup.PREDICATE.equals(group))
            return maxOffset; // Insert in a clause!
        // Collects the smallest clause offset among clauses that belong to this model, because a
        // predicate's clauses can come from other models; directives are only ever placed before
        // this offset.
        int firstModelClauseOffset = -1;
        for (PrologModelElement element : model.getElements()) {
            if (element instanceof PrologModelPredicate) {
                PrologModelPredicate prologModelPredicate = (PrologModelPredicate) element;
                for (PrologModelClause clause : prologModelPredicate.getClauses()) {
                    if (clause.getModel() == model) {
                        int clauseOffset = clause.getOffset();
                        if (clauseOffset >= 0 && (firstModelClauseOffset < 0 || clauseOffset < firstModelClauseOffset))
                            firstModelClauseOffset = clauseOffset;
                    }
                }
            }
        }
        // The scan relies on directives coming in ascending text order, as the assertions below
        // expect; the break therefore ends the scan at the first directive that is too late.
        for (PrologModelDirective d : model.getDirectives()) {
            DirectiveGroup dg = DirectiveGroup.getGroup(d);
            int dExclusiveEnd = d.getExclusiveEnd();
            // A directive without a known end cannot serve as an anchor, so it is skipped rather
            // than ending the scan.
            if (! (dExclusiveEnd >= 0)) {
                assert Utils.unexpected();
                continue;
            }
            assert dExclusiveEnd >= 0;
            // Stops at the first directive that ends after maxOffset or after the first clause, so
            // the returned point never lies past either limit.
            if ((maxOffset >= 0 && maxOffset < dExclusiveEnd)
                    || (firstModelClauseOffset >= 0 && dExclusiveEnd > firstModelClauseOffset)
                    )
                break;
            // The same-group match also needs dExclusiveEnd < maxOffset; with maxOffset = -1 this
            // never holds, so only the lower-order fallback and the property-list end can apply.
            if (group.equals(dg) && (dExclusiveEnd < maxOffset)) {
                assert Utils.expect(groupInsertionPoint < dExclusiveEnd) ;
                groupInsertionPoint = dExclusiveEnd;
            }
            // Lower-order anchors are tracked only until a same-group directive is found, since a
            // same-group anchor always takes precedence.
            if (groupInsertionPoint < 0 && dg.getFileOrder() < group.getFileOrder()) {
                assert Utils.expect(lastShouldComeEarlierDirective == null || lastShouldComeEarlierDirective.getExclusiveEnd() < dExclusiveEnd) ;
                lastShouldComeEarlierDirective = d;
            }
        }
        if (groupInsertionPoint >= 0) {
            return groupInsertionPoint;
        }
        if (lastShouldComeEarlierDirective != null) {
            return lastShouldComeEarlierDirective.getExclusiveEnd();
        }
        // Maybe insert after propList
        EmacsLocalVariables emacsVariables = model.getEmacsLocalVariables();
        // Without any directive anchor, the new directive goes right after the property-list
        // region recorded in the model's Emacs local variables, if there is one.
        EmacsLocalVariables.OriginInfo propListInfo = emacsVariables.getOriginInfo(EmacsLocalVariables.Origin.PROP_LIST);
        if (propListInfo != null) {
            int propListExclusiveEnd = RegionUtils.exclusiveEnd(propListInfo.getOffset(), propListInfo.getLength());
            // An end of 0 or less gives no usable position, so the method falls through and
            // returns -1.
            if (propListExclusiveEnd > 0)
                return propListExclusiveEnd;
        }
        return -1;
    }

    /**
     * Finds where to insert a meta_predicate directive. It scans all directives, remembers the
     * module directive and sorts the rest into per-kind lists. The result is at least the end of
     * the module directive (0 without one) and moves forward to the end of the last meta_predicate
     * directive that ends below maxOffset. Example: module ends at 40 and meta_predicate at 120
     * with maxOffset 500 gives 120; without a meta_predicate directive it gives 40.
     */
    public static int getMetaInsertionPoint(int maxOffset, PrologLoadUnitModel model) {
        List<PrologModelModuleDirective> moduleDirectives = null;
        List<PrologModelUseModuleDirective> useModuleDirectives = null;
        List<PrologModelMetaPredicateDirective> metaPredicateDirectives = null;
        List<PrologModelModeDirective> modeDirectives = null;
        List<PrologModelDiscontiguousDirective> discontiguousDirectives = null;
        List<PrologModelDynamicDirective> dynamicDirectives = null;
        List<PrologModelMultifileDirective> multifileDirectives = null;
        List<PrologModelVolatileDirective> volatileDirectives = null;
        List<PrologModelDirective> otherDirectives = null;

        PrologModelModuleDirective moduleDirective = null;
        PrologModelDirective firstDirective = null;
        for (PrologModelDirective d : model.getDirectives()) {
            if (d instanceof PrologModelModuleDirective) {
                // The assertions expect the module directive to come first and only once; if
                // several appear, the last one decides minOffset.
                assert Utils.expect(firstDirective == null);
                assert Utils.expect(moduleDirective == null);
                moduleDirective = (PrologModelModuleDirective) d;
                moduleDirectives = adjoin(moduleDirectives, (PrologModelModuleDirective) d);
            } else {
                if (firstDirective == null)
                    firstDirective = d;
                if (d instanceof PrologModelUseModuleDirective)
                    useModuleDirectives        = adjoin(useModuleDirectives, (PrologModelUseModuleDirective) d);
                else if (d instanceof PrologModelMetaPredicateDirective)
                    metaPredicateDirectives    = adjoin(metaPredicateDirectives, (PrologModelMetaPredicateDirective) d);
                else if (d instanceof PrologModelModeDirective)
                    modeDirectives             = adjoin(modeDirectives, (PrologModelModeDirective) d);
                else if (d instanceof PrologModelDiscontiguousDirective)
                    discontiguousDirectives    = adjoin(discontiguousDirectives, (PrologModelDiscontiguousDirective) d);
                else if (d instanceof PrologModelDynamicDirective)
                    dynamicDirectives          = adjoin(dynamicDirectives, (PrologModelDynamicDirective) d);
                else if (d instanceof PrologModelMultifileDirective)
                    multifileDirectives        = adjoin(multifileDirectives, (PrologModelMultifileDirective) d);
                else if (d instanceof PrologModelVolatileDirective)
                    volatileDirectives         = adjoin(volatileDirectives, (PrologModelVolatileDirective) d);
                else
                    otherDirectives            = adjoin(otherDirectives, d);
            }
        }
        int minOffset = -1;
        if (moduleDirective != null)
            minOffset = Math.max(minOffset, moduleDirective.getExclusiveEnd());
        // Clamps to 0 so that a file without a module directive inserts at the start of the
        // document rather than at -1.
        minOffset = Math.max(0, minOffset);
        int groupInsertionPoint = Math.max(minOffset, getInsertionPointAfter(metaPredicateDirectives, maxOffset));
        if (groupInsertionPoint < 0) {
            groupInsertionPoint = Math.max(groupInsertionPoint, getInsertionPointAfter(useModuleDirectives, maxOffset));
            groupInsertionPoint = Math.max(groupInsertionPoint, getInsertionPointAfter(useModuleDirectives, maxOffset));
        }

        if (groupInsertionPoint < 0)
            return -1;

        // Cross-checks, under assertions only, that the general group-based search for
        // META_PREDICATE reaches the same offset.
        assert Utils.expect(groupInsertionPoint == getDirectiveInsertionPoint(DirectiveGroup.META_PREDICATE, maxOffset, model)) ;

        return groupInsertionPoint;
    }

    /**
     * Returns the exclusive end of the last item, in list order, whose end is non-negative and
     * strictly below maxOffset, or -1 when the list is null, empty or has no such item. Example:
     * ends 10, 30 and 60 with maxOffset 50 give 30. A maxOffset of -1 or 0 never matches anything.
     */
    public static <T extends ITextLocated> int getInsertionPointAfter(List<T> items, int maxOffset) {
        int groupInsertionPoint = -1;
        if (items != null)
            for (T d : items)
                if (d.getExclusiveEnd() < maxOffset
                        && d.getExclusiveEnd() >= 0
                        && d.getExclusiveEnd() <= maxOffset
                        )
                    groupInsertionPoint = d.getExclusiveEnd();
        return groupInsertionPoint;
    }

    /**
     * Creates the list lazily, so a directive kind that never occurs keeps a null list. Callers
     * must store the returned list, since the first call allocates a new one.
     */
    public static <T> List<T> adjoin(List<T> l, T elt) {
        if (l == null)
            l = new ArrayList<T>();
        l.add(elt);
        return l;
    }

    /**
     * Builds a predicate-indicator term, optionally module-qualified through the colon functor.
     * For a grammar rule the arity shown is two less than the predicate arity, because the rule's
     * expansion adds two hidden arguments: name foo with arity 3 gives foo/3 normally, but the
     * SLASHSLASH form with 1 for a grammar rule. With module m the plain form becomes m:foo/3.
     */
    public static ITerm getQualifiedHeadRef(IName predModule, IName name, int arity, boolean isDCG) {
        ITerm headRef;
        if (isDCG)
            headRef = CallableTerm.create(Name.SLASHSLASH, CallableTerm.create(name), NumberTerm.create(arity - 2));
        else
            headRef = CallableTerm.create(Name.SLASH, CallableTerm.create(name), NumberTerm.create(arity));
        if (predModule != null)
            headRef = CallableTerm.create(Name.COLON, CallableTerm.create(predModule), headRef);
        return headRef;
    }

    /**
     * Passing ! IS_DCG (false) always builds the plain Name/Arity form.
     */
    public static ITerm getQualifiedHeadRef(IName predModule, IName name, int arity) {
        return getQualifiedHeadRef(predModule, name, arity, ! IS_DCG);
    }

    /**
     * Unqualified form: a null module skips the colon wrapper.
     */
    public static ITerm getHeadRef(IName name, int arity, boolean isDCG) {
        return getQualifiedHeadRef(null, name, arity, isDCG);
    }

    public static ITerm getHeadRef(IName name, int arity) {
        return getHeadRef(name, arity, ! IS_DCG);
    }

    /**
     * Uses only the name and arity of the reference, so the module is dropped and the non-grammar
     * form is built.
     */
    public static ITerm getHeadRef(IFunctorReference predRef) {
        return getHeadRef(predRef.getName(), predRef.getArity());
    }

    /**
     * Keeps the reference's module; if getModule returns null the indicator is left unqualified.
     */
    public static ITerm getQualifiedHeadRef(IQualifiedFunctorReference predRef) {
        return getQualifiedHeadRef(predRef.getModule(), predRef.getName(), predRef.getArity(), ! IS_DCG);
    }

    /**
     * Returns the smallest non-negative offset among the predicate's clauses whose model belongs
     * to the same load unit as the given model, or -1 for a null predicate or when no such clause
     * exists. Clauses are matched by unit, not by model identity, so a clause held by another
     * model object for the same unit still counts.
     */
    public static int getFirstClauseOffset(PrologLoadUnitModel model, PrologModelPredicate predicate) {
        int firstClauseOffset = -1;
        if (predicate != null) {
         // Use first ranged element in predicate.
            IPrologLoadUnitHandle unit = model.getUnit();
            for (PrologModelClause cl : predicate.getClauses()) {
                if (cl.getModel().getUnit().equals(unit)) {
                    // Only looking at this model.
                    assert Utils.happens(cl.getModel() != model) ;
                    int clOffset = cl.getOffset();
                    assert Utils.expect(clOffset >= 0) ;
                    // A clause with a negative offset has no position in the text and is left out
                    // of the minimum.
                    if (clOffset >= 0)
                        if (firstClauseOffset == -1)
                            firstClauseOffset = clOffset;
                        else
                            firstClauseOffset = Math.min(firstClauseOffset, clOffset);
                } else {
                    // Ignore clauses from other models.
                }
            }
            return firstClauseOffset;
        } else
            return firstClauseOffset;
    }

    /**
     * Only a clause leads to a predicate; any other text element, or null, passes a null predicate
     * and gives -1.
     */
    public static int getFirstClauseOffset(PrologLoadUnitModel model, PrologModelTextElement modelElement) {
        return getFirstClauseOffset(model, modelElement instanceof PrologModelClause
                                      ? ((PrologModelClause) modelElement).getPredicate()
                                      : null
                                    );
    }

    /**
     * Renders the module-qualified indicator in quoted form, so that atoms needing quotes come out
     * quoted, using the given operator table to decide operator syntax.
     */
    public static String writeqQualifiedPredRef(IQualifiedFunctorReference predRef, Operators operators) {
        return new Writer(true).writeq(getQualifiedHeadRef(predRef), false,
                                       operators, new StringBuilder()
                                       )
                                       .toString();
    }

    /**
     * Same as the qualified variant, but the module is dropped by getHeadRef.
     */
    public static String writeqPredRef(IFunctorReference predRef, Operators operators) {
        return new Writer(true).writeq(getHeadRef(predRef), false,
                                       operators, new StringBuilder()
                                       )
                                       .toString();
    }

    /**
     * Uses a freshly built Operators(1) table instead of one from a load-unit model.
     */
    public static String writeqQualifiedPredRef(IQualifiedFunctorReference predRef) {
        return writeqQualifiedPredRef(predRef, new Operators(1));
    }

    public static String writeqPredRef(IFunctorReference predRef) {
        return writeqPredRef(predRef, new Operators(1));
    }

    /**
     * Get region for whole element 'element', or null if it cannot be determined.
     */
    public static IRegion getElementFullRegion(PrologModelTextElement element, PrologLoadUnitModel model, IDocument document) {
        // The element's own region is only the starting point; SelectElementHandler widens it, and
        // the clause-and-heading region is what gets returned. Bad locations and core failures are
        // logged and lead to null rather than an exception.
        IRegion clauseRegion = element.getRegion();
        IRegion r;
        RegionInfo elementInfo = null;
        try {
            elementInfo = SelectElementHandler.getRegionInfo(document, model, clauseRegion);
        } catch (BadLocationException e) {
            PluginLog.logError(e);
        } catch (CoreException e) {
            PluginLog.logError(e);
        }
        if (elementInfo != null)
            r = elementInfo.getClauseAndHeadingRegionOrNull();
        else
            r = null;
        return r;
    }

    /**
     * Returns the clause of the predicate with the smallest non-negative offset among those from
     * this model's load unit, or null if there is none. Clauses from other units are ignored.
     */
    public static PrologModelTextElement getFirstClause(PrologModelPredicate predicate, PrologLoadUnitModel model) {
        IPrologLoadUnitHandle unit = model.getUnit();
        PrologModelClause earliestClause = null;
        for (PrologModelClause clause : predicate.getClauses()) {
            if (unit.equals(clause.getModel().getUnit())) {
                assert Utils.expect(clause.getModel() == model) ;
                if (clause.getOffset() >= 0 && (earliestClause == null || clause.getOffset() < earliestClause.getOffset()))
                    earliestClause = clause;
            }
        }
        return earliestClause;
    }

    /**
     * Maps an element to the first text element that represents it in this model. A predicate, or
     * a text element inside a clause, maps to the predicate's earliest clause here. A text element
     * inside a directive maps to that directive. Anything else gives null.
     */
    public static PrologModelTextElement getFirstTextElementElement(PrologModelElement element, PrologLoadUnitModel model) {
        PrologModelPredicate predicate = null;
        PrologModelTextElement firstElement = null;
        if (element instanceof PrologModelPredicate) {
            predicate = (PrologModelPredicate) element;
        } else if (element instanceof PrologModelTextElement) {
            PrologModelTextElement textElement = (PrologModelTextElement)element;
            PrologModelClause parentClause = textElement.getParentClause();
            if (parentClause != null) {
                predicate = parentClause.getPredicate();
            } else {
                PrologModelDirective parentDirective = textElement.getParentDirective();
                if (parentDirective != null)
                    firstElement = parentDirective;
            }
        }
        if (predicate != null) {
            // A text element has either a parent clause or, failing that, a parent directive, so
            // firstElement is still unset whenever a predicate was found.
            assert Utils.invariant(firstElement == null) ; // Can't have both
            firstElement = getFirstClause(predicate, model);
        }
        return firstElement;
    }

    /**
     * Appends edits that turn oldText, assumed to be the current text of region, into newText, and
     * returns the status it was given. An already fatal status makes it return at once without
     * edits. It trims the common prefix and suffix, then tries optimizeReplace on the differing
     * middle. If oldText is null or its length differs from the region, or the optimisation is
     * off, a single edit covers the whole region. Identical texts add no edit at all.
     */
    public static RefactoringStatus addReplaceEdit(IRegion region, String oldText, String newText,
                                                   List<TextEdit> edits,
                                                   RefactoringStatus status,
                                                   SubMonitor monitor
                                                   ) {
        // Reserves one unit of work, which is handed to optimizeReplace through newChild.
        SubMonitor sm = SubMonitor.convert(monitor, 1);
        if (status.hasFatalError())
            return status;
        int offset = region.getOffset();
        int length = region.getLength();
        int end = RegionUtils.exclusiveEnd(region);
        // A negative exclusive end means the region cannot be placed in the document, so a fatal
        // error is recorded and no edit is added.
        if (end < 0) {
            assert Utils.unexpected();
            status.addFatalError("Cannot determine region");
        }
        if (! status.hasFatalError()) {
            boolean done = false;
            assert Utils.expect(oldText != null ? oldText.length() == length : true) ;
            // If the text read from the document does not match the region length, the character
            // diff would be based on the wrong text, so the code falls through to one edit over
            // the whole region.
            if (oldText == null || oldText.length() != length) {
                // failed to read old text. Steamroll over...
            } else {
                // We know the lengths.
                int prefixLen, suffixLen;
                prefixLen = suffixLen = 0;
                int n = oldText.length();
                int m = newText.length();
                int maxLen = Math.min(n, m);
                // Counts matching leading characters, up to the shorter length.
                for (prefixLen = 0; prefixLen < maxLen; prefixLen++) {
                    char c1 = oldText.charAt(prefixLen);
                    char c2 = newText.charAt(prefixLen);
                    if (c1 != c2)
                        break;
                }
                // The suffix scan is limited to what the prefix left over, so prefix and suffix
                // never overlap. Example: old "foo(A, B)" and new "foo(A, Bar)" give prefix 8,
                // leaving max 1; the suffix ")" has length 1, so the middles are "" and "ar" at
                // offset+8, and the result is a single insert.
                maxLen -= prefixLen;
                for (suffixLen = 0; suffixLen < maxLen; suffixLen++) {
                    char c1 = oldText.charAt(oldText.length() - suffixLen - 1);
                    char c2 = newText.charAt(newText.length() - suffixLen - 1);
                    if (c1 != c2)
                        break;
                }
                assert Utils.expect(prefixLen + suffixLen <= newText.length()) ;
                // A prefix and suffix covering all of both texts means the texts are identical, so
                // done is set and no edit is emitted.
                if (newText.length() == oldText.length() && prefixLen + suffixLen == oldText.length()) {
                    assert Utils.invariant(newText.equals(oldText)) ;
                    done = true;
                } else {
                    String trimmedNewText = newText.substring(prefixLen, newText.length() - suffixLen);
                    String trimmedOldText = oldText.substring(prefixLen, oldText.length() - suffixLen);
                    // The trimmed middle starts prefixLen characters into the region, so its
                    // document offset moves by the same amount.
                    int trimmedOffset = offset + prefixLen;

                    List<TextEdit> subEdits = new ArrayList<TextEdit>();
                    // Edits are collected in a separate list and appended only on success, so a
                    // refused optimisation leaves edits unchanged before the whole-region
                    // fallback.
                    if (optimizeReplace(trimmedOffset, trimmedNewText, trimmedOldText, subEdits, sm.newChild(1))) {
                        edits.addAll(subEdits);
                        done = true;
                    }
                }
            }
            if (! done) {
                // Replacing an empty region with empty text would be a no-op, so no edit is added.
                if (length > 0 || newText.length() > 0) {
                    edits.add(createReplace(offset, length, 0, newText.length(), newText));
                }
            }
        }
        return status;
    }

    /**
     * Wraps addReplaceEdit for callers that want a single TextEdit: a fatal status becomes a
     * CoreException carrying its error message. One edit is returned as is, and several are
     * grouped under a MultiTextEdit. Identical texts produce no edits, and then an empty
     * MultiTextEdit is returned.
     */
    public static TextEdit createReplaceEdit(IRegion region, String oldText, String newText, IProgressMonitor monitor) throws CoreException {
        SubMonitor sm = SubMonitor.convert(monitor, 1);
        ArrayList<TextEdit> edits = new ArrayList<TextEdit>();
        // Starts from an OK status so that only problems found by addReplaceEdit can make it
        // fatal.
        RefactoringStatus status = addReplaceEdit(region, oldText, newText, edits, RefactoringStatus.create(Status.OK_STATUS), sm);
        if (status.hasFatalError())
            throw new CoreException(PluginLog.createStatus(IStatus.ERROR,
                                                           0,
                                                           status.getMessageMatchingSeverity(IStatus.ERROR),
                                                           null
                                                           )
                                    );
        assert Utils.expect(edits.size() > 0) ;
        if (edits.size() == 1)
            return edits.get(0);
        else {
            MultiTextEdit edit = new MultiTextEdit();
            edit.addChildren(edits.toArray(new TextEdit[edits.size()]));
            return edit;
        }
    }

    /**
     * Turns the differing middle of a replacement into fine-grained edits, or returns false
     * without touching edits when the P_NO_OPTIMIZE_TEXT_EDIT_REPLACE preference is set. When
     * either side is empty, it emits one insert, delete or replace. Otherwise it follows a
     * shortest edit script from old to new.
     */
    private static boolean optimizeReplace(int offset, String newText, String oldText,
                                           List<TextEdit> edits,
                                           SubMonitor sm
                                           ) {
        boolean optimized = ! Plugin.getDefault().getPreferenceStore().getBoolean("P_NO_OPTIMIZE_TEXT_EDIT_REPLACE");
        if (! optimized)
            return false;
        int n, m;
        String N = oldText;
        n = N.length();
        String M = newText;
        m = M.length();

        // Diffing is pointless when one side is empty; createReplace turns the pair into one plain
        // insert or delete.
        if (!(newText.length() > 0 && oldText.length() > 0)) {
            // Nothing to diff, replace the whole segment
            edits.add(createReplace(offset, n, 0, m, newText));
            return true;
        }
        EditScript ses = ShortestEditScript.compute(oldText, newText);
        // aOffset tracks the position in the unchanged document, because sibling TextEdits are all
        // expressed in the original document's coordinates.
        int aOffset = offset;
        for (Edit e: ses.getEdits()) {
            switch (e.getOp()) {
            case EQUAL:
                assert Utils.expect(e.getLength() > 0) ;
                // Kept text is skipped over in the old text without producing an edit.
                aOffset += e.getLength();
                break;
            case DELETE:
                assert Utils.expect(e.getLength() > 0) ;
                // Deleted text occupies the old document, so the position moves past it after the
                // delete is recorded.
                edits.add(new DeleteEdit(aOffset, e.getLength()));
                aOffset += e.getLength();
                break;
            case INSERT:
                assert Utils.expect(e.getLength() > 0) ;
                // The edit's offset indexes the new text here, because inserted characters exist
                // only there. Example: old "abc", new "axc", script EQUAL 1, DELETE 1, INSERT 1,
                // EQUAL 1 gives DeleteEdit(offset+1, 1) and then InsertEdit(offset+2, "x").
                String newSegment = newText.substring(e.getOffset(), e.getOffset() + e.getLength());
                edits.add(new InsertEdit(aOffset, newSegment));
                // No change to aOffset
                break;
            default:
                assert Utils.invariant(false) ;
                break;
            } // switch (e.getOp())
        }
        return true;
    }

    /**
     * Picks the cheapest TextEdit for replacing lengthN old characters at offset with lengthM
     * characters of text taken from index j. No new text gives a DeleteEdit, no old text gives an
     * InsertEdit, and otherwise a ReplaceEdit is built.
     */
    public static TextEdit createReplace(int offset, int lengthN, int j, int lengthM, String text) {
        if (lengthM == 0) // Empty M
            if (lengthN != 0)
                return new DeleteEdit(offset, lengthN);
            else {
                assert Utils.expect(lengthN > 0) ;
                return new DeleteEdit(offset, lengthN);
            }
        // j and lengthM pick the new segment out of a longer text; callers pass j = 0 when text is
        // exactly the replacement.
        String newSegment = text.substring(j, j + lengthM);
        if (lengthN == 0) // Empty N
            return new InsertEdit(offset, newSegment);
        else
            return new ReplaceEdit(offset, lengthN, newSegment);
    }

    /**
     * Builds a snapshot of what lies at the offset: the model term there, the enclosing text
     * element, that element's named variables and the predicate reference at the offset, resolved
     * through the model. Every part except the named-variable array may be null.
     */
    public static SelectionInfo selectionInfo(int offset, PrologLoadUnitModel model, IProgressMonitor monitor) throws CoreException {
        PrologModelTerm term = model.getModelTermAt(offset);
        IPrologElement element = model.getReferenceAt(offset, monitor);
        // A reference that comes with a region is unwrapped to the element it stands for, so that
        // the functor-reference check below sees the real element.
        if (element instanceof IPrologElementWithRegion)
            element = ((IPrologElementWithRegion) element).getElement();
        IQualifiedFunctorReference predRef;
        if (element instanceof IQualifiedFunctorReference) {
            IQualifiedFunctorReference elementPredRef = (IQualifiedFunctorReference) element;
            predRef = model.resolveReference(elementPredRef);
        } else {
            predRef = null;
        }
        Term[] namedVariables;
        PrologModelTextElement prologModelTextElement;
        if (term != null) {
            prologModelTextElement = term.getTextElement();
            assert Utils.expect(prologModelTextElement != null) ;
            // Variables come from the whole enclosing clause or directive term, not just the
            // subterm at the offset, so that a rename can see every occurrence; the term's own
            // term is used only if it has no text element.
            namedVariables = getNamedVariables(prologModelTextElement != null ? prologModelTextElement.getTerm().getTerm() : term.getTerm());
        } else {
            PrologModelElement element1 = model.getElementAt(offset);
            prologModelTextElement = element1 != null ? element1.getTextElement() : null;
            // Without a term at the offset there are no variables, but the element at the offset
            // may still supply a text element for commands that work on whole clauses.
            namedVariables = RenameRefactoringCommandHandler.NO_TERMS;
        }
        return new SelectionInfo(model,
                                 prologModelTextElement,
                                 term,
                                 namedVariables,
                                 predRef
                                 );
    }

    /**
     * Immutable result of a selection lookup. The named-variable array is never null (empty when
     * there are none), while the other fields may be null. The getter returns the stored array
     * itself, so callers should not change it.
     */
    public static final class SelectionInfo {
        private final PrologLoadUnitModel             iModel;
        private final PrologModelTextElement          iPrologModelTextElement;
        private final PrologModelTerm                 iPrologModelTerm;
        private final Term[]                          iNamedVariables;
        private final IQualifiedFunctorReference      iIQualifiedFunctorReference;

        private SelectionInfo(PrologLoadUnitModel             model,
                              PrologModelTextElement          prologModelTextElement,
                              PrologModelTerm                 prologModelTerm,
                              Term[]                          namedVariables,
                              IQualifiedFunctorReference      iQualifiedFunctorReference
                              ) {
            iModel                      = model;
            iPrologModelTextElement     = prologModelTextElement;
            iPrologModelTerm            = prologModelTerm;
            assert Utils.invariant(namedVariables != null) ;
            iNamedVariables             = namedVariables;
            iIQualifiedFunctorReference = iQualifiedFunctorReference;
        }
        public  PrologLoadUnitModel             getModel()                      { return iModel; }
        public  PrologModelTextElement          getPrologModelTextElement()     { return iPrologModelTextElement; }
        public  PrologModelTerm                 getPrologModelTerm()            { return iPrologModelTerm; }
        public  Term[]                          getNamedVariables()             { return iNamedVariables; }
        public  IQualifiedFunctorReference      getIQualifiedFunctorReference() { return iIQualifiedFunctorReference; }
    }

    /**
     * Swaps two subterms of a clause or directive and returns the replacement region and text, or
     * null when any input is missing or the swap fails. Failures are recorded in status. It turns
     * both terms into selector paths from the text element's root term and delegates to the
     * path-based overload.
     */
    public static Pair<IRegion, String> transposeTerms(ITerm termA, ITerm termB, IDocument document,
                                                       PrologLoadUnitModel model,
                                                       PrologModelTextElement textElement,
                                                       RefactoringStatus status
                                                       ) throws BadLocationException, CoreException {
        assert Utils.invariant(model != null) ;
        if (! (textElement != null && termA != null && termB != null && model != null))
            return null;
        Term modelTerm = textElement.getTerm().getTerm();

        // Paths are used instead of the terms themselves, because the next step parses the source
        // again and must find the matching subterms in that new parse.
        TermSelector pathToA = TermUtils.pathTo(modelTerm, termA);
        TermSelector pathToB = TermUtils.pathTo(modelTerm, termB);

        assert Utils.invariant(pathToA != null) ;
        assert Utils.invariant(pathToB != null) ;

        Pair<IRegion, String> result =  transposeTerms(pathToA, pathToB, document, model, textElement, status);
        return result;
    }

    /**
     * Checks that the document text still matches the model, swaps the terms at the two paths and
     * returns the text to write back. It reads the element's clause-and-heading region, parses it
     * with the syntax in effect at that offset and requires it to equal the model's term. It then
     * writes the swapped term with the original layout, parses that output again and requires it
     * to equal the swapped term. On success it returns the replacement region, the new text, the
     * before/after information and the new parse. Every failure adds a fatal error to status and
     * returns null.
     */
    public static FourTuple<IRegion, String, PortrayedTermInfo, PrologTextItem> transposeTerms(TermSelector pathToA,
                                                                                               TermSelector pathToB,
                                                                                               IDocument document, PrologLoadUnitModel model,
                                                                                               PrologModelTextElement textElement,
                                                                                               RefactoringStatus status
                                                                                               ) throws BadLocationException, CoreException {
        Term modelTerm = textElement.getTerm().getTerm();

        assert Utils.invariant(pathToA != null) ;
        assert Utils.invariant(pathToB != null) ;
        assert Utils.invariant(model != null) ;

        RegionInfo regionInfo = SelectElementHandler.getRegionInfo(document, model, textElement.getRegion(),
                textElement.getRegion().getOffset());
        IRegion parseRegion = regionInfo != null ? regionInfo.getClauseAndHeadingRegionOrNull() : null;
        if (parseRegion != null) {
            String source = document.get(parseRegion.getOffset(), parseRegion.getLength());
            // The line delimiter is taken from the model and document, so the written text keeps
            // the file's own line endings.
            String lineDelimiter = PrologCore.getDefaultLineDelimiter(model, document, source);
            // The syntax combines the operator settings at the region start, an indenter over this
            // document and the chosen delimiter; the same syntax object is used for reading,
            // writing and parsing again, so all three agree.
            PortraySyntax syntax = new PortraySyntax(model.getSyntaxAt(parseRegion.getOffset()), new PrologIndenter(document, model), lineDelimiter);
            Term sourceTerm = PrologCore.readFromString(source,
                    syntax
                    );
            // A mismatch means either the text cannot be read properly or the model is out of date
            // with the editor; in both cases, acting on the model's term would produce the wrong
            // edit.
            if (! TermUtils.equivalent(sourceTerm, modelTerm))
                if (sourceTerm == null || sourceTerm.isRecovered() || textElement.isRecovered()) {
                    status.addFatalError("The program text has syntax errors.");
                    PluginLog.logError(status.getMessageMatchingSeverity(IStatus.ERROR)
                                       + ": "
                                       + "\n<<<\n"
                                       + source
                                       + "\n>>>\n"
                                       + new Writer(syntax).writeq(textElement.getTerm().getTerm())
                                       );
                } else {
                    if (sourceTerm != null) {
                        assert Utils.tellme();
                        status.addFatalError("The program text changed while preparing the refactoring");
                        PluginLog.logError(status.getMessageMatchingSeverity(IStatus.ERROR)
                                           + ": "
                                           + "\n<<<\n"
                                           + source
                                           + "\n>>>\n"
                                           + new Writer(syntax).writeq(modelTerm)
                                           );
                    }
                }
            else {
                // Swaps inside a fresh parse of the source rather than the model term, because
                // only that parse carries the layout and comments needed to write the result
                // faithfully.
                PortrayedTermInfo portrayedTermInfo = transposeTerms(pathToA, pathToB, modelTerm, source, syntax);
                Term reParsedTerm = null;
                if (portrayedTermInfo != null) {
                    ITerm termAfter = portrayedTermInfo.getTermAfter();
                    String newText;

                    // Writing with the portray information puts the original whitespace and
                    // comments back around the swapped terms instead of printing a plain layout.
                    newText = new se.melnenex.sicstus.scanner.Writer(syntax, portrayedTermInfo.getPortrayInfos()).writeq(termAfter, true);
                    // Parsing the output again guards against writer output that would not read
                    // back, for example operator or layout combinations that break the syntax.
                    PrologTextItem reParsedItem = RewriteTermUtils.parse(newText, syntax);
                    if (reParsedItem == null) {
                        assert Utils.unexpected() ;
                        status.addFatalError("Result of refactoring would have syntax error");
                    } else {
                        reParsedTerm = reParsedItem.getTerm(false);
                        if (reParsedTerm == null) {
                            assert Utils.unexpected();
                            IError syntaxError = reParsedItem.getSyntaxError();
                            assert Utils.unexpected();
                            assert Utils.ignore(syntaxError);
                            status.addFatalError("Result of refactoring would have syntax error (" + syntaxError + ")");
                        } else if (! TermUtils.equivalent(termAfter, reParsedTerm)) {
                            assert Utils.unexpected();
                            status.addFatalError("Result of refactoring was incorrect");
                        }
                    }
                    if (status.hasFatalError()) {
                        PluginLog.logError(status.getMessageMatchingSeverity(IStatus.ERROR)
                                           + ": "
                                           + newText
                                           );
                    } else {
                        if (! status.hasFatalError()) {
                            ITerm termBefore = portrayedTermInfo.getTermBefore();
                            if (termBefore instanceof ITextLocated) {
                                // termBefore came from parsing the extracted source string, so its
                                // offsets are relative to the start of parseRegion.
                                IRegion termBeforeSourceRegion = Utils.expectNonNull(((ITextLocated)termBefore).getRegion());
                                if (termBeforeSourceRegion != null) {
                                    assert Utils.invariant(termBeforeSourceRegion != null) ;
                                    // Because of those relative offsets, the term's exclusive end
                                    // serves directly as a length from parseRegion's start. Text
                                    // after the term, such as a trailing comment, is left
                                    // unchanged. For a region starting at 500 with the term ending
                                    // at 37 in the source, the replacement covers 500..537.
                                    IRegion replaceRegion = new Region(parseRegion.getOffset(), RegionUtils.exclusiveEnd(termBeforeSourceRegion));
                                    assert Utils.invariant(RegionUtils.isValid(replaceRegion)) ;
                                    return FourTuple.create(replaceRegion, newText, portrayedTermInfo, reParsedItem);
                                } else {
                                    status.addFatalError("Internal error");
                                    PluginLog.logError(status.getMessageMatchingSeverity(IStatus.ERROR)
                                                       + ": "
                                                       + newText
                                                       );
                                }
                            } else {
                                status.addFatalError("Internal error");
                                PluginLog.logError(status.getMessageMatchingSeverity(IStatus.ERROR)
                                                   + ": "
                                                   + newText
                                                   );
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Parses the source with layout information, checks it against the model term and swaps the
     * subterms at the two paths, returning the before term, the after term and the updated portray
     * information. Returns null if parsing fails, the terms differ or no portray information can
     * be built.
     */
    public static PortrayedTermInfo transposeTerms(TermSelector pathToA,
                                                   TermSelector pathToB,
                                                   ITerm modelTerm,
                                                   String source,
                                                   PortraySyntax syntax
                                                   ) {
        PrologTextItem readItem = RewriteTermUtils.parse(source, syntax);
        assert Utils.expect(readItem != null) ;
        Term sourceTerm;
        if (readItem != null
                && (sourceTerm = readItem.getTerm(false)) != null
                && TermUtils.equivalent(sourceTerm, modelTerm) // This may return true even though the SOURCE TEXT has changed whitespace/comments
                ) {
            // The portray information is keyed by the terms of this parse, so the subterms to swap
            // must be selected from sourceTerm and not from the model term.
            PortrayInfos portrayInfos = PortrayedTermUtils.getPortrayInfos(readItem);
            if (portrayInfos != null) {
                // TermUtils.select finds the two subterms of the fresh parse that match the paths
                // built from the model term; this works only because the two terms were found
                // equivalent above.
                ITerm newTerm = transposeTerms(TermUtils.select(sourceTerm, pathToA),
                                               TermUtils.select(sourceTerm, pathToB),
                                               sourceTerm,
                                               portrayInfos,
                                               syntax
                                               );
                assert Utils.ignore(System.err.printf("(((((\nBEFORE:\n%s\nAFTER:\n%s\n)))))", source, new Writer(syntax, portrayInfos).writeq(newTerm)));
                return new PortrayedTermInfo(sourceTerm, newTerm, portrayInfos);
            } else
                assert Utils.unexpected() ;
        }
        assert Utils.unexpected() ;
        return null;
    }

    /**
     * Replace foo(A, X, B, Y, Z) by foo(A, Y, B, X, Z)
     * PortrayInfos in replacements are also transposed.
     */
    public static ITerm transposeTerms(ITerm a, ITerm b, ITerm term, PortrayInfos portrayInfos, PortraySyntax syntax) {
        // Works in three steps, and each step needs the one before it. The substitution fills
        // replacements (original to new) and rebuiltTerms (original to rebuilt clone). Layout that
        // other entries share with a or b is then cleared, and portray information flows from the
        // originals to the rebuilt terms. Finally the information of a and b is exchanged.
        // portrayInfos is changed in place, and the newly built term is returned.
        Map<ITerm, ITerm> replacements = new HashMap<ITerm, ITerm>();
        Map<ITerm, ITerm> rebuiltTerms = new HashMap<ITerm, ITerm>();
        Map<ITerm, ITerm> substitutions = new HashMap<ITerm, ITerm>();
        // Mapping in both directions lets one substitution pass exchange the two subterms wherever
        // they occur.
        substitutions.put(a, b);
        substitutions.put(b, a);
        ITerm newTerm = TermUtils.substitute(term, substitutions, replacements, rebuiltTerms);

        assert Utils.ignore(System.err.printf("(((((\nBEFORE1:\n%s\nAFTER1:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(term), new se.melnenex.sicstus.scanner.Writer(syntax, portrayInfos).writeq(newTerm)));

        final boolean meh = true;
        if (meh) {
            // The layouts are read before anything in the table changes, so the clearing loops
            // below compare against the original layouts of a and b.
            PortrayInfo aInfo = portrayInfos.getPortrayInfo(a);
            PortrayInfo bInfo = portrayInfos.getPortrayInfo(b);

            LayoutWrapper[] preLayoutA;
            LayoutWrapper[] postLayoutA;
            if (aInfo != null) {
                preLayoutA    = aInfo.getPreLayout();
                postLayoutA   = aInfo.getPostLayout();
            } else {
                // A term without portray information is treated as having no layout, so the
                // clearing loops for it do nothing.
                preLayoutA    = LayoutWrapper.EMPTY_ARRAY;
                postLayoutA   = LayoutWrapper.EMPTY_ARRAY;
            }
            LayoutWrapper[] preLayoutB;
            LayoutWrapper[] postLayoutB;
            if (bInfo != null) {
                preLayoutB    = bInfo.getPreLayout();
                postLayoutB   = bInfo.getPostLayout();
            } else {
                preLayoutB    = LayoutWrapper.EMPTY_ARRAY;
                postLayoutB   = LayoutWrapper.EMPTY_ARRAY;
            }
            // Consider one at a time. pre-a, pre-b, post-a, post-b.

            // Other terms sharing a's pre-layout lose it.
            if (preLayoutA.length > 0) {
                // Arrays.equals compares layout arrays element by element. A matching entry is
                // replaced in place through setValue with its withPreLayout() result, which keeps
                // the layout attached only to a so that it moves with a.
                for (Map.Entry<Object, PortrayInfo> e : portrayInfos.getPortrayInfo().entrySet()) {
                    if (e.getKey() != a && Arrays.equals(preLayoutA, e.getValue().getPreLayout())) {
                        e.setValue(e.getValue().withPreLayout());
                        assert Utils.noop();
                    }
                }
            }
            // And correspondingly for preLayoutB.
            if (preLayoutB.length > 0) {
                for (Map.Entry<Object, PortrayInfo> e : portrayInfos.getPortrayInfo().entrySet()) {
                    if (e.getKey() != b && Arrays.equals(preLayoutB, e.getValue().getPreLayout())) {
                        e.setValue(e.getValue().withPreLayout());
                        assert Utils.noop();
                    }
                }
            }
            // Other terms sharing a's post-layout lose it.
            if (postLayoutA.length > 0) {
                for (Map.Entry<Object, PortrayInfo> e : portrayInfos.getPortrayInfo().entrySet()) {
                    if (e.getKey() != a && Arrays.equals(postLayoutA, e.getValue().getPostLayout())) {
                        e.setValue(e.getValue().withPostLayout());
                        assert Utils.noop();
                    }
                }
            }
            // And correspondingly for postLayoutB.
            if (postLayoutB.length > 0) {
                for (Map.Entry<Object, PortrayInfo> e : portrayInfos.getPortrayInfo().entrySet()) {
                    // This is the last of the four sweeps. Together they leave each of the four
                    // layouts attached only to the term it belongs to before the information is
                    // moved.
                    if (e.getKey() != b && Arrays.equals(postLayoutB, e.getValue().getPostLayout())) {
                        e.setValue(e.getValue().withPostLayout());
                        assert Utils.noop();
                    }
                }
            }
            assert Utils.noop();
            // The root gets its original's information while brackets are ignored. Then every
            // clone made during substitution inherits the information of the original it replaced,
            // so unchanged parts of the clause keep their layout.
            portrayInfos.propagatePortrayInfo(term, replacements.get(term), EnumSet.of(PortrayInfos.PortrayOptions.IGNORE_BRACKETS));
            assert Utils.ignore(System.err.printf("(((((\nAFTER propagatePortrayInfo():\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
            for (Map.Entry<ITerm, ITerm> e : rebuiltTerms.entrySet()) {
                // e.getKey is the original, e.getVal the new clone
                portrayInfos.propagatePortrayInfo(e.getKey(), e.getValue(), PortrayInfos.PortrayOptions.DEFAULT_OPTIONS);
                assert Utils.ignore(System.err.printf("(((((\nAFTERX:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                assert Utils.noop();
            }
            assert Utils.ignore(System.err.printf("(((((\nAfter propagatePortrayInfo:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
            // Swap the portray infos of a and b
            PortrayInfo aInfo1 = portrayInfos.getPortrayInfo(a);
            PortrayInfo bInfo1 = portrayInfos.getPortrayInfo(b);
            PortrayInfo aInfoNew = bInfo1;
            PortrayInfo bInfoNew = aInfo1;
            // A null partner leaves the other key's entry as it is instead of removing it.
            if (aInfoNew != null)
                portrayInfos.getPortrayInfo().put(a, aInfoNew);
            else
                assert Utils.happens() ;
            assert Utils.ignore(System.err.printf("(((((\nAfter put(a, aInfoNew):\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
            if (bInfoNew != null)
                portrayInfos.getPortrayInfo().put(b, bInfoNew);
            else
                assert Utils.happens() ;
            assert Utils.ignore(System.err.printf("(((((\nAfter put(b, bInfoNew):\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
            assert Utils.invariant(newTerm != null);
            return newTerm;
        }
        boolean foo = true;
        boolean borka = true;
        boolean oldcode = true;
        boolean none = true;
        if (none) {
            assert Utils.noop();
        } else if (oldcode) {
            newTerm = TermUtils.substitute(term, substitutions, replacements, rebuiltTerms);
            PortrayInfo aInfo = portrayInfos.getPortrayInfo(a);
            PortrayInfo bInfo = portrayInfos.getPortrayInfo(b);
            PortrayInfo aInfoNew = bInfo;
            PortrayInfo bInfoNew = aInfo;
            if (aInfoNew != null)
                portrayInfos.getPortrayInfo().put(a, aInfoNew);
            else
                assert Utils.happens() ;
            if (bInfoNew != null)
                portrayInfos.getPortrayInfo().put(b, bInfoNew);
            else
                assert Utils.happens() ;
        } else if (borka) {
            PortrayInfo aInfo = portrayInfos.getPortrayInfo(a);
            PortrayInfo bInfo = portrayInfos.getPortrayInfo(b);
            LayoutWrapper[] oldPreLayoutA = aInfo.getPreLayout();
            LayoutWrapper[] oldPreLayoutB = bInfo.getPreLayout();
            LayoutWrapper[] oldTermEOLLayoutA = aInfo.getTermEOLLayout();
            LayoutWrapper[] oldTermEOLLayoutB = bInfo.getTermEOLLayout();
            LayoutWrapper[] dummyPreLayoutA = {new LayoutWrapper("/*DUMMY PRE-LAYOUT A*/")};
            LayoutWrapper[] dummyPreLayoutB = {new LayoutWrapper("/*DUMMY PRE-LAYOUT B*/")};
            LayoutWrapper[] dummyEOLLayoutA = {new LayoutWrapper("/*DUMMY EOL-LAYOUT A*/")};
            LayoutWrapper[] dummyEOLLayoutB = {new LayoutWrapper("/*DUMMY EOL-LAYOUT B*/")};
            LayoutWrapper[] dummyPostLayout = {new LayoutWrapper("/*DUMMY POST-LAYOUT*/")};
            assert Utils.noop();
            if (oldPreLayoutA.length > 0) {
                portrayInfos.replaceLayout(oldPreLayoutA, dummyPreLayoutA);
                assert Utils.ignore(System.err.printf("(((((\na-pre->dummy:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
            }
            if (oldPreLayoutB.length > 0) {
                portrayInfos.replacePreLayout(b, dummyPreLayoutB);
                assert Utils.ignore(System.err.printf("(((((\nb-pre->dummy:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
            }
            portrayInfos.replacePreLayout(b, oldPreLayoutA);
            assert Utils.ignore(System.err.printf("(((((\nb-pre->oldPre(a):\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
            portrayInfos.replacePreLayout(a, oldPreLayoutB);
            assert Utils.ignore(System.err.printf("(((((\na-pre->oldPre(b):\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
            PortrayInfo aInfoNew = bInfo;
            PortrayInfo bInfoNew = aInfo;
            if (aInfoNew != null)
                portrayInfos.getPortrayInfo().put(a, aInfoNew);
            else
                assert Utils.happens() ;
            assert Utils.ignore(System.err.printf("(((((\nAFTERa:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
            if (bInfoNew != null)
                portrayInfos.getPortrayInfo().put(b, bInfoNew);
            else
                assert Utils.happens() ;
            assert Utils.ignore(System.err.printf("(((((\nAFTERb:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
            assert Utils.noop();
        } else if (foo) {
            PortrayInfo aInfo = portrayInfos.getPortrayInfo(a);
            PortrayInfo bInfo = portrayInfos.getPortrayInfo(b);
            LayoutWrapper[] oldPreLayoutA = aInfo.getPreLayout();
            LayoutWrapper[] oldPreLayoutB = bInfo.getPreLayout();
            LayoutWrapper[] oldTermEOLLayoutA = aInfo.getTermEOLLayout();
            LayoutWrapper[] oldTermEOLLayoutB = bInfo.getTermEOLLayout();
            PortrayInfo aInfoNew = bInfo;
            PortrayInfo bInfoNew = aInfo;
            HashSet<LayoutWrapper> aPreLayouts = new HashSet<LayoutWrapper>(Arrays.asList(oldPreLayoutA));
            HashSet<LayoutWrapper> bPreLayouts = new HashSet<LayoutWrapper>(Arrays.asList(oldPreLayoutB));
            ArrayList<Map.Entry<Object, PortrayInfo>> aPreLayoutMatches = new ArrayList<Map.Entry<Object, PortrayInfo>>();
            ArrayList<Map.Entry<Object, PortrayInfo>> bPreLayoutMatches = new ArrayList<Map.Entry<Object, PortrayInfo>>();
            for (Map.Entry<Object, PortrayInfo> e : portrayInfos.getPortrayInfo().entrySet()) {
                LayoutWrapper[] termEOLLayout = e.getValue().getTermEOLLayout();
                if (termEOLLayout.length > 0) {
                    for (int i = 0; i < termEOLLayout.length; i++) {
                        LayoutWrapper eolLayout = termEOLLayout[i];
                        boolean preLayoutMatched = false;
                        if (aPreLayouts.contains(eolLayout)) {
                            assert Utils.expect(i == 0);
                            assert Utils.noop();
                            aPreLayoutMatches.add(e);
                            preLayoutMatched = true;
                        }
                        if (bPreLayouts.contains(eolLayout)) {
                            assert Utils.expect(i == 0);
                            assert Utils.noop();
                            bPreLayoutMatches.add(e);
                            preLayoutMatched = true;
                        }
                        if (preLayoutMatched)
                            break;
                    }
                }
            }
            assert Utils.expect(aPreLayoutMatches.size() <= 1);
            assert Utils.expect(bPreLayoutMatches.size() <= 1);
            LayoutWrapper[] preBOLLayoutA = LayoutWrapper.EMPTY_ARRAY;
            LayoutWrapper[] bolLayoutA = oldPreLayoutA;
            LayoutWrapper[] preBOLLayoutB = LayoutWrapper.EMPTY_ARRAY;
            LayoutWrapper[] bolLayoutB = oldPreLayoutB;
            if (aPreLayoutMatches.size() > 0) {
                ArrayList<LayoutWrapper> preBOLLayoutAList = new ArrayList<LayoutWrapper>();
                LayoutWrapper[] matchingTermEOLLayoutA = null;
                for (Map.Entry<Object, PortrayInfo> e : aPreLayoutMatches) {
                    matchingTermEOLLayoutA = e.getValue().getTermEOLLayout();
                    for (int i = 0; i < Math.min(oldPreLayoutA.length, matchingTermEOLLayoutA.length); i++) {
                        if (matchingTermEOLLayoutA[i] == oldPreLayoutA[i])
                            preBOLLayoutAList.add(oldPreLayoutA[i]);
                        else
                            assert Utils.unexpected();
                    }
                    if (preBOLLayoutAList.size() > 0)
                        break;
                    assert Utils.unexpected();
                }
                preBOLLayoutA = preBOLLayoutAList.toArray(LayoutWrapper.EMPTY_ARRAY);
                bolLayoutA = Arrays.copyOfRange(oldPreLayoutA, preBOLLayoutA.length, oldPreLayoutA.length);
                assert Utils.noop();
            }
            if (bPreLayoutMatches.size() > 0) {
                ArrayList<LayoutWrapper> preBOLLayoutBList = new ArrayList<LayoutWrapper>();
                LayoutWrapper[] matchingTermEOLLayoutB = null;
                for (Map.Entry<Object, PortrayInfo> e : bPreLayoutMatches) {
                    matchingTermEOLLayoutB = e.getValue().getTermEOLLayout();
                    for (int i = 0; i < Math.min(oldPreLayoutB.length, matchingTermEOLLayoutB.length); i++) {
                        if (matchingTermEOLLayoutB[i] == oldPreLayoutB[i])
                            preBOLLayoutBList.add(oldPreLayoutB[i]);
                        else
                            assert Utils.unexpected();
                    }
                    if (preBOLLayoutBList.size() > 0)
                        break;
                    assert Utils.unexpected();
                }
                preBOLLayoutB = preBOLLayoutBList.toArray(LayoutWrapper.EMPTY_ARRAY);
                bolLayoutB = Arrays.copyOfRange(oldPreLayoutB, preBOLLayoutB.length, oldPreLayoutB.length);
                assert Utils.ignore(matchingTermEOLLayoutB);
            }
            assert Utils.noop();
            LayoutWrapper[] newPreLayoutA = new LayoutWrapper[preBOLLayoutA.length + bolLayoutB.length];
            System.arraycopy(preBOLLayoutA, 0, newPreLayoutA, 0, preBOLLayoutA.length);
            System.arraycopy(bolLayoutB, 0, newPreLayoutA, preBOLLayoutA.length, bolLayoutB.length);
            LayoutWrapper[] newPreLayoutB = new LayoutWrapper[preBOLLayoutB.length + bolLayoutA.length];
            System.arraycopy(preBOLLayoutB, 0, newPreLayoutB, 0, preBOLLayoutB.length);
            System.arraycopy(bolLayoutA, 0, newPreLayoutB, preBOLLayoutB.length, bolLayoutA.length);
            assert Utils.noop();
            LayoutWrapper[] dummyPreLayoutA = {new LayoutWrapper("/*DUMMY PRE-LAYOUT A*/")};
            LayoutWrapper[] dummyPreLayoutB = {new LayoutWrapper("/*DUMMY PRE-LAYOUT B*/")};
            LayoutWrapper[] dummyEOLLayoutA = {new LayoutWrapper("/*DUMMY EOL-LAYOUT A*/")};
            LayoutWrapper[] dummyEOLLayoutB = {new LayoutWrapper("/*DUMMY EOL-LAYOUT B*/")};
            LayoutWrapper[] dummyPostLayout = {new LayoutWrapper("/*DUMMY POST-LAYOUT*/")};
            boolean blaj = true;
            if (blaj) {
                if (oldPreLayoutA.length > 0) {
                    portrayInfos.replaceLayout(oldPreLayoutA, dummyPreLayoutA);
                    assert Utils.ignore(System.err.printf("(((((\na-pre->dummy:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                }
                if (oldPreLayoutB.length > 0) {
                    portrayInfos.replacePreLayout(b, dummyPreLayoutB);
                    assert Utils.ignore(System.err.printf("(((((\nb-pre->dummy:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                }
                boolean fnurk = true;
                if (fnurk) {
                    if (preBOLLayoutA.length > 0) {
                        portrayInfos.replaceLayout(preBOLLayoutA, dummyEOLLayoutA);
                        assert Utils.ignore(System.err.printf("(((((\na-eol->dummy:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                    }
                    if (preBOLLayoutB.length > 0) {
                        portrayInfos.replaceLayout(preBOLLayoutB, dummyEOLLayoutB);
                        assert Utils.ignore(System.err.printf("(((((\nb-eol->dummy:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                    }
                } else {
                    if (oldTermEOLLayoutA.length > 0) {
                        portrayInfos.replaceTermEOLLayout(oldTermEOLLayoutA, dummyEOLLayoutA);
                        assert Utils.ignore(System.err.printf("(((((\na-eol->dummy:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                    }
                    if (oldTermEOLLayoutB.length > 0) {
                        portrayInfos.replaceTermEOLLayout(oldTermEOLLayoutB, dummyEOLLayoutB);
                        assert Utils.ignore(System.err.printf("(((((\nb-eol->dummy:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                    }
                }
                portrayInfos.replacePreLayout(b, newPreLayoutB);
                assert Utils.ignore(System.err.printf("(((((\nb-pre->oldPre(a):\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                portrayInfos.replacePreLayout(a, newPreLayoutA);
                assert Utils.ignore(System.err.printf("(((((\na-pre->oldPre(b):\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                LayoutWrapper[] newEOLLayoutA = oldTermEOLLayoutB;
                LayoutWrapper[] newEOLLayoutB = oldTermEOLLayoutA;
                portrayInfos.replaceTermEOLLayout(b, newEOLLayoutB);
                assert Utils.ignore(System.err.printf("(((((\nb-pre->oldEOL(a):\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                portrayInfos.replaceTermEOLLayout(a, newEOLLayoutA);
                assert Utils.ignore(System.err.printf("(((((\na-pre->oldEOL(b):\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                assert Utils.noop();
            } else {
                portrayInfos.replacePreLayout(a, dummyPreLayoutA);
                assert Utils.ignore(System.err.printf("(((((\na-pre->dummy:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                portrayInfos.replacePreLayout(b, dummyPreLayoutB);
                assert Utils.ignore(System.err.printf("(((((\nb-pre->dummy:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                portrayInfos.replaceTermEOLLayout(a, dummyEOLLayoutA);
                assert Utils.ignore(System.err.printf("(((((\na-eol->dummy:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                portrayInfos.replaceTermEOLLayout(b, dummyEOLLayoutB);
                assert Utils.ignore(System.err.printf("(((((\nb-eol->dummy:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                portrayInfos.replacePreLayout(b, newPreLayoutB);
                assert Utils.ignore(System.err.printf("(((((\nb-pre->oldPre(a):\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                portrayInfos.replacePreLayout(a, newPreLayoutA);
                assert Utils.ignore(System.err.printf("(((((\na-pre->oldPre(b):\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                LayoutWrapper[] newEOLLayoutA = bInfo.getTermEOLLayout();
                LayoutWrapper[] newEOLLayoutB = aInfo.getTermEOLLayout();
                portrayInfos.replaceTermEOLLayout(b, newEOLLayoutB);
                assert Utils.ignore(System.err.printf("(((((\nb-pre->oldEOL(a):\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                portrayInfos.replaceTermEOLLayout(a, newEOLLayoutA);
                assert Utils.ignore(System.err.printf("(((((\na-pre->oldEOL(b):\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
            }
            assert Utils.noop();
        } else {
            PortrayInfo aInfo = portrayInfos.getPortrayInfo(a);
            PortrayInfo bInfo = portrayInfos.getPortrayInfo(b);
            PortrayInfo aInfoNew = bInfo;
            PortrayInfo bInfoNew = aInfo;
            boolean bork = true;
            if (bork) {
                portrayInfos.replacePreLayout(a, aInfoNew.getPreLayout());
                assert Utils.ignore(System.err.printf("(((((\nAFTERpreA:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                portrayInfos.replacePostLayout(a, aInfoNew.getPostLayout());
                assert Utils.ignore(System.err.printf("(((((\nAFTERpostA:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                portrayInfos.replacePreLayout(b, bInfoNew.getPreLayout());
                assert Utils.ignore(System.err.printf("(((((\nAFTERpreB:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                portrayInfos.replacePostLayout(b, bInfoNew.getPostLayout());
                assert Utils.ignore(System.err.printf("(((((\nAFTERpostB:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
            }
            assert Utils.ignore(System.err.printf("(((((\nBEFOREa:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
            if (aInfoNew != null)
                portrayInfos.getPortrayInfo().put(a, aInfoNew);
            else
                assert Utils.happens() ;
            assert Utils.ignore(System.err.printf("(((((\nAFTERa:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
            if (bInfoNew != null)
                portrayInfos.getPortrayInfo().put(b, bInfoNew);
            else
                assert Utils.happens() ;
            assert Utils.ignore(System.err.printf("(((((\nAFTERb:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
            boolean bar = true;
            if (bar) {
                portrayInfos.replacePreLayout(a, aInfoNew.getPreLayout());
                assert Utils.ignore(System.err.printf("(((((\nAFTERpreA:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                portrayInfos.replacePostLayout(a, aInfoNew.getPostLayout());
                assert Utils.ignore(System.err.printf("(((((\nAFTERpostA:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                portrayInfos.replacePreLayout(b, bInfoNew.getPreLayout());
                assert Utils.ignore(System.err.printf("(((((\nAFTERpreB:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
                portrayInfos.replacePostLayout(b, bInfoNew.getPostLayout());
                assert Utils.ignore(System.err.printf("(((((\nAFTERpostB:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(newTerm)));
            }
        }
        portrayInfos.propagatePortrayInfo(term, replacements.get(term), EnumSet.of(PortrayInfos.PortrayOptions.IGNORE_BRACKETS));
        assert Utils.ignore(System.err.printf("(((((\nBEFORE3:\n%s\nAFTER3:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(term), new Writer(syntax, portrayInfos).writeq(newTerm)));
        for (Map.Entry<ITerm, ITerm> e : rebuiltTerms.entrySet()) {
            // e.getKey is the original, e.getVal the new clone
            portrayInfos.propagatePortrayInfo(e.getKey(), e.getValue(), PortrayInfos.PortrayOptions.DEFAULT_OPTIONS);
            assert Utils.ignore(System.err.printf("(((((\nBEFOREX:\n%s\nAFTERX:\n%s\n)))))", new Writer(syntax, portrayInfos).writeq(term), new Writer(syntax, portrayInfos).writeq(newTerm)));
            assert Utils.noop();
        }
        assert Utils.invariant(newTerm != null);
        return newTerm;
    }

    /**
     * Replace foo(A, X, B, Y, Z) by foo(A, Y, B, X, Z) In addition, move
     * PortrayInfo for each moved term.
     */
    public static ITerm substitute(ITerm term, PortrayInfos portrayInfos, Map<ITerm, ITerm> substitutions, Map<ITerm, ITerm> replacements, Map<ITerm, ITerm> rebuiltTerms) {
        // Substitutes terms and moves portray information along with each replaced term. For every
        // pair in replacements, the old term receives the new term's information and the new term
        // receives the old term's. Then information flows from the root and from each original to
        // its rebuilt clone.
        ITerm newTerm = TermUtils.substitute(term, substitutions, replacements, rebuiltTerms);
        // Writes are collected first and applied after all reads. With both a→b and b→a in
        // replacements, writing during the loop would let the second pair read information the
        // first had already overwritten and copy it back.
        List<Pair<ITerm, PortrayInfo>> newInfos = new ArrayList<Pair<ITerm, PortrayInfo>>();
        for (Map.Entry<ITerm, ITerm> e : replacements.entrySet()) {
            ITerm a = e.getKey();
            ITerm b = e.getValue();
            PortrayInfo aInfo = portrayInfos.getPortrayInfo(a);
            PortrayInfo bInfo = portrayInfos.getPortrayInfo(b);

            PortrayInfo aInfoNew = bInfo;
            PortrayInfo bInfoNew = aInfo;
            if (aInfoNew != null)
                newInfos.add(Pair.<ITerm, PortrayInfo>create(a, aInfoNew));
            else
                assert Utils.happens() ;
            if (bInfoNew != null)
                newInfos.add(Pair.<ITerm, PortrayInfo>create(b, bInfoNew));
            else
                assert Utils.happens() ;
        }
        for (Pair<ITerm, PortrayInfo> info : newInfos) {
            // Remember, we are transposing terms (in BOTH directions)!
            portrayInfos.getPortrayInfo().put(info.getA(), info.getB());
        }
        // Propagation runs after the swap, so the rebuilt parents inherit layout that already
        // matches the swapped children.
        portrayInfos.propagatePortrayInfo(term, replacements.get(term), EnumSet.of(PortrayInfos.PortrayOptions.IGNORE_BRACKETS));
        for (Map.Entry<ITerm, ITerm> e : rebuiltTerms.entrySet())
            // e.getKey is the original, e.getVal the clone
            portrayInfos.propagatePortrayInfo(e.getKey(), e.getValue(), PortrayInfos.PortrayOptions.DEFAULT_OPTIONS);
        assert Utils.invariant(newTerm != null);
        return newTerm;
    }

    /**
     * Finds the term that a caret or selection refers to in a text element. With length 0, it
     * returns the innermost term whose bracketed extent contains the caret, with both ends
     * inclusive, so a caret just after a term still selects it. With a selection, it returns the
     * first term whose span matches the selection exactly at any bracketing level. Returns null
     * when nothing matches.
     */
    public static Term selectedTerm(int offset, int length, PrologModelTextElement textElement) {
        int exclusiveEnd = RegionUtils.exclusiveEnd(offset, length);
        Term candidate = null;
        if (length == 0) {
            // Pick the innermost term whose bracketed extent contains the offset
            TermIterator<Term> iterator = Term.subTerms(textElement.getTerm().getTerm());
            while (iterator.hasNext()) {
                Term t = iterator.next();
                CSTNodeTerm bracketed = t.getBracketedCST();
                // Terms entirely before or after the caret are removed through the iterator; a
                // term starting exactly at the caret is kept, because the comparison here is
                // strict.
                if (exclusiveEnd < bracketed.getOffset())
                    iterator.remove();
                else if (bracketed.getExclusiveEnd() < offset)
                    iterator.remove();
                else {
                    if (bracketed.getOffset() <= offset && offset <= bracketed.getExclusiveEnd()) {
                        assert candidate == null
                                || Utils.invariant(candidate.getOffset() <= t.getOffset()
                                        && t.getExclusiveEnd() <= candidate.getExclusiveEnd()
                                        );
                        // Later matches replace earlier ones, and the assertion expects each to
                        // lie inside the previous, so the last containing term found is the
                        // innermost.
                        candidate = t;
                    } else
                        assert Utils.invariant(false) ;
                    assert Utils.noop();
                }
            }
            return candidate;
        } else {
            // For selections we require a match from start to end, accepting
            // any bracketed version of the term.
            TermIterator<Term> iterator = Term.subTerms(textElement.getTerm().getTerm());
            while (iterator.hasNext()) {
                Term t = iterator.next();
                CSTNodeTerm bracketed = t.getBracketedCST();
                // For a selection, a term starting exactly at the selection's end lies outside it,
                // so this bound uses <= where the caret case uses <.
                if (exclusiveEnd <= bracketed.getOffset())
                    iterator.remove();
                else if (bracketed.getExclusiveEnd() < offset)
                    iterator.remove();
                else {
                    CSTNodeTerm b;
                    // Peels one bracket layer at a time, so selecting "(X+1)" or "X+1" inside
                    // "((X+1))" both return the same term.
                    for (b = bracketed; b instanceof CSTNodeBracketed; b = b.unbracketOne()) {
                        if (b.getOffset() == offset && b.getLength() == length)
                            return t;
                    }
                    // The loop ends on the innermost, unbracketed node, which the loop body never
                    // tested, so it is tested here.
                    if (b.getOffset() == offset && b.getLength() == length)
                        return t;
                    assert Utils.noop();
                }
            }
            return candidate;
        }
    }

    /**
     * Runs the refactoring with a NullProgressMonitor inside preservingSelection and merges the
     * result into the caller's status, which is changed and not returned. Does nothing when the
     * status is already fatal. Any exception, including one from the callable, becomes a fatal
     * error carrying the exception message.
     */
    public static void performRefactoring(final RefactoringStatus status,
                                          final ITextSelection textSelection, final ITextEditor editor,
                                          final String refactoringName,
                                          final IDocument document,
                                          final PrologRefactoring refactoring
                                          ) {
        if (! status.hasFatalError()) {
            try {
                status.merge(RefactoringCommandUtil.<RefactoringStatus>preservingSelection(textSelection, editor, document, new Callable<RefactoringStatus>() {
                    @Override
                    public RefactoringStatus call() throws CoreException {
                        return doRefactor(refactoring,
                                          new NullProgressMonitor()
                                          );
                    }
                }));
            } catch (Exception e) {
                assert Utils.unexpected() ;
                PluginLog.logError(e);
                status.addFatalError(e.getMessage());
            }
        }
        assert Utils.ignore(status);
    }

    /**
     * Runs the callable while a Position registered with the document tracks the selection, then
     * selects the shifted range. Example: a selection at 100 with length 5, with 12 characters
     * inserted at 40, is restored at 112 with length 5. With a null selection or editor, the
     * callable runs without tracking.
     */
    public static <T> T preservingSelection(ITextSelection textSelection,
                                            ITextEditor editor,
                                            IDocument document,
                                            Callable<T> callable
                                            ) throws Exception {
        Position position;
        if (textSelection != null) {
            position = new Position(textSelection.getOffset(), textSelection.getLength());
            // Positions added this way are updated by the document's default position updater as
            // edits are applied, which is what shifts the selection.
            document.addPosition(position);
        } else {
            assert Utils.unexpected();
            position = null;
        }
        T result;
        int positionOffset, positionLength;
        try {
            boolean setSelectionFirst = true;
            // The selection is set before the call, so that a refactoring reading the editor
            // selection sees the range being preserved.
            if (setSelectionFirst && textSelection != null && editor != null)
                editor.getSelectionProvider().setSelection(textSelection);
            result = callable.call();
        } finally {
            if (position != null) {
                positionOffset = position.getOffset();
                positionLength = position.getLength();
                // The position is removed in the finally block, so the document does not keep
                // updating it after an exception.
                document.removePosition(position);
            } else {
                positionOffset = -1;
                positionLength = 0;
            }
        }
        // Note that we do not restore selection in case of exception.
        if (textSelection != null && editor != null) {
            if (positionOffset >= 0) {
                assert Utils.invariant(positionOffset >= 0 && positionLength >= 0) ;
                if (editor != null)
                    editor.getSelectionProvider().setSelection(new TextSelection(positionOffset, positionLength));
            } else {
                assert Utils.unexpected();
                //NYI: preserve selection using original document!
            }
        }
        return result;
    }

    /*
     * Quick and dirty conjunct list handling.
     */
    public static ITerm rightmostConjunct(ITerm goal) {
        // Follows the right argument of nested comma/2 terms: (a, (b, c)) gives c. A goal that is
        // not a conjunction is returned unchanged.
        while (Term.isCompound(goal, Name.COMMA, 2))
            goal = goal.getArg(1);
        return goal;
    }

    /**
     * Follows the left argument of nested comma/2 terms: ((a, b), c) gives a, while (a, (b, c))
     * also gives a.
     */
    public static ITerm leftmostConjunct(ITerm goal) {
        ITerm a = goal;
        while (Term.isCompound(a, Name.COMMA, 2))
            a = a.getArg(0);
        return a;
    }

    /*
     * Needs special case for lists: the name string of an empty list is
     * dropped when it becomes a non-empty list, unless it holds more than
     * whitespace between the brackets.
     */
    public static boolean listToListReplacementPropagatePortrayInfos(ITerm from, ITerm to, PortrayInfos portrayInfos, Map<ITerm, ITerm> replacements) {
        boolean hasPropagated = false;
        assert Utils.expect(from != to) ;
        if (isListReplacement(from, to, replacements)) {
            portrayInfos.propagatePortrayInfo(from, to, PortrayInfos.PortrayOptions.DEFAULT_OPTIONS);
            hasPropagated = true;
            if (portrayInfos.hasExplicitListBrackets(from) && portrayInfos.hasExplicitListBrackets(to))
                portrayInfos.setExplicitListBrackets(from, false);
            else if (from.isAtom(Name.EMPTY_LIST) && to.isCompound(Name.FULL_STOP, 2)) {
                String fromNameString = portrayInfos.getNameString(from);
                boolean preciousNameString = false;
                if (fromNameString != null
                        && fromNameString.length() >= 2
                        && fromNameString.charAt(0) == '['
                        && fromNameString.charAt(fromNameString.length() - 1) == ']'
                        ) {
                    // The scan covers only what lies between the opening and closing brackets; the
                    // first non-whitespace code point marks the name string as worth keeping.
                    for (int i = 1; i < fromNameString.length() - 1; i++)
                        if (! Character.isWhitespace(fromNameString.codePointAt(i))) {
                            preciousNameString = true;
                            break;
                        }
                }
                if (! preciousNameString) {
                    portrayInfos.setNameString(from, null);
                }
            }
        }
        return hasPropagated;
    }

    /**
     * Decides whether to replaces from as the same list. Two list cells match when some element of
     * to appears among from's elements or their replacements; the scan over to stops at the first
     * such element. Otherwise, to must be a list whose final tail is from or from's replacement
     * (from = T, to = [x|T]), or from must be a list whose final tail is to or maps to it. Null on
     * either side gives false.
     */
    public static boolean isListReplacement(ITerm from, ITerm to, Map<ITerm, ITerm> replacements) {
        boolean listWasReplaced = false;
        if (from == null || to == null)
            return false;
        else if (from.isCompound(Name.FULL_STOP, 2) && to.isCompound(Name.FULL_STOP, 2)) {
            // Two lists: replaced if they share any element, directly or via a replacement.
            HashSet<ITerm> effectiveFromElements = new HashSet<ITerm>();
            HashSet<ITerm> fromElements = new HashSet<ITerm>();
            HashSet<ITerm> elementsInCommon = new HashSet<ITerm>();
            // Records each element both as it is and as the term it was replaced by, so a match is
            // found even when the element itself was swapped.
            for (ITerm tmp = from; Term.isCallable(tmp, Name.FULL_STOP, 2); tmp = tmp.getArg(1)) {
                ITerm fromElement = tmp.getArg(0);
                ITerm replacedFromElement = replacements.get(fromElement);
                ITerm effectiveFromElement = replacedFromElement != null ? replacedFromElement : fromElement;
                fromElements.add(fromElement);
                effectiveFromElements.add(effectiveFromElement);
            }
            for (ITerm tmp = to; elementsInCommon.isEmpty() && Term.isCallable(tmp, Name.FULL_STOP, 2); tmp = tmp.getArg(1)) {
                ITerm toElement = tmp.getArg(0);
                if (effectiveFromElements.contains(toElement))
                    elementsInCommon.add(toElement);
                if (fromElements.contains(toElement))
                    elementsInCommon.add(toElement);
            }
            listWasReplaced = ! elementsInCommon.isEmpty();
        } else {
            if (to.isCompound(Name.FULL_STOP, 2)) {
                ITerm toFinalTail = finalTail(to);
                if (toFinalTail == from)
                    listWasReplaced = true;
                else if (toFinalTail == replacements.get(from)) {
                    // Previous subterm swap?
                    assert Utils.tellme() ;
                    listWasReplaced = true;
                }
            }
            if (from.isCompound(Name.FULL_STOP, 2)) {
                ITerm fromFinalTail = finalTail(from);
                if (fromFinalTail == to)
                    listWasReplaced = true;
                else if (replacements.get(fromFinalTail) == to)
                    listWasReplaced = true;
            }
        }
        return listWasReplaced;
    }

    /**
     * Walks the list cells and returns whatever ends the chain: [a, b | T] gives T, a proper list
     * gives its empty-list end, and a non-list term is returned unchanged.
     */
    public static ITerm finalTail(ITerm list) {
        ITerm tmp;
        for (tmp = list; Term.isCallable(tmp, Name.FULL_STOP, 2); tmp = tmp.getArg(1))
            ;
        return tmp;
    }

    /**
     * Carries per-term writing data, currently an optional comment to print before a term. The map
     * is copied on construction, so later changes to the caller's map have no effect, and every
     * empty map is replaced by one shared immutable instance.
     */
    public static class PortrayOptions {
        /**
         * Pairs a term with the options for writing it and, when built from a PortrayedTermInfo,
         * the information it came from; term and options are expected to be non-null.
         */
        public static class PortrayedTerm {
            private final ITerm iTerm;
            private final PortrayOptions iOptions;
            private final PortrayedTermInfo iPortrayedTermInfo;

            public PortrayedTerm(ITerm term, PortrayOptions options) {
                this(term, null, options);
            }

            public PortrayedTerm(PortrayedTermInfo portrayedTermInfo, PortrayOptions options) {
                // Built from before/after information, it writes the after term and keeps the
                // information, so layout lookups can use it.
                this(portrayedTermInfo.getTermAfter(), portrayedTermInfo, options);
            }

            private PortrayedTerm(ITerm term, PortrayedTermInfo portrayedTermInfo, PortrayOptions options) {
                assert Utils.invariant(term != null && options != null) ;
                iTerm = term;
                iPortrayedTermInfo = portrayedTermInfo;
                iOptions = options;
            }

            public ITerm getTerm() {
                return iTerm;
            }

            public PortrayOptions getOptions() {
                return iOptions;
            }

            public PortrayedTermInfo getPortrayedTermInfo() {
                return iPortrayedTermInfo;
            }
        }

        public static class PortrayData {
            private final String iPreComment;

            public PortrayData(String preComment) {
                // Pre-comments must use LF line ends only; any conversion to the file's delimiter
                // happens elsewhere.
                assert Utils.invariant(preComment == null || preComment.indexOf('\r') == -1) : "preComment should use LF as line terminator";
                iPreComment = preComment;
            }

            public String getPreComment() {
                return iPreComment;
            }
        }

        private static final Map<ITerm, PortrayData> EMPTY_PORTRAY_DATA_MAP = Collections.emptyMap();
        private final Map<ITerm, PortrayData> iData;

        public PortrayOptions(Map<ITerm, PortrayData> data) {
            assert Utils.invariant(data != null);
            iData = independent(data);
        }

        protected Map<ITerm, PortrayData> independent(Map<ITerm, PortrayData> data) {
            // An empty map is replaced by the shared immutable empty map, and any other map by a
            // HashMap copy.
            return data.isEmpty() ? EMPTY_PORTRAY_DATA_MAP : new HashMap<ITerm, PortrayData>(data);
        }

        public PortrayOptions() {
            this(EMPTY_PORTRAY_DATA_MAP);
        }

        /**
         * Returns a new map of the non-null pre-comments. With no data at all it returns the
         * immutable empty map, so callers must not add to the result.
         */
        public Map<ITerm, String> getPreComments() {
            if (iData.isEmpty())
                return Collections.emptyMap();
            HashMap<ITerm, String> map = new HashMap<ITerm, String>();
            for (Map.Entry<ITerm, PortrayData> e : iData.entrySet()) {
                String preComment = e.getValue().getPreComment();
                if (preComment != null)
                    map.put(e.getKey(), preComment);
            }
            return map;
        }
    }

    /**
     * Sorts directives into groups, each with a file order that decides which groups come earlier
     * in a file. getGroup returns the first constant, in declaration order, whose contains accepts
     * the directive, so more specific classes must be declared before broader ones. Constants
     * without a number share GENERIC_FILE_ORDER and sort after all numbered groups. PREDICATE and
     * OTHER never match; PREDICATE marks insertion inside a clause, and OTHER is getGroup's
     * fallback.
     */
    public static enum DirectiveGroup {
        MODULE(10, PrologModelModuleDirective.class),
        USE_MODULE(20, PrologModelUseModuleDirective.class) {
        @Override
        public boolean contains(PrologModelDirective directive) {
            // USE_MODULE and LOAD share one directive class and are told apart by whether the
            // directive's term is a use_module call.
            if (contains_(directive.getClass()))
                return Term.isCallable(directive.getTerm().getTerm(), Name.USE_MODULE);
            else
                return false;
        }},
        LOAD(30, PrologModelUseModuleDirective.class) {
        @Override
        public boolean contains(PrologModelDirective directive) {
            // Every directive of the shared class that is not a use_module call belongs to LOAD,
            // which sorts after USE_MODULE.
            if (contains_(directive.getClass()))
                return ! Term.isCallable(directive.getTerm().getTerm(), Name.USE_MODULE);
            else
                return false;
        }},
        LEGACY_CHAR_CLASSIFICATION(40, PrologModelLegacyCharClassificationDirective.class),
        OP(60, PrologModelOperatorDirective.class),
        PUBLIC(70, PrologModelPublicDirective.class),
        MULTIFILE(75, PrologModelMultifileDirective.class),
        META_PREDICATE(80, PrologModelMetaPredicateDirective.class),
        PSEUDO_META(90, PrologModelPseudoMetaPredicateDirective.class),
        DISCONTIGUOUS(100, PrologModelDiscontiguousDirective.class),
        MODE(110, PrologModelModeDirective.class),
        DYNAMIC(130, PrologModelDynamicDirective.class),
        VOLATILE(140, PrologModelVolatileDirective.class),
        NOT_VOLATILE(150, PrologModelNotVolatileDirective.class),
        CONDITIONAL(PrologModelConditionalDirective.class),
        GENERIC(PrologModelGenericDirective.class) {
        @Override
        public boolean contains(PrologModelDirective directive) {
            // A generic directive that OP would also accept is left to OP, so a direct contains
            // test agrees with the order used by getGroup.
            if (super.contains(directive))
                return ! OP.contains(directive); // OP directives belong to OP
            else
                return false;
        }},
        DET(PrologModelDetDirective.class),
        NONDET(PrologModelNonDetDirective.class),
        BLOCK(PrologModelBlockDirective.class),
        PREDICATE_DETERMINACY(PrologModelPredicateDeterminacyDirective.class),
        DEPRECATED(PrologModelPredicateDeprecatedDirective.class),
        INLINE(PrologModelPredicateInlineDirective.class),
        NOT_STREADFAST(PrologModelPredicateNotSteadfastDirective.class),
        EXPANDS_TO(PrologModelExpandsToDirective.class),
        FOREIGN(PrologModelForeignDirective.class),
        GOAL_EXPANSION(PrologModelGoalExpansionDirective.class),
        PREDICATE(PrologModelDirective.class) {
        @Override
        public boolean contains(PrologModelDirective directive) {
            // PREDICATE never claims a directive. It is only passed to getDirectiveInsertionPoint,
            // where a non-negative maxOffset is returned as the insertion point.
            return false;
        }},
        // Safety net
        OTHER(PrologModelDirective.class) {
        @Override
        public boolean contains(PrologModelDirective directive) {
            // OTHER never claims a directive itself; getGroup returns it only when no other group
            // matched.
            return false;
        }};
        private final Class<? extends PrologModelDirective> iClazz;
        private final int iFileOrder;

        DirectiveGroup(int fileOrder, Class<? extends PrologModelDirective> clazz) {
            iClazz    = clazz;
            iFileOrder  = fileOrder;
        }

        /**
         * Must stay a compile-time constant, because enum constructors may not read static fields
         * that are not constants; a constant is inlined at compile time.
         */
        public static final int GENERIC_FILE_ORDER = 1000;

        DirectiveGroup(Class<? extends PrologModelDirective> clazz) {
            this(GENERIC_FILE_ORDER, clazz);
        }

        public boolean contains_(Class<? extends PrologModelDirective> clazz) {
            // Matches subclasses as well, so a directive class derived from a group's class
            // belongs to that group unless an earlier constant claims it first.
            return iClazz.isAssignableFrom(clazz);
        }

        public boolean contains(PrologModelDirective directive) {
            return contains_(directive.getClass());
        }

        public static DirectiveGroup getGroup(PrologModelDirective directive) {
            assert Utils.invariant(directive != null) ;
            // values() follows declaration order, so the first matching constant wins.
            for (DirectiveGroup g : values())
                if (g.contains(directive))
                    return g;
            assert Utils.unexpected() ;
            return DirectiveGroup.OTHER;
        }

        public int getFileOrder() {
            return iFileOrder;
        }
    }
}
