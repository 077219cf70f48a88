/*
 * Routes its command to the active part's ILineStartCommandHandler adapter, if present.
 */
package se.melnenex.sicstus.ui.toplevel;

import se.melnenex.sicstus.views.toplevel.ToplevelView;

public class CommandLineStart extends AbstractToplevelViewCommandHandler {

	public CommandLineStart() {
		super(ToplevelView.ILineStartCommandHandler.class);
	}

}
