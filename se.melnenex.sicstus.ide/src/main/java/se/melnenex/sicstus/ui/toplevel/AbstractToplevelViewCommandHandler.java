/*
 * Command handler that forwards a command to the active workbench part. It asks the part for an
 * adapter of the handler interface given by a subclass and runs it. If the part offers no such
 * adapter, the command does nothing.
 */
package se.melnenex.sicstus.ui.toplevel;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

import se.melnenex.sicstus.views.toplevel.ToplevelView;

public class AbstractToplevelViewCommandHandler extends
		AbstractHandler {

	private final Class<? extends ToplevelView.ToplevelViewCommandHandler> iToplevelViewCommandHandler;

	protected AbstractToplevelViewCommandHandler(Class<? extends ToplevelView.ToplevelViewCommandHandler> handlerClass) {
		// The given class must extend ToplevelViewCommandHandler, since execute casts the adapter
		// to that type.
		assert (handlerClass != null && ToplevelView.ToplevelViewCommandHandler.class
				.isAssignableFrom(handlerClass));

		iToplevelViewCommandHandler = handlerClass;
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		// getActivePartChecked throws ExecutionException when there is no active part; a null
		// adapter is ignored.
		ToplevelView.ToplevelViewCommandHandler handler = (ToplevelView.ToplevelViewCommandHandler) HandlerUtil
				.getActivePartChecked(event).getAdapter(
						iToplevelViewCommandHandler);
		if (handler != null)
			handler.run();

		return null;
	}
}
