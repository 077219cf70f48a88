/*
 * Builds a menu of running toplevels whose items fire the profile process selection command.
 */
package se.melnenex.sicstus.ui.toplevel;

/**
 * @sicstus.exclude end-user ReferenceManual
 */
public class SelectProfileToplevelMenuPopulator extends SelectToplevelMenuPopulator {
	public SelectProfileToplevelMenuPopulator() {
		super("se.melnenex.sicstus.ui.profile.command.id.selectProfileProcess", null);
	}
}
