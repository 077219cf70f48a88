/*
 * Moves a model element to just after an anchor clause as a refactoring. checkFinalConditions
 * works out the target offset from the anchor's clause-and-heading region and caches it.
 * getInsertPosition then hands that offset to MoveElementRefactoring, so it is only valid after a
 * successful final check.
 */
package se.melnenex.sicstus.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RegionInfo;
import se.melnenex.sicstus.editor.SelectElementHandler;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

class MoveClause extends MoveElementRefactoring
{
    private final PrologSourceViewerConfiguration.PrologAssistContext iPrologAssistContext;
    private final PrologModelTextElement iAnchor;
    /**
     * Holds -1 until checkFinalConditions succeeds; a negative value means no target is known.
     */
    private int iInsertionPosition = -1;

    MoveClause(String activeEditorLabel, PrologModelTextElement element, PrologLoadUnitModel model, PrologEditor editor,
            IDocument document, PrologModelTextElement anchor,
            PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext)
    {
        super(activeEditorLabel, element, model, editor, document);
        this.iPrologAssistContext = prologAssistContext;
        assert Utils.invariant(anchor != null);
        this.iAnchor = anchor;
    }

    @Override
    public RefactoringStatus checkFinalConditions(IProgressMonitor pm) throws CoreException, OperationCanceledException
    {
        RefactoringStatus status = new RefactoringStatus();
        {
            // Reset before each check so a failed run does not leave the previous target position
            // behind.
            iInsertionPosition = -1;
            if (!status.hasFatalError())
            {
                // Compute target position
                int insertionPosition = computeInsertionPosition(iPrologAssistContext, getModel(), iAnchor);
                iInsertionPosition = insertionPosition;
                if (insertionPosition < 0)
                {
                    assert Utils.unexpected();
                    status.addFatalError("Cannot determine target position");
                }
            }
        }

        // The parent's checks run only once a target exists. Its status replaces the local one,
        // which at this point holds no errors.
        if (!status.hasFatalError())
        {
            status = super.checkFinalConditions(pm);
        }

        return status;
    }

    @Override
    protected int getInsertPosition()
    {
        assert Utils.expect(iInsertionPosition >= 0);
        return iInsertionPosition;
    }

    /**
     * Resolves the anchor's region to region info in the assist context's document and inserts at
     * the exclusive end of the clause together with its heading. A BadLocationException or
     * CoreException is logged and, like a missing anchor or region, yields -1, which the caller
     * turns into a fatal error.
     */
    private int computeInsertionPosition(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext,
            PrologLoadUnitModel model, PrologModelTextElement anchor)
    {
        IRegion region = null;
        {
            if (anchor != null)
            {
                IRegion clauseRegion = anchor.getRegion();
                RegionInfo elementInfo = null;
                try
                {
                    elementInfo = SelectElementHandler.getRegionInfo(prologAssistContext.getDocument(), model,
                            clauseRegion);
                } catch (BadLocationException e)
                {
                    PluginLog.logError(e);
                } catch (CoreException e)
                {
                    PluginLog.logError(e);
                }
                if (elementInfo != null)
                {
                    region = elementInfo.getClauseAndHeadingRegionOrNull();
                }
            }
        }
        if (region != null)
        {
            int insertOffset = RegionUtils.exclusiveEnd(region);
            return insertOffset;
        }
        return -1;
    }

}
