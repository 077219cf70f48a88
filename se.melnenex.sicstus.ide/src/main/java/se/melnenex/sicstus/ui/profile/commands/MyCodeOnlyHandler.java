/*
 * Toggles whether the profile view shows only the user's own code, and keeps the command's
 * enablement and check mark in step with that view. execute flips the view's flag and asks the
 * view to refresh. setEnabled enables the command for an active profile view unless its loaded
 * data lists no files. updateElement copies the current flag into the menu or toolbar check state.
 */
package se.melnenex.sicstus.ui.profile.commands;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;

import se.melnenex.sicstus.core.coverage.IProfileProvider;
import se.melnenex.sicstus.core.coverage.ProfileData;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.ui.profile.ProfileView;

/**
 * Command for toggling whether the profile view only shows the user's own code
 * 
 * @see se.melnenex.sicstus.ui.profile.ProfileView
 * 
 */
public class MyCodeOnlyHandler extends AbstractHandler implements IElementUpdater {

    /**
     * Passed to setMyCodeOnly so the view redraws right after the flag changes.
     */
    private static final boolean REFRESH = true;

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
        IWorkbenchPage page = window.getActivePage();
        if (page != null) {
            IViewPart view = page.findView("se.melnenex.sicstus.ui.profile.view");
            if (view instanceof ProfileView) {
                ProfileView dataView = (ProfileView) view;
                // The new value is the negation of the view's current flag, so repeated runs
                // alternate between filtered and unfiltered display.
                dataView.setMyCodeOnly(!dataView.isMyCodeOnly(), REFRESH);
            }
        }
        return null;
    }


    @Override
    public boolean isEnabled() {
        return super.isEnabled();
    }

    @Override
    public void setEnabled(Object context) {
        // An active ProfileView enables the command even when it has no provider or no data yet;
        // only data whose file list is empty disables it. Contexts whose active part is not a
        // profile view fall back to the inherited handling.
        boolean baseEnabled = false;
        if (context instanceof IEvaluationContext) {
            IEvaluationContext evaluationContext = (IEvaluationContext) context;
            Object part = evaluationContext.getVariable("activePart");
            if (part instanceof ProfileView) {
                ProfileView dataView = (ProfileView) part;
                baseEnabled = true;
                IProfileProvider provider = dataView.getProvider();
                if (provider != null) {
                    ProfileData data = provider.getData();
                    if (data != null) {
                        IName[] files = data.getFiles();
                        if (files.length == 0) {
                            // Data without files has nothing to filter
                            baseEnabled = false;
                        }
                    }
                }
                // Returning here means the inherited setEnabled only runs for contexts whose
                // active part is not a profile view.
                setBaseEnabled(baseEnabled);
                return;
            }
        }
        super.setEnabled(context);
    }


    @SuppressWarnings("rawtypes")
    @Override
    public void updateElement(UIElement element, Map parameters) {
        // The element's service locator supplies the window. When the window, the page or an open
        // profile view is missing, the check state is left as it was.
        IWorkbenchWindow window = element.getServiceLocator().getService(IWorkbenchWindow.class);
        if (window == null) {
            return;
        }
        IWorkbenchPage page = window.getActivePage();
        if (page == null) {
            return;
        }
        IViewPart view = page.findView("se.melnenex.sicstus.ui.profile.view");
        if (view instanceof ProfileView == false) {
            return;
        }
        ProfileView dataView = (ProfileView) view;
        element.setChecked(dataView.isMyCodeOnly());
    }
}
