/*
 * Toggles scroll lock on the active part and keeps the menu check mark in step with it. Both
 * execute and updateElement reach the part's ToplevelView.IScrollLockCommandHandler through
 * getAdapter and do nothing when the part offers none. After toggling, execute asks the command
 * service to refresh the command's elements, so the workbench calls updateElement and the check
 * state is read again from isScrollLock.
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
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;

import se.melnenex.sicstus.views.toplevel.ToplevelView;

/**
 * @sicstus.exclude end-user ReferenceManual
 */
public class ScrollLockHandler extends AbstractHandler implements IElementUpdater {


	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// getActivePartChecked throws ExecutionException when the event has no active part, so the
		// null check below only covers parts that exist but lack the adapter.
		ToplevelView.IScrollLockCommandHandler toplevelHandler = HandlerUtil.getActivePartChecked(event).getAdapter(ToplevelView.IScrollLockCommandHandler.class);
		if(toplevelHandler == null)
			return null;
		toplevelHandler.run();
		//make sure that menu is properly updated
		ICommandService commandService = HandlerUtil.getActiveSiteChecked(event).getService(ICommandService.class);
		if(commandService != null){
			@SuppressWarnings("rawtypes")
			Map filter = null;
			// A null filter matches every element contributed for this command id, not just one
			// menu's.
			commandService.refreshElements(event.getCommand().getId(), filter);
		}
		return null;
	}


	@SuppressWarnings("rawtypes")
	public void updateElement(UIElement element, Map parameters) {
		// Probably the first contextual query after the part has been activated
		IWorkbenchPartSite site = null; 
		if(site == null && parameters.get("org.eclipse.ui.part.IWorkbenchPartSite") instanceof IWorkbenchPartSite){
			// case w/ menu contribution
			site = (IWorkbenchPartSite) parameters.get("org.eclipse.ui.part.IWorkbenchPartSite");
		}
		// Without a site in the parameters, fall back to the active part of the active window's
		// active page; any null along that chain leaves the element unchanged.
		if(site == null){
			// case w/o menu contribution
			IWorkbenchWindow iww = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if(iww != null){
				IWorkbenchPage iwp = iww.getActivePage();
				if(iwp != null){
					IWorkbenchPart iwp_part = iwp.getActivePart();
					if(iwp_part != null)
						site = iwp_part.getSite();
				}
			}
		}
		if(site == null) return;
		
		IWorkbenchPart part = site.getPart(); 
		if(part == null) return;
		
		ToplevelView.IScrollLockCommandHandler handler = part.getAdapter(ToplevelView.IScrollLockCommandHandler.class);
		if(handler == null)
			return;

		element.setChecked(handler.isScrollLock());
		
	}

}
