/*
 * Debug-view model proxy for a Prolog target that listens with the standard target event handler
 * plus a Prolog thread event handler. This way both target and thread debug events refresh the
 * view.
 */
package se.melnenex.sicstus.ui.adapters;

import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.internal.ui.viewers.update.DebugEventHandler;
import org.eclipse.debug.internal.ui.viewers.update.DebugTargetEventHandler;
import org.eclipse.debug.internal.ui.viewers.update.DebugTargetProxy;

public class PrologDebugTargetProxy extends DebugTargetProxy {


    public PrologDebugTargetProxy(IDebugTarget target) {
        super(target);
    }

    @Override
    protected DebugEventHandler[] createEventHandlers() {
        return new DebugEventHandler[] {
                new DebugTargetEventHandler(this),
                new PrologThreadEventHandler(this) };
    }

}
