/*
 * Removes every Toplevel console whose Prolog process is absent or terminated. It scans all
 * consoles from the plugin's console manager and collects the matches. It then removes them in one
 * call.
 */
package se.melnenex.sicstus.ui.toplevel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.views.toplevel.Toplevel;

public class DeleteTerminatedTopLevelHandler extends AbstractHandler {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.commands.AbstractHandler#execute(org.eclipse.core.
	 * commands.ExecutionEvent)
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		List<Toplevel> terminated = null;
		for (IToplevelConsole c : Plugin.getDefault().getProcessConsoleManager().getConsoleManager().getConsoles()) {
			if (c instanceof Toplevel) {
				Toplevel toplevel = (Toplevel) c;
				// The null check comes first so that isTerminated is only called on an existing
				// process.
				if (toplevel.getPrologProcess() == null || toplevel.getPrologProcess().isTerminated()) {
					// The list is created lazily, so removeConsoles is not called at all when
					// nothing matched.
					if (terminated == null) {
						terminated = new ArrayList<Toplevel>();
					}
					terminated.add(toplevel);
				}
			}
		}
		if (terminated != null) {
			Plugin.getDefault().getProcessConsoleManager().getConsoleManager()
					.removeConsoles(terminated.toArray(new IToplevelConsole[terminated.size()]));
		}
		return null;
	}
}
