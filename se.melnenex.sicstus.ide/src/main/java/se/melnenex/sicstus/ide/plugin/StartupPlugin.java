/*
 * Runs at workbench early startup and only schedules the initial VM install setup.
 */
package se.melnenex.sicstus.ide.plugin;

import org.eclipse.ui.IStartup;

import se.melnenex.sicstus.preferences.VMInstallsUtils;

public class StartupPlugin implements IStartup { 	
	@Override
	public void earlyStartup() {
    VMInstallsUtils.InitialInstallSetup.scheduleInitialInstallSetup();
	}	
}
