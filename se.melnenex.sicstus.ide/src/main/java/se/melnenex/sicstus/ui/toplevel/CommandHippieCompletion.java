/*
 * Routes its command to the active part's IHippieCompletionCommandHandler adapter, if one is
 * provided.
 */
package se.melnenex.sicstus.ui.toplevel;

import se.melnenex.sicstus.views.toplevel.ToplevelView;

public class CommandHippieCompletion extends AbstractToplevelViewCommandHandler {

	public CommandHippieCompletion() {
		super(ToplevelView.IHippieCompletionCommandHandler.class);
	}

}
