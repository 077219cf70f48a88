/*
 * Swaps the selected goal of a clause body with a neighbouring conjunct; subclasses choose the
 * neighbour through getOtherGoal and name the command. execute reads the editor selection and
 * finds the enclosing goal and the clause's comma terms with getSelectedGoalAndConjuncts. It asks
 * the subclass for the goal to swap with and has RefactoringCommandUtil.transposeTerms produce
 * replacement text for the clause. touchingSubterms and translateSubtermOffset then carry the
 * caret into the goal's new place. The edit is applied as a ReplaceTextRefactoring, and fatal
 * problems gathered in a RefactoringStatus are shown in an error dialog.
 */
package se.melnenex.sicstus.editor;

import com.github.krukow.clj_lang.IPersistentList;
import com.github.krukow.clj_lang.PersistentList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.ReplaceTextRefactoring;
import se.melnenex.sicstus.core.TermSelector;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.FourTuple;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

public abstract class MoveGoalCommandHandler
    extends AbstractHandler
{
    /**
     * The tracer is used only inside assert statements, so its enter, exit and nesting output
     * appears only when assertions are enabled.
     */
    protected static final DebugTracer DEBUG = new DebugTracer();
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        assert DEBUG.ENTER("Enter MoveGoalCommandHandler#execute()");
        
        try {
            ISelection sel = HandlerUtil.getCurrentSelection(event);
            // A selection that is not a text selection becomes null here, which ends the command
            // below without any edit.
            ITextSelection textSelection = (sel instanceof ITextSelection) ? (ITextSelection)sel : null;
            ITextEditor editor = HandlerUtil.getActiveTextEditor(event);
            // The selection info supplies both the clause text element under the selection and the
            // load unit model used for the refactoring.
            RefactoringCommandUtil.SelectionInfo selectionInfo = RefactoringCommandUtil.selectionInfo(event);
            assert DEBUG.NESTING("selectionInfo: {0}", selectionInfo);
            PrologModelTextElement textElement = (selectionInfo == null) ? null : selectionInfo.getPrologModelTextElement();
            IDocument document = Utils.expectNonNull(HandlerUtil.getActiveDocument(event));
            // Any missing piece of context makes the command a silent no-op: nothing is edited and
            // no dialog is shown.
            if (document == null || selectionInfo == null || textSelection == null || textElement == null) {
                return null;
            }
            
            int selectionOffset = textSelection.getOffset();
            int selectionLength = textSelection.getLength();

            PrologLoadUnitModel model = Utils.expectNonNull(selectionInfo.getModel());
                
            // getSelectedGoalAndConjuncts later searches for this term by identity among the
            // subterms of textElement's term.
            ITerm selectedTerm = RefactoringCommandUtil.selectedTerm(selectionOffset,
                                                                            selectionLength,
                                                                            textElement);
            // Without a model or a term under the selection, the command again ends with no edit
            // and no message.
            if (model == null || selectedTerm == null) {
                return null;
            }
            
            // The status gathers fatal errors from the transposition and from applying the edit;
            // at the end it decides whether the error dialog is shown.
            RefactoringStatus status = new RefactoringStatus();
            ReplaceTextRefactoring refactoring = null;

            // The pair holds the goal enclosing the selection and the comma/2 terms found among
            // the clause's callees; null means no enclosing goal was found and nothing changes.
            Pair<ITerm, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>> pair =
                getSelectedGoalAndConjuncts(selectedTerm, textElement);
            if (pair == null) {
                return null;
            }
            ITerm goalTerm = pair.getA();
            IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> conjuncts = pair.getB();
            // Is there another goal?
            ITerm otherGoal = getOtherGoal(goalTerm, conjuncts);
            if (otherGoal != null) {
                // There is another goal.  Exchange places
                if (textElement == null || otherGoal == null || goalTerm == null) {
                    assert Utils.tellme();
                } else {
                    /*
                     * Let W=goalTerm, Z = otherGoal.
                     * Transpose W and Z, so that Z is now where W was and vice versa.
                     */
                    ITerm originalA = otherGoal;
                    // A is the neighbour and B the selected goal. Their index paths from the
                    // clause root are used both to swap them and to find the same positions again
                    // in the reparsed clause.
                    ITerm originalB = goalTerm;
                    Term modelTerm = textElement.getTerm().getTerm();
                    TermSelector pathToA = TermUtils.pathTo(modelTerm, originalA);
                    TermSelector pathToB = TermUtils.pathTo(modelTerm, originalB);
                    // Both goals are subterms of the model term, so both paths should exist
                    assert Utils.invariant(pathToA != null);
                    assert Utils.invariant(pathToB != null);
                    // The result holds the document region to replace, its new text, portrayal
                    // info and the reparsed clause. A null result skips the edit; any problem is
                    // left in status for the dialog below.
                    FourTuple<IRegion, String, PortrayedTermInfo, PrologTextItem> result =
                        RefactoringCommandUtil.transposeTerms(pathToA, pathToB,
                                                       document, model, textElement,
                                                       status);
                    if (result != null) {
                        // -1 = no translated selection could be computed
                        int resultingSelectionOffset = -1;
                        int resultingSelectionLength = 0;

                        IRegion replaceRegion = result.getA();
                        String replaceText = result.getB();
                        PortrayedTermInfo portrayedTermInfo = result.getC();
                        PrologTextItem reParsedTermItem = result.getD();
                        if (portrayedTermInfo != null && reParsedTermItem != null) {
                            Term reparsedTerm = reParsedTermItem.getTerm(false);
                            
                            assert Utils.expect(   TermUtils.isValid(reparsedTerm, pathToA)
                                          && TermUtils.isValid(reparsedTerm, pathToB));
                            // The caret is translated only when both paths still select something
                            // in the reparsed clause. Otherwise the offset stays -1, which sends
                            // the edit through the fallback branch further down.
                            if (   TermUtils.isValid(reparsedTerm, pathToA)
                                && TermUtils.isValid(reparsedTerm, pathToB))
                            {
                                // Compute where the selection offset ends up after the move.
                                
                                List<Term> originalSelectedSubTermsOfB;
                                // The caret offset is looked up in B first. The subterms of B
                                // touching it, smallest first, are the candidates whose position
                                // is carried over. If the caret touches neither goal, the offset
                                // stays -1.
                                if (!(originalSelectedSubTermsOfB = touchingSubterms(selectionOffset,originalB)).isEmpty()) {
                                    assert Utils.expect(touchingSubterms(selectionOffset,originalA).isEmpty());
                                    // selection is inside W, which moves to Z's position
                                    resultingSelectionOffset
                                        = translateSubtermOffset(selectionOffset,result,modelTerm,pathToB,pathToA,originalSelectedSubTermsOfB);
                                    // The selection length is kept only when a translated offset
                                    // exists; otherwise it stays 0.
                                    if (resultingSelectionOffset >= 0) {
                                        resultingSelectionLength = selectionLength;
                                    }
                                    assert Utils.noop();
                                } else {
                                    List<Term> originalSelectedSubTermsOfA;
                                    // This is the mirror case: the caret is inside A, whose
                                    // content moves to B's old position, so paths are rebased from
                                    // pathToA onto pathToB.
                                    if (!(originalSelectedSubTermsOfA = touchingSubterms(selectionOffset,originalA)).isEmpty()) {
                                        assert Utils.expect(touchingSubterms(selectionOffset,originalB).isEmpty());
                                        // selection is inside Z, which moves to W's position
                                        resultingSelectionOffset
                                            = translateSubtermOffset(selectionOffset,result,modelTerm,pathToA,pathToB,originalSelectedSubTermsOfA);
                                        if (resultingSelectionOffset >= 0) {
                                            resultingSelectionLength = selectionLength;
                                        }
                                    } else {
                                        assert Utils.noop();
                                    }
                                }
                            }
                        }

                        if (!status.hasFatalError()) {
                            refactoring = new ReplaceTextRefactoring(getRefactoringName(),
                                                                     replaceRegion, replaceText,
                                                                     model, document);
                            if (!status.hasFatalError()) {
                                // The translated range is checked before the edit, so it is
                                // measured against the old document length. An offset of -1, or a
                                // range past the end, goes to the fallback branch instead.
                                if (resultingSelectionOffset >= 0
                                    && resultingSelectionOffset + resultingSelectionLength <= document.getLength())
                                {
                                    try {
                                        // doRefactor returns a new status that replaces the one
                                        // gathered so far. An exception is logged and turned into
                                        // a fatal error, so the dialog below reports it.
                                        status = RefactoringCommandUtil.doRefactor(refactoring, new NullProgressMonitor());
                                    } catch (Exception e) {
                                        assert Utils.unexpected();

                                        PluginLog.logError(e);
                                        status.addFatalError(e.getMessage());
                                    }
                                    // The caret is moved only after a successful edit and only if
                                    // there is an editor to move it in.
                                    if (!status.hasFatalError() && editor != null) {
                                        ITextOperationTarget tot =
                                            editor.getAdapter(ITextOperationTarget.class);
                                        // With a text viewer, the caret goes to the translated
                                        // offset with an empty selection and is scrolled into
                                        // view. Otherwise the selection provider gets the
                                        // translated offset together with the kept length.
                                        if (tot instanceof ITextViewer) {
                                            ITextViewer textViewer = (ITextViewer)tot;
                                            textViewer.setSelectedRange(resultingSelectionOffset, 0);
                                            textViewer.revealRange(resultingSelectionOffset, 0);
                                        } else {
                                            editor.getSelectionProvider()
                                                .setSelection(new TextSelection(resultingSelectionOffset,
                                                                                resultingSelectionLength));
                                        }
                                    }
                                } else {
                                    assert Utils.expect(resultingSelectionOffset == -1);
                                    // fallback (better this than throwing an exception())
                                    assert Utils.unexpected();
                                    // Without a usable translated offset, the refactoring is
                                    // handed to performRefactoring together with the original,
                                    // untranslated text selection.
                                    RefactoringCommandUtil.performRefactoring(status, textSelection, editor,
                                                                              getRefactoringName(),
                                                                              document, refactoring);
                                }
                            }
                        }
                    }
                }
            } else {
                assert Utils.happens();
                // There is no other goal.  Do nothing.
            }
            // Only fatal-severity messages are shown; a status with only lesser problems passes
            // without any dialog.
            if (status.hasFatalError()) {
                MessageDialog.openError(org.eclipse.ui.handlers.HandlerUtil.getActiveShell(event),
                                   getRefactoringName(),
                                   "The operation cannot be performed due to the following problem:\n"+
                                   status.getMessageMatchingSeverity(RefactoringStatus.FATAL));
            }
        } catch (BadLocationException | CoreException e) {
            // Document and workspace failures are only logged; the user sees no dialog for them.
            PluginLog.logError(e);
        } catch (Exception e) {
            // Any other exception is logged as well, and also trips an assertion when assertions
            // are enabled.
            assert Utils.unexpected();
            
            PluginLog.logError(e); 
        } finally {
            assert DEBUG.EXIT("Exit MoveGoalCommandHandler#execute()");
        }
        return null;
    }

    /**
     * Translate the offset of a subterm in a term, to correspond to the
     * same subterm in a refactored version of the term.
     * 
     * @param offset offset into the subterm, to translate
     * @param result the transposition result
     * @param modelTerm the original model term
     * @param originalRootPath root path of original term
     * @param movedRootPath root path of the position the term is moved to
     * @param selectedSubTerms candidate subterms touching the offset
     * @return the location in the moved term, or -1 if none could be computed
     */
    public int translateSubtermOffset(int offset,
                                       FourTuple<IRegion, String, PortrayedTermInfo, PrologTextItem> result,
                                       Term modelTerm,
                                       TermSelector originalRootPath,
                                       TermSelector movedRootPath,
                                       List<Term> selectedSubTerms)
    {
        // The value stays -1 when no candidate subterm can be mapped into the reparsed clause.
        int translatedOffset = -1;

        IRegion replaceRegion = result.getA();
        PrologTextItem reParsedTermItem = result.getD();

        // Offsets in the reparsed clause are added to the replace region's offset below, so they
        // count from the start of the replaced text.
        Term reparsedTerm = reParsedTermItem.getTerm(false);
                                    
        // Candidates are tried in list order, and the first one whose moved path exists in the
        // reparsed clause decides the result.
        for (Term originalSelectedTerm : selectedSubTerms) {
            TermSelector pathToOriginalSelection
                = TermUtils.pathTo(modelTerm, originalSelectedTerm);
            // A candidate that cannot be found in the model term is skipped rather than ending the
            // search.
            if (pathToOriginalSelection == null) {
                continue;
            }
            int originalSelectionSelector[] = pathToOriginalSelection.getSelector();
            int originalRootPathSelector[] = originalRootPath.getSelector();
            // Each candidate lies inside the moved goal, so the goal's root path must be a prefix
            // of the candidate's own path.
            assert Utils.invariant(originalRootPathSelector.length <= originalSelectionSelector.length
                                   && Arrays.equals(originalRootPathSelector,
                                                    Arrays.copyOf(originalSelectionSelector,
                                                                  originalRootPathSelector.length))
                                   );
                                    
            int movedRootPathSelector[] = movedRootPath.getSelector();
            // The moved path is the destination root path followed by whatever part of the
            // candidate's path lies below the original root. Example: original root [1,0],
            // candidate [1,0,2] and destination root [1,1] give [1,1,2].
            int movedSelectionSelector[]
                = Arrays.copyOf(movedRootPathSelector,
                                movedRootPathSelector.length
                                + (originalSelectionSelector.length - originalRootPathSelector.length));
                
            // i walks the destination slots after the moved root, while j walks the same suffix of
            // the original path, in step.
            for (int i = movedRootPathSelector.length, j = originalRootPathSelector.length;
                 j < originalSelectionSelector.length;
                 i++, j++)
            {
                assert Utils.invariant(i < movedSelectionSelector.length);
                movedSelectionSelector[i] = originalSelectionSelector[j];
            }
            TermSelector movedSelectionPath = new TermSelector(movedSelectionSelector);
                                    
            assert Utils.expect(movedSelectionPath.isValid(reparsedTerm));
            if (movedSelectionPath.isValid(reparsedTerm)) {
                Term movedSelectionTerm = movedSelectionPath.select(reparsedTerm);
                assert Utils.ignore(movedSelectionTerm);
                // The caret keeps its distance from the start of its subterm. Example: subterm at
                // 40 and caret at 43 give a delta of 3. If the moved subterm starts at 12 in the
                // reparsed text and the region starts at 100, the result is 100 + 12 + 3 = 115.
                int originalDeltaIntoSubterm = offset - originalSelectedTerm.getOffset();
                int newReparsedOffset = movedSelectionTerm.getOffset() + originalDeltaIntoSubterm;
                translatedOffset = replaceRegion.getOffset() + newReparsedOffset;
                return translatedOffset;
            }
        }
        return translatedOffset;
    }
    /**
     * Get the subterms of the term that contain the offset.
     * The list starts with the smallest one, and grows towards the root.
     * Only subterms with regions are included.
     * 
     * @return the touching subterms, empty if there are no such subterms
     */
    public List<Term> touchingSubterms(int offset, ITerm term)
    {
        List<Term> touching = new ArrayList<>();
        // Subterms whose region does not touch the offset are removed from the iterated
        // collection. Items that are not Term instances are neither collected nor removed.
        for (Iterator<ITerm> iterator = Term.subTerms(term).iterator(); iterator.hasNext(); ) {
            ITerm t = iterator.next();
            if (t instanceof Term) {
                if (RegionUtils.touches(((Term)t).getRegion(), offset)) {
                    touching.add((Term)t);
                } else {
                    iterator.remove();
                }
            }
        }
        // The list is reversed from visit order, so the last touching subterm visited comes first;
        // translateSubtermOffset tries the entries in this order.
        Collections.reverse(touching);
        return touching;
    }
    
    /**
     * @return the name of the refactoring that this MoveGoalCommandHandler
     * represents, such as "Move Goal Earlier" or "Move Goal Later"
     */
    protected abstract String getRefactoringName();

    /**
     * 
     * @return a pair of the selected goal and the conjuncts inside which the selected goal is,
     * or null if the goal cannot be identified
     */
    protected Pair<ITerm, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>>
        getSelectedGoalAndConjuncts(ITerm selectedTerm,
                                    PrologModelTextElement textElement)
        {
            ITerm goalTerm = null;
            
            // Use callees for the goal
            EnumSet<PrologModelTextElement.CalleesOption> options =
                EnumSet.of(PrologModelTextElement.CalleesOption.VISIT_CONTROL);
            
            // The callee map is keyed by functor, and each value lists the calling terms with
            // their load units. Entries for comma/2 supply the conjunctions, and all other entries
            // supply the goals.
            Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>>
                callees
                    = new HashMap<IQualifiedFunctorReference, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>>();
            // Only the callees map is created here; the other result maps are passed as null and
            // never read afterwards.
            Map<IPrologElement, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>>
                others = null;
            Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>>
                references = null;
            Map<IName, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>>
                modules = null;
            Map<IQualifiedFunctorReference, IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>>>
                foreignSymbols = null;

            textElement.getCallees(new NullProgressMonitor(),
                                   callees, others, references, modules, foreignSymbols, options);
            IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> conjuncts =
                PersistentList.emptyList();
                
            {
                Set<ITerm> goals = new HashSet<ITerm>();

                // Every callee term except comma/2 ones counts as a goal.
                for (Map.Entry<IQualifiedFunctorReference, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> e : callees.entrySet()) {
                    // Ignore comma terms, they are not goals in themselves
                    if (Name.COMMA.equals(e.getKey().getName()) && e.getKey().getArity() == 2) {
                        // comma, handled below
                        assert Utils.noop();
                    } else {
                        for (Pair<ITerm,IPrologLoadUnitHandle> p :  PersistentUtils.iterable(e.getValue())) {
                            goals.add(p.getA());
                        }
                    }
                }

                ITerm currentGoal = null;
                ITerm selectedGoal = null;

                // Find (the smallest) goal inside which the selectedTerm lies
                for (ITerm t : Term.subTerms(textElement.getTerm().getTerm())) {
                    if (goals.contains(t)) {
                        currentGoal = t;
                    }
                    if (t == selectedTerm) {
                        selectedGoal = currentGoal;
                        break;
                    }
                }
                goalTerm = selectedGoal;

                // Without an enclosing goal there is nothing to move, so the caller does nothing.
                if (goalTerm == null) {
                    assert Utils.tellme();
                    return null;
                }

                // Only the first comma/2 entry is used. If there is none, conjuncts stays the
                // empty list, and the shown subclasses then find no other goal.
                for (Map.Entry<IQualifiedFunctorReference, IPersistentList<Pair<ITerm,IPrologLoadUnitHandle>>> e : callees.entrySet()) {
                    if (Name.COMMA.equals(e.getKey().getName()) && e.getKey().getArity() == 2) {
                        assert Utils.invariant(conjuncts.count() == 0);
                        conjuncts = e.getValue();
                        break;
                    }
                }

                return Pair.create(goalTerm, conjuncts);
            }
        }
    /**
     * 
     * @param goalTerm
     * @param conjuncts
     * @return the other goal term or null if there is none
     */
    protected abstract ITerm getOtherGoal(ITerm goalTerm,
                                          IPersistentList<Pair<ITerm, IPrologLoadUnitHandle>> conjuncts);
}
