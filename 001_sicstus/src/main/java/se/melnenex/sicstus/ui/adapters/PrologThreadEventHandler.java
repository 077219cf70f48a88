package se.melnenex.sicstus.ui.adapters;

import org.eclipse.debug.internal.ui.viewers.provisional.AbstractModelProxy;
import org.eclipse.debug.internal.ui.viewers.update.ThreadEventHandler;

/**
 * Thread event handler of the Prolog debug target proxy: the platform's handling of thread
 * suspend/resume/create/terminate events.
 */
public class PrologThreadEventHandler extends ThreadEventHandler {

    public PrologThreadEventHandler(AbstractModelProxy proxy) {
        super(proxy);
    }

}
