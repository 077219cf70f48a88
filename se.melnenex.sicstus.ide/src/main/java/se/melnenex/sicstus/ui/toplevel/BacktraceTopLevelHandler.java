/*
 * Routes its command to the active part's IBacktraceToplevelCommandHandler adapter, if present.
 */
package se.melnenex.sicstus.ui.toplevel;

import se.melnenex.sicstus.views.toplevel.ToplevelView;

public class BacktraceTopLevelHandler extends AbstractToplevelViewCommandHandler {
	
	public BacktraceTopLevelHandler() {
		super(ToplevelView.IBacktraceToplevelCommandHandler.class);
	}
}
