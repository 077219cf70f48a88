/*
 * Routes its command to the active part's ILineEndCommandHandler adapter, if present.
 */
package se.melnenex.sicstus.ui.toplevel;

import se.melnenex.sicstus.views.toplevel.ToplevelView;

public class CommandLineEnd extends AbstractToplevelViewCommandHandler {

	public CommandLineEnd() {
		super(ToplevelView.ILineEndCommandHandler.class);
	}

}
