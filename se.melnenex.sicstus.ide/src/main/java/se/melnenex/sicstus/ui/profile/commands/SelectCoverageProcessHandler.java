/*
 * Points the open coverage view at a chosen Prolog process by adapting the process to an
 * ICoverageProvider and passing it to the view's refreshModel. findView only looks up an existing
 * view, so nothing happens when the coverage view is not open in the active page.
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
import se.melnenex.sicstus.core.coverage.ICoverageProvider;
import se.melnenex.sicstus.launching.IPrologProcess;
import se.melnenex.sicstus.ui.profile.CoverageView;

public class SelectCoverageProcessHandler extends AbstractSelectDataProviderTopLevelHandler {
    @Override
    protected void selectProcess(ExecutionEvent event, IPrologProcess process)
            throws ExecutionException {
        ICoverageProvider provider = PrologCore.adaptTo(process, ICoverageProvider.class);
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
                
        IWorkbenchPage page = window.getActivePage();
        if (page != null) {
            IViewPart view = page.findView("se.melnenex.sicstus.ui.coverage.view");
            if (view instanceof CoverageView) {
                CoverageView dataView = (CoverageView) view;
                dataView.refreshModel(provider);
            }
        }
    }
}
