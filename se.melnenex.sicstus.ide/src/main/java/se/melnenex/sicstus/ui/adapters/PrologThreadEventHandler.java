package se.melnenex.sicstus.ui.adapters;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ModelDelta;
import org.eclipse.debug.internal.ui.viewers.provisional.AbstractModelProxy;
import org.eclipse.debug.internal.ui.viewers.update.ThreadEventHandler;

/**
 * Thread event handler of the Prolog debug target proxy. The Debug view shows the frames of the
 * single thread directly below the target (PrologDebugTargetContentProvider), so a thread event
 * becomes a delta on the target. The frames arrive after the suspend event, with the thread's
 * CONTENT change event; the top frame is selected then.
 */
public class PrologThreadEventHandler extends ThreadEventHandler {

    /** Set on suspend; the next content change with frames selects the top frame. */
    private volatile boolean selectTopFrame;

    public PrologThreadEventHandler(AbstractModelProxy proxy) {
        super(proxy);
    }

    @Override
    protected void handleSuspend(DebugEvent event) {
        selectTopFrame = true;
        fireTargetDelta((IThread) event.getSource(), IModelDelta.CONTENT | IModelDelta.EXPAND | IModelDelta.STATE);
    }

    @Override
    protected void handleLateSuspend(DebugEvent suspend, DebugEvent resume) {
        handleSuspend(suspend);
    }

    @Override
    protected void handleResume(DebugEvent event) {
        selectTopFrame = false;
        fireTargetDelta((IThread) event.getSource(), IModelDelta.CONTENT | IModelDelta.STATE);
    }

    @Override
    protected void handleSuspendTimeout(DebugEvent event) {
        handleResume(event);
    }

    @Override
    protected void handleCreate(DebugEvent event) {
        fireTargetDelta((IThread) event.getSource(), IModelDelta.CONTENT | IModelDelta.STATE);
    }

    @Override
    protected void handleTerminate(DebugEvent event) {
        fireTargetDelta((IThread) event.getSource(), IModelDelta.CONTENT | IModelDelta.STATE);
    }

    @Override
    protected void handleChange(DebugEvent event) {
        fireTargetDelta((IThread) event.getSource(), event.getDetail() == DebugEvent.STATE ? IModelDelta.STATE : IModelDelta.CONTENT | IModelDelta.EXPAND);
    }

    private void fireTargetDelta(IThread thread, int flags) {
        IStackFrame[] frames = new IStackFrame[0];
        try {
            if (thread.isSuspended()) {
                frames = thread.getStackFrames();
            }
        } catch (DebugException e) {
            // no frames
        }
        ModelDelta delta = buildRootDelta();
        ILaunch launch = thread.getLaunch();
        Object[] children = launch.getChildren();
        ModelDelta node = delta.addNode(launch, indexOf(getLaunchManager().getLaunches(), launch), IModelDelta.NO_CHANGE, children.length)
                .addNode(thread.getDebugTarget(), indexOf(children, thread.getDebugTarget()), flags, frames.length);
        if (selectTopFrame && frames.length > 0) {
            selectTopFrame = false;
            node.addNode(frames[0], 0, IModelDelta.SELECT | IModelDelta.STATE, 0);
        }
        fireDelta(delta);
    }
}
