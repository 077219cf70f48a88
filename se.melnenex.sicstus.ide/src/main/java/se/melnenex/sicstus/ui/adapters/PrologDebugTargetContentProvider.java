/*
 * Supplies the Debug view's tree content under a Prolog debug target: the stack frames of the
 * target's thread appear directly as the target's children. The viewer asks hasChildren and
 * getChildCount, then getChildren for a window of indexes. All three read the thread afresh, and a
 * null thread means no children.
 */
package se.melnenex.sicstus.ui.adapters;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.internal.ui.model.elements.ElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.debug.ui.IDebugUIConstants;

import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;
import se.melnenex.sicstus.debug.core.model.PrologTargetThread;

public class PrologDebugTargetContentProvider extends ElementContentProvider {

    protected int getChildCount(Object element,
            IPresentationContext context, IViewerUpdate monitor)
            throws CoreException {

        final PrologTargetThread thread = ((PrologDebugTarget) element)
                .getThread();
        // The frame array is only asked for when the thread reports frames, so a thread without
        // frames counts as zero children.
        if (thread != null && thread.hasStackFrames()) {
            return thread.getStackFrames().length;
        }

        return 0;
    }

    protected boolean hasChildren(Object element,
            IPresentationContext context, IViewerUpdate monitor)
            throws CoreException {

        final PrologTargetThread thread = ((PrologDebugTarget) element)
                .getThread();
        if (thread != null) {
            return thread.hasStackFrames();
        }

        return false;
    }

    protected Object[] getChildren(Object parent, int index, int length,
            IPresentationContext context, IViewerUpdate monitor)
            throws CoreException {

        if (context.getId().equals(IDebugUIConstants.ID_DEBUG_VIEW)) {
            PrologTargetThread thread = ((PrologDebugTarget) parent)
                    .getThread();
            if (thread != null) {
                // getElements cuts the requested window from the frame array; for example, index 2
                // and length 3 over five frames returns frames 2 to 4.
                return getElements(thread.getStackFrames(), index, length);
            }
        }

        // Contexts other than the Debug view, or a target without a thread, get no children.
        return EMPTY;
    }

    /**
     * Restricts this provider to the Debug view.
     */
    protected boolean supportsContextId(String id) {

        if (IDebugUIConstants.ID_DEBUG_VIEW.equals(id)) {
            return true;
        }

        return false;
    }

}
