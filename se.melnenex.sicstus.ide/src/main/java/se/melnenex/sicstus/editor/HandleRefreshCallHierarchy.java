/*
 * Refreshes the call hierarchy view when its command runs. It looks the view up by id on the
 * active page of the active window and calls refresh on it, and does nothing if no page is active
 * or the view is not open.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

import se.melnenex.sicstus.ui.views.CallHierarchyView;
import se.melnenex.sicstus.utils.Utils;

public class HandleRefreshCallHierarchy extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The checked variant throws ExecutionException when the event carries no active workbench
        // window, so page lookup only runs with a window.
        IWorkbenchWindow window = org.eclipse.ui.handlers.HandlerUtil.getActiveWorkbenchWindowChecked(event);
        IWorkbenchPage page = window.getActivePage();
        if (page != null) {
            // findView returns null when the view is not open, and instanceof rejects both null
            // and a view of another class.
            IViewPart view = page.findView("se.melnenex.sicstus.views.id.callhierarchy");
            if (view instanceof CallHierarchyView) {
                CallHierarchyView callHierarchyView = (CallHierarchyView)view;
                callHierarchyView.refresh();
                Utils.noop();
            }
        }
        return null;
    }

}
