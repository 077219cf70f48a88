/*
 * Moves a directive to a point before a given element, as a refactoring. checkFinalConditions
 * computes an insertion offset no later than the start of that element's first text element and
 * caches it. getInsertPosition then hands that offset to MoveElementRefactoring, so it is only
 * valid after a successful final check.
 */
package se.melnenex.sicstus.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelDirective;
import se.melnenex.sicstus.core.model.PrologModelElement;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RefactoringCommandUtil;
import se.melnenex.sicstus.utils.Utils;

class MoveDirectiveEarlier extends MoveElementRefactoring
{
    private final PrologModelDirective iDirective;
    /**
     * The element the directive has to precede; its full region's start is the upper bound for the
     * new position.
     */
    private final PrologModelElement iMustGoBeforeThisElement;
    private final PrologSourceViewerConfiguration.PrologAssistContext iPrologAssistContext;
    /**
     * Holds -1 until checkFinalConditions succeeds; a negative value means no target is known.
     */
    private int iInsertionPosition = -1;

    MoveDirectiveEarlier(String activeEditorLabel, PrologModelDirective directive, PrologLoadUnitModel model,
            PrologEditor editor,
            IDocument document, PrologModelElement mustGoBeforeThisElement,
            PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext)
    {
        super(activeEditorLabel, directive, model, editor, document);
        this.iDirective = directive;
        this.iPrologAssistContext = prologAssistContext;
        assert Utils.invariant(mustGoBeforeThisElement != null);
        this.iMustGoBeforeThisElement = mustGoBeforeThisElement;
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
                int insertionPosition = computeInsertionPosition(iPrologAssistContext, getModel(), iDirective);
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
     * Returns -1 when the target element has no first text element or that element has no full
     * region; the caller then reports a fatal error.
     */
    private int computeInsertionPosition(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext,
            PrologLoadUnitModel model, PrologModelDirective directive)
    {
        IRegion region = null;
        final PrologModelTextElement firstElement = RefactoringCommandUtil.getFirstTextElementElement(iMustGoBeforeThisElement,
                model);
        if (firstElement != null)
        {
            region = RefactoringCommandUtil.getElementFullRegion(firstElement, model,
                    prologAssistContext.getDocument());
        }
        if (region != null)
        {
            // The start of the target element's full region caps how far down the directive may
            // go.
            int maxOffset = region.getOffset();
            // The directive's group chooses the insertion point within that limit, so directives
            // of different groups can land at different offsets below the same target.
            final RefactoringCommandUtil.DirectiveGroup directiveGroup = RefactoringCommandUtil.DirectiveGroup
                    .getGroup(directive);
            // The chosen point is then passed through getFirstSafeLineOffset, and the offset it
            // returns is the one used for insertion.
            final int insertOffset = model.getFirstSafeLineOffset(
                    RefactoringCommandUtil.getDirectiveInsertionPoint(directiveGroup, maxOffset, model) );
            return insertOffset;
        }
        return -1;
    }

}
