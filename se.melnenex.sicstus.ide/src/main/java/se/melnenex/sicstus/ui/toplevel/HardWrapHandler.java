/*
 * Runs the hard-wrap command on the active part through its IHardWrapCommandHandler adapter. As an
 * IElementUpdater, it also sets the checked state of the command's UI element from that adapter's
 * isHardWrap. The part is found through the site passed in the parameters, or else through the
 * active workbench window's active part.
 */
package se.melnenex.sicstus.ui.toplevel;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;

import se.melnenex.sicstus.views.toplevel.ToplevelView;

public class HardWrapHandler extends AbstractHandler implements IElementUpdater {

    public static final String ID = "se.melnenex.sicstus.editor.command.id.hardWrap";

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        IWorkbenchPart activePart = HandlerUtil.getActivePartChecked(event);

        ToplevelView.IHardWrapCommandHandler handler = activePart
                .getAdapter(ToplevelView.IHardWrapCommandHandler.class);
        if (handler != null)
            handler.run();
        return null;
    }

	/* (non-Javadoc)
	 * @see org.eclipse.ui.commands.IElementUpdater#updateElement(org.eclipse.ui.menus.UIElement, java.util.Map)
	 */
	@Override
	public void updateElement(UIElement element, Map parameters) {
		IWorkbenchPartSite site = null;
		if (site == null) {
			// The instanceof test covers both a missing entry and a value of another type.
			if (parameters.get("org.eclipse.ui.part.IWorkbenchPartSite") instanceof IWorkbenchPartSite) {
				site = (IWorkbenchPartSite)parameters.get("org.eclipse.ui.part.IWorkbenchPartSite");
			}
		}
		if (site == null) {
			// Each step from workbench to window, page, part and site can yield null; any null
			// leaves site unset.
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window != null) {
				IWorkbenchPage page = window.getActivePage();
				if (page != null) {
					IWorkbenchPart part = page.getActivePart();
					if (part != null) {
						site = part.getSite();
					}
				}
			}
		}
		
		if (site != null) {
			IWorkbenchPart part = site.getPart();
			if (part != null) {
				ToplevelView.IHardWrapCommandHandler handler = part.getAdapter(ToplevelView.IHardWrapCommandHandler.class);
				// When the part does not adapt to the hard-wrap handler, the element's checked
				// state is left unchanged.
				if (handler != null) {
					element.setChecked(handler.isHardWrap());
				}
			}				
		}
	}
}
