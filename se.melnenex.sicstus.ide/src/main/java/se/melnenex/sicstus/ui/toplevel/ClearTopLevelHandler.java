/*
 * Routes its command to the active part's IClearCommandHandler adapter, if present.
 */
package se.melnenex.sicstus.ui.toplevel;

import se.melnenex.sicstus.views.toplevel.ToplevelView;

public class ClearTopLevelHandler extends
		AbstractToplevelViewCommandHandler {

	public ClearTopLevelHandler() {
		super(ToplevelView.IClearCommandHandler.class);
	}

}
