/*
 * Points the open profile view at a chosen Prolog process by adapting the process to an
 * IProfileProvider and passing it to the view's refreshModel. findView only looks up an existing
 * view, so nothing happens when the profile view is not open in the active page.
 * getActiveWorkbenchWindowChecked throws ExecutionException when there is no active window.
 */
package se.melnenex.sicstus.ui.profile.commands;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.coverage.IProfileProvider;
import se.melnenex.sicstus.launching.IPrologProcess;
import se.melnenex.sicstus.ui.profile.ProfileView;

public class SelectProfileProcessHandler extends AbstractSelectDataProviderTopLevelHandler {
    @Override
    protected void selectProcess(ExecutionEvent event, IPrologProcess process)
            throws ExecutionException {
        IProfileProvider provider = PrologCore.adaptTo(process, IProfileProvider.class);
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
                
        IWorkbenchPage page = window.getActivePage();
        if (page != null) {
            IViewPart view = page.findView("se.melnenex.sicstus.ui.profile.view");
            if (view instanceof ProfileView) {
                ProfileView dataView = (ProfileView) view;
                dataView.refreshModel(provider);
            }
        }
    }
}
