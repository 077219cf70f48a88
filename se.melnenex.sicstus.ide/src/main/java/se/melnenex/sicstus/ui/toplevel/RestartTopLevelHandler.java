/*
 * Routes its command to the active part's IRestartToplevelCommandHandler adapter, if one is
 * provided.
 */
package se.melnenex.sicstus.ui.toplevel;

import se.melnenex.sicstus.views.toplevel.ToplevelView;

public class RestartTopLevelHandler extends
		AbstractToplevelViewCommandHandler {

	public RestartTopLevelHandler() {
		super(ToplevelView.IRestartToplevelCommandHandler.class);
	}
}
