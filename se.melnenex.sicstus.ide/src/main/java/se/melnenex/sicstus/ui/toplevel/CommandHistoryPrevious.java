/*
 * Routes its command to the active part's IHistoryPreviousHandler adapter, if present.
 */
package se.melnenex.sicstus.ui.toplevel;

import se.melnenex.sicstus.views.toplevel.ToplevelView;

public class CommandHistoryPrevious extends AbstractToplevelViewCommandHandler {

	public CommandHistoryPrevious() {
		super(ToplevelView.IHistoryPreviousHandler.class);
	}

}
