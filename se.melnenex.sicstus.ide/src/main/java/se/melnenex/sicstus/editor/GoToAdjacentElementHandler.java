/*
 * Keyboard navigation that moves the caret to the nearest boundary of the adjacent Prolog element,
 * forward or backward. It runs the inherited selection-expanding logic on an empty region at the
 * caret, then picks which end of the found region to jump to. The constructor fixes the direction.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.ui.utils.RegionUtils;

public abstract class GoToAdjacentElementHandler
    extends SelectAdjacentElementHandler
{
    /**
     * Value for the constructor's forward argument; false means backward.
     */
    protected final static boolean FORWARD = true;

    private final boolean iForward;

    /**
     * Constructor. 
     * 
     * @param forward true for selection adjacent forward, i.e. to the right, false for
     *          to the left.
     */
    public GoToAdjacentElementHandler(boolean forward) {

        this.iForward = forward;
    }

    @Override
    protected boolean
    isForward() {
        return iForward;
    }

    @Override
    protected boolean
    isMoving() {
        return true;
    }

    @Override
    protected void
    run(ITextEditor editor,
        ITextSelection selection,
        /*@NonNull*/PrologLoadUnitModel model)
    throws BadLocationException, CoreException {
        // Only the caret position matters. Any selected length is dropped, and the search starts
        // from an empty region there.
        int offset = selection.getOffset();
        
        IRegion position = new Region(offset, 0);
        IRegion newSelection = computeAdjacentPosition(position,
                                                       editor,
                                                       model);
        if (newSelection != null) {
            int newOffset =
                nextPosition(offset, newSelection);
            boolean change = (newOffset != offset);

            // The caret moves only when the target differs, so the editor is left untouched when
            // there is nowhere further to go.
            if (change) {
                editor.selectAndReveal(newOffset, 0);
            }
        }
    }

    /**
     * @pre selection != null
     */
    public IRegion
    computeAdjacentPosition(/*@NonNull*/IRegion selection,
                            /*@NonNull*/ITextEditor editor,
                            /*@NonNull*/PrologLoadUnitModel model) 
    throws BadLocationException, CoreException {

        // Delegates to the inherited expandedSelection with this handler's direction.
        return expandedSelection(new TextSelection(selection.getOffset(),
                                                   selection.getLength()),
                                 editor, 
                                 model, 
                                 isForward(),
                                 false);

    }

    /**
     * @pre offset >= 0
     */
    public int
    nextPosition(int offset, /*@Nullable*/IRegion selection) {
        final int newOffset;
        // With no region, the caret stays where it is.
        if (selection == null) {
            newOffset = offset;
        }else {
            int leftEnd = selection.getOffset();
            int rightEnd = RegionUtils.exclusiveEnd(selection);
            if (isForward()) {
                // Forward: jump to the start if the caret is before the region, to its end if
                // inside it, else stay. With leftEnd 10 and rightEnd 15, offsets 7, 12 and 15 give
                // 10, 15 and 15.
                if (offset < leftEnd) {
                    newOffset = leftEnd;
                }else if (offset < rightEnd) {
                    newOffset = rightEnd;
                }else {
                    newOffset = offset;
                }
            }else {
                // Backward mirrors this: past the end jumps to the end, and inside or at the end
                // jumps to the start. With leftEnd 10 and rightEnd 15, offsets 20, 12 and 10 give
                // 15, 10 and 10.
                if (rightEnd < offset) {
                    newOffset = rightEnd;
                } else if (leftEnd < offset) {
                    newOffset = leftEnd;
                }else {
                    newOffset = offset;
                }
            }
        }
        return newOffset;
    }

}
