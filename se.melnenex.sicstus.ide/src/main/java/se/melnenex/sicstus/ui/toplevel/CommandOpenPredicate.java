/*
 * Routes its command to the active part's IOpenPredicateCommandHandler adapter, if present.
 */
package se.melnenex.sicstus.ui.toplevel;

import se.melnenex.sicstus.views.toplevel.ToplevelView;

public class CommandOpenPredicate extends AbstractToplevelViewCommandHandler{
	
	public CommandOpenPredicate() {
		super(ToplevelView.IOpenPredicateCommandHandler.class);
	}

}
