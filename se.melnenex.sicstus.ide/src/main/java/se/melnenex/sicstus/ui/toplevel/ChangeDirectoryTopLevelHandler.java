/*
 * Routes its command to the active part's IChangeDirectoryToplevelCommandHandler adapter, when the
 * part provides one.
 */
package se.melnenex.sicstus.ui.toplevel;

import se.melnenex.sicstus.views.toplevel.ToplevelView;

public class ChangeDirectoryTopLevelHandler extends
		AbstractToplevelViewCommandHandler {

	public ChangeDirectoryTopLevelHandler() {
		super(ToplevelView.IChangeDirectoryToplevelCommandHandler.class);
	}
}
