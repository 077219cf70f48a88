package se.melnenex.sicstus.ide;

import java.util.Properties;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.intro.IIntroSite;
import org.eclipse.ui.intro.config.IIntroAction;

import se.melnenex.sicstus.ide.plugin.PluginLog;

/**
 * Custom intro action that opens the perspective given by the "id"
 * parameter in the active workbench window, closing the intro in the
 * same turn.
 */
public class OpenPerspectiveIntroAction implements IIntroAction {

	@Override
	public void run(IIntroSite site, Properties params) {
		// A missing "id" parameter returns at once, leaving the intro open and showing nothing.
		final String perspectiveId = params.getProperty("id");
		if (perspectiveId == null) {
			return;
		}
		// Nothing below runs now: both steps are deferred to the display event loop, so this
		// method returns before the intro closes.
		final IIntroManager introManager = PlatformUI.getWorkbench().getIntroManager();
		
		// Define a Runnable to execute in the next async loop
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// The intro is closed first; if showPerspective then throws, the exception is only
				// logged and the intro stays closed.
				try {
					// first close the intro
					introManager.closeIntro(introManager.getIntro());
					// show the requested perspective on active window
					PlatformUI.getWorkbench().showPerspective(perspectiveId,
							PlatformUI.getWorkbench().getActiveWorkbenchWindow());
				} catch (WorkbenchException e) {
					PluginLog.logError(e);
				}
			}
		};
		
	    // queue the runnable on the workbench display's event loop
		PlatformUI.getWorkbench().getDisplay().asyncExec(r);
		
		// also queue it on the display of the active window's shell
		Shell currentShell=PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		currentShell.getDisplay().asyncExec(r);
	}
}
