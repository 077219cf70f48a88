/*
 * Routes its command to the active part's INativeStackToplevelCommandHandler adapter, if one is
 * provided.
 */
package se.melnenex.sicstus.ui.toplevel;

import se.melnenex.sicstus.views.toplevel.ToplevelView;

public class NativeStackTopLevelHandler extends AbstractToplevelViewCommandHandler {

	public NativeStackTopLevelHandler() {
		super(ToplevelView.INativeStackToplevelCommandHandler.class);
	}

}
