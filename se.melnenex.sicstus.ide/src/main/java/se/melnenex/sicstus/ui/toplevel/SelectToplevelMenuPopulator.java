/*
 * Fills a dynamic menu with one item per running Toplevel console, each firing the constructor's
 * command id with the toplevel's id as parameter. getContributionItems finds the active window and
 * asks getActiveSelection for the data source behind the active part. getItem then turns each
 * toplevel into a push item, or into a check item when isSelected matches it against that source.
 * When no item results, a single disabled placeholder is shown instead.
 */
package se.melnenex.sicstus.ui.toplevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.services.IServiceLocator;

import se.melnenex.sicstus.core.coverage.IDataProvider;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ui.profile.AbstractDataListenerView;
import se.melnenex.sicstus.utils.Utils;
import se.melnenex.sicstus.views.toplevel.Toplevel;

/**
 * @sicstus.exclude end-user ReferenceManual
 */
public class SelectToplevelMenuPopulator extends CompoundContributionItem {

	private final String iCommandID;
	
	public SelectToplevelMenuPopulator(String commandID, String contributionItemID) { 
		super(contributionItemID);
		this.iCommandID = commandID;
	}

	protected IContributionItem[] getContributionItems() {
		IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if(activeWindow == null) 
			{ assert Utils.noop(); return NO_ITEMS; }

		Object selection = getActiveSelection(activeWindow);
		
		IToplevelConsole[] consoles = Plugin.getDefault().getProcessConsoleManager().getConsoleManager().getConsoles();
		// Non-Toplevel consoles are skipped and getItem may return null to drop one, so the
		// console count is only an upper bound on the list size.
		List<IContributionItem> items = new ArrayList<IContributionItem>(consoles.length);
		for(IToplevelConsole c : consoles){
			if(c instanceof Toplevel == false)
				continue;
			Toplevel toplevel = (Toplevel)c;
			CommandContributionItem contributionItem = getItem(activeWindow, selection, toplevel);
			if(contributionItem != null)
				items.add(contributionItem);
		}
		if(items.size() == 0){
			// The placeholder is both drawn disabled and reports isEnabled false, so it can never
			// be chosen.
			IContributionItem item = new ContributionItem(){
				@Override
				public void fill(Menu menu, int index) {
					MenuItem mi = new MenuItem(menu, SWT.NONE, index);
					mi.setEnabled(false);
					mi.setText("(No toplevel running)");
				}
				@Override
				public boolean isEnabled() {
					return false;
				}
			};
			items.add(item);
		}
		// NO_ITEMS has length zero, so toArray allocates an array of the exact size.
		return items.toArray(NO_ITEMS);
	}

	
	protected CommandContributionItem getItem(IServiceLocator serviceLocator, Object selection, Toplevel toplevel) {
		Map<String, String> params = Collections.singletonMap(SelectTopLevelHandler.PARM_TOPLEVEL, toplevel.getId());
		CommandContributionItemParameter contributionParameter = new CommandContributionItemParameter(serviceLocator, null, getCommandID(), CommandContributionItem.STYLE_PUSH);
		contributionParameter.label = toplevel.getLabel();
		// For the matching toplevel, the singleton map is copied into a HashMap so it can take the
		// checked flag, which SelectTopLevelHandler.updateElement reads to tick the item.
		if(selection != null && isSelected(selection, toplevel)){
			params = new HashMap<String,String>(params);
			params.put(SelectTopLevelHandler.PARM_TOPLEVEL_CHECKED, "true");
			contributionParameter.style = CommandContributionItem.STYLE_CHECK;
		}else{
			contributionParameter.style = CommandContributionItem.STYLE_PUSH;
		}
		contributionParameter.parameters = params;
		CommandContributionItem item = new CommandContributionItem(contributionParameter);
		return item;
	}

	
	private final static IContributionItem[] NO_ITEMS = new IContributionItem[0];
	
	private String getCommandID() {
		return this.iCommandID;
	}

	/** 
	 * @return true if {@code toplevel} should be selected in the menu.
	 * Never called with null params. 
	 * selection may be null even if toplevel.getPrologProcess() is non-null (in case no 
	 * appropriate active part was found)   */
	protected boolean isSelected(Object selection, Toplevel toplevel) {
		// Objects.equals would let a null Prolog process match a null selection, but getItem never
		// calls this with a null selection.
		return Objects.equals(selection, toplevel.getPrologProcess());
	}

	protected Object getActiveSelection(IWorkbenchWindow activeWindow) {
		IWorkbenchPage page = activeWindow.getActivePage();
		if(page == null) return null;
		IWorkbenchPart part = page.getActivePart();
		if(part == null) return null;
		
		// Check first if active part is a .../ui/profile/ui/ProfileView (etc)
		AbstractDataListenerView<?,?> dataListenerView = (AbstractDataListenerView<?,?>) part.getAdapter(AbstractDataListenerView.class);
		// Only parts adapting to AbstractDataListenerView yield a selection, namely their
		// provider's data source; other parts, or a view with no provider, give null, so no item
		// gets checked.
		if(dataListenerView != null){
			IDataProvider<?> provider = dataListenerView.getProvider();
			if(provider != null)
				return provider.getDataSource();
		}
        return null;
	}

}
