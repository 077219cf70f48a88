/*
 * Routes its command to the active part's INewToplevelCommandHandler adapter, if present.
 */
package se.melnenex.sicstus.ui.toplevel;

import se.melnenex.sicstus.views.toplevel.ToplevelView;

public class NewTopLevelHandler extends AbstractToplevelViewCommandHandler {

	public NewTopLevelHandler() {
		super(ToplevelView.INewToplevelCommandHandler.class);
	}
}
