/*
 * Routes its command to the active part's IInterruptToplevelCommandHandler adapter, if one is
 * provided.
 */
package se.melnenex.sicstus.ui.toplevel;

import se.melnenex.sicstus.views.toplevel.ToplevelView;

public class InterruptTopLevelHandler extends AbstractToplevelViewCommandHandler {

	public InterruptTopLevelHandler() {
		super(ToplevelView.IInterruptToplevelCommandHandler.class);
	}

}
