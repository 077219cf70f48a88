/*
 * Rewrites a single clause: it locates the clause at iClauseOffset, asks
 * LinearizeArgumentsCommandHandler.createReplacement for a region and its new text, and adds that
 * as one replace edit. The edit goes into the list handed to addEdits by TextEditRefactoring. The
 * output argument positions and the cut goal passed to the constructor steer how the replacement
 * is built. checkInitialConditions applies the same two fatal checks as MoveElementRefactoring.
 */
package se.melnenex.sicstus.core;

import java.util.BitSet;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.text.edits.TextEdit;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.editor.LinearizeArgumentsCommandHandler;
import se.melnenex.sicstus.editor.RefactoringCommandUtil;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

/**
 * Textual refactoring to move output unification to immediately 
 * after the cut goal.
 * 
 */
public class MoveOutputUnificationAfterCutRefactoring extends
        TextEditRefactoring {
    
    /**
     * An offset into the document, used to find the clause to rewrite. The bit set and term below
     * are stored as passed, without copying.
     */
    private final int iClauseOffset;
    private final BitSet iOutputArgumentPositions;
    private final ITerm iCutGoal;

    /**
     * Constructor for refactoring to move output unification to immediately 
     * after the cut goal.
     */
    public MoveOutputUnificationAfterCutRefactoring(String name,               
            BitSet outputArgumentPositions,
            ITerm cutGoal,
            int clauseOffset,
            PrologLoadUnitModel model,
            IDocument document) {
        super(name, model, document);
        iOutputArgumentPositions = outputArgumentPositions;
        iClauseOffset = clauseOffset;
        iCutGoal = cutGoal;
        
    }    
    
    /* (non-Javadoc)
     * @see se.melnenex.sicstus.core.TextEditRefactoring#addEdits(java.util.List, org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    protected RefactoringStatus addEdits(List<TextEdit> edits,
            IProgressMonitor pm) {
        // Progress is split 10 to 90 between locating the clause and building the replacement.
        SubMonitor sm = SubMonitor.convert(pm, 100);
        RefactoringStatus status = new RefactoringStatus();
        try {
            RefactoringCommandUtil.SelectionInfo selectionInfo = 
                    RefactoringCommandUtil.selectionInfo(iClauseOffset, getModel(), sm.newChild(10));
            // When no selection info is found, no edit is added and the status stays without
            // errors.
            if (selectionInfo != null) {
                PrologModelTextElement prologModelTextElement = selectionInfo.getPrologModelTextElement();
                BitSet outputPositions = getOutputArgumentPositions();
                
                Pair<IRegion, String> pair =
                        LinearizeArgumentsCommandHandler.createReplacement(
                                outputPositions, getCutGoal(), iDocument, getModel(), 
                                prologModelTextElement, status, sm.newChild(90));
                if (pair != null) {
                    IRegion region = pair.getA();
                    String newText = pair.getB();
                    String oldText;
                    try {
                        // A failure to read the old text is logged, and null is passed on as the
                        // old text.
                        oldText = iDocument.get(region.getOffset(), region.getLength());
                    } catch (BadLocationException e) {
                        PluginLog.logError(e);
                        oldText = null;
                    }
                    // The status returned by addReplaceEdit replaces the local one, so any
                    // problems it reports are what the caller sees.
                    status = 
                            RefactoringCommandUtil.addReplaceEdit(
                                    region, oldText, newText, edits, status, sm);
                    
                } else {
                    // createReplacement is expected to have put a fatal error into status whenever
                    // it returns null. A generic internal error is added on top of it.
                    assert Utils.invariant(status.hasFatalError());
                    status.addFatalError("Internal error");
                }
            }
        } catch (CoreException | BadLocationException e) {
            PluginLog.logError(e);
            status.addFatalError(e.getMessage());
            return status;
        } finally {
            // Runs on every exit path, including the early return, and marks the caller's monitor
            // as done.
            if (pm != null) {
                pm.done();
            }
        }
        return status;
    }


    private ITerm getCutGoal() {
        return iCutGoal;
    }

    private BitSet getOutputArgumentPositions() {
        return iOutputArgumentPositions;
    }    
    
    @Override
    public RefactoringStatus checkInitialConditions(IProgressMonitor pm)
            throws CoreException, OperationCanceledException {
        RefactoringStatus status = new RefactoringStatus();
        if (getModel().getUnit().getFile() == null) {
            status.addFatalError("Can only modify project files");
        }
        if (PrologModelManager.getPrologModelManager().isInReferenceProject(getModel().getUnit()) && !getPerformChangeInReferenceProject()) {
            status.addFatalError("Not allowed to change reference project");
        }
        return status;
    }

}
