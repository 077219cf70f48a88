/*
 * Runnable meant for the UI thread that asks the user to configure the SICStus Prolog path,
 * parenting the prompt on the active workbench window's shell when one exists.
 */
package se.melnenex.sicstus.preferences;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

class InitialSetupPromptRunnable implements Runnable {
	private final IVMInstall defaultVM;

	InitialSetupPromptRunnable(IVMInstall defaultVM) {
		this.defaultVM = defaultVM;
	}

	@Override
	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
		                          .getActiveWorkbenchWindow();
		Shell shell = window != null ? window.getShell() : null;
		VMInstallsUtils.askToConfigureSICStusPath(defaultVM, shell);
	}
}
