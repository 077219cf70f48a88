/*
 * Builds a menu of running toplevels whose items fire the coverage process selection command.
 */
package se.melnenex.sicstus.ui.toplevel;

/**
 * @sicstus.exclude end-user ReferenceManual
 */
public class SelectCoverageToplevelMenuPopulator extends SelectToplevelMenuPopulator {
	public SelectCoverageToplevelMenuPopulator() {
		super("se.melnenex.sicstus.ui.coverage.command.id.selectCoverageProcess", null);
	}
}
