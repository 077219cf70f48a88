/*
 * Lists every running Toplevel console as an item of the toplevels command, but only while the
 * active part adapts to a ToplevelView. Each item passes the toplevel's id under
 * SelectTopLevelHandler.PARM_TOPLEVEL. The toplevel currently shown in that view becomes a check
 * item flagged "true" under PARM_TOPLEVEL_CHECKED, and the rest become push items.
 * SelectTopLevelHandler then attaches the chosen toplevel and ticks the current one.
 */
package se.melnenex.sicstus.ui.toplevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.views.toplevel.Toplevel;
import se.melnenex.sicstus.views.toplevel.ToplevelView;

/**
 * @sicstus.exclude end-user ReferenceManual
 */
public class ToplevelsMenuPopulator extends CompoundContributionItem {

	public ToplevelsMenuPopulator() { super(); }
	public ToplevelsMenuPopulator(String id) {
		super(id);
	}

	protected IContributionItem[] getContributionItems() {
		IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Returns an empty array when there is no active window, page, part or
		// ToplevelView.
		if(activeWindow == null) 
			return new IContributionItem[0];
		IWorkbenchPage page = activeWindow.getActivePage();
		if(page == null) return new IContributionItem[0];
		IWorkbenchPart part = page.getActivePart();
		if(part == null) return new IContributionItem[0];
		ToplevelView toplevelView = part.getAdapter(ToplevelView.class);
		if(toplevelView == null) return new IContributionItem[0];
		
		IToplevelConsole[] consoles = Plugin.getDefault().getProcessConsoleManager().getConsoleManager().getConsoles();
		List<IContributionItem> items = new ArrayList<IContributionItem>(consoles.length);
		// One parameter object serves the whole loop; its label, style and parameters are
		// reassigned for each toplevel before that toplevel's item is built.
		CommandContributionItemParameter contributionParameter = new CommandContributionItemParameter
				(activeWindow, null, "se.melnenex.sicstus.editor.command.id.toplevels", CommandContributionItem.STYLE_PUSH);
		
		for(IToplevelConsole c : Plugin.getDefault().getProcessConsoleManager().getConsoleManager().getConsoles()){
			if(c instanceof Toplevel == false)
				continue;
			Toplevel toplevel = (Toplevel)c;
			Map<String, String> params = Collections.singletonMap(SelectTopLevelHandler.PARM_TOPLEVEL, toplevel.getId());
			contributionParameter.label = toplevel.getLabel();
			// Identity comparison: only the very Toplevel instance attached to the view is
			// checked.
			if(toplevelView.getToplevel() == toplevel){
				params = new HashMap<String,String>(params);
				params.put(SelectTopLevelHandler.PARM_TOPLEVEL_CHECKED, "true");
				contributionParameter.style = CommandContributionItem.STYLE_CHECK;
			}else{
				contributionParameter.style = CommandContributionItem.STYLE_PUSH;
			}
			contributionParameter.parameters = params;
			CommandContributionItem item = new CommandContributionItem(contributionParameter);
			items.add(item);
		}
		
		// With no Toplevel consoles the menu gets an empty array, unlike
		// SelectToplevelMenuPopulator, which shows a placeholder.
		return items.toArray(new IContributionItem[items.size()]);
	}

}
