/*
 * Attaches the toplevel chosen from a menu to the active ToplevelView and reports each menu item's
 * check state. Menu items carry the toplevel's id under PARM_TOPLEVEL, and the current toplevel's
 * item also carries "true" under PARM_TOPLEVEL_CHECKED. execute looks the id up among the console
 * manager's Toplevel consoles, while updateElement only reflects the checked parameter.
 */
package se.melnenex.sicstus.ui.toplevel;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;

import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.views.toplevel.Toplevel;
import se.melnenex.sicstus.views.toplevel.ToplevelView;

/**
 * @sicstus.exclude end-user ReferenceManual
 */
public class SelectTopLevelHandler extends AbstractHandler implements IElementUpdater {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		final String id = event.getParameter(PARM_TOPLEVEL);
		if(id == null) return null;
		for(IToplevelConsole c : Plugin.getDefault().getProcessConsoleManager().getConsoleManager().getConsoles()){
			if(c instanceof Toplevel == false)
				continue;
			Toplevel toplevel = (Toplevel)c;
			if(toplevel.getId().equals(id)){
				IWorkbenchPart part = HandlerUtil.getActivePartChecked(event);
				// If the active part is not a ToplevelView, the match is passed over and the loop
				// goes on, so nothing gets attached.
				if(part instanceof ToplevelView){
					ToplevelView toplevelView = (ToplevelView) part;
					toplevelView.attachToplevel(toplevel);
					return null;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("rawtypes") // @Override OK
	@Override
	public void updateElement(UIElement element, Map parameters) {
		String id = (String) parameters.get(PARM_TOPLEVEL);
		String checked = (String) parameters.get(PARM_TOPLEVEL_CHECKED);
		// Elements without a toplevel id are left alone; a missing or non-"true" checked value
		// unchecks them.
		if (id != null) {
			element.setChecked("true".equals(checked));
		}
	}

	public final static String PARM_TOPLEVEL = "se.melnenex.sicstus.editor.commandParameter.id.toplevel";
	public final static String PARM_TOPLEVEL_CHECKED = "se.melnenex.sicstus.editor.commandParameter.id.toplevelChecked";

}
