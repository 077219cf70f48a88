/*
 * Routes its command to the active part's IHippieCompletionCommandHandler adapter, if one is
 * provided.
 */
package se.melnenex.sicstus.ui.toplevel;

import se.melnenex.sicstus.views.toplevel.ToplevelView;

public class HippieCompletionHandler extends AbstractToplevelViewCommandHandler {

	public HippieCompletionHandler() {
		super(ToplevelView.IHippieCompletionCommandHandler.class);
	}

}
