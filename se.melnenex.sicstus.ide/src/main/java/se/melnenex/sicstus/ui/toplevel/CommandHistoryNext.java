/*
 * Routes its command to the active part's IHistoryNextHandler adapter, if present.
 */
package se.melnenex.sicstus.ui.toplevel;

import se.melnenex.sicstus.views.toplevel.ToplevelView;

public class CommandHistoryNext extends AbstractToplevelViewCommandHandler {

	public CommandHistoryNext() {
		super(ToplevelView.IHistoryNextHandler.class);
	}

}
