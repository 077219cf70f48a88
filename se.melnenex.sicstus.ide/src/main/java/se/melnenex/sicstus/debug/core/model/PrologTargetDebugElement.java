/*
 * Common base for Prolog debug elements: it ties them to one debug model identifier and routes
 * requests through the owning PrologDebugTarget. The target is reached by casting the platform's
 * debug target, so subclasses must be created with a PrologDebugTarget.
 */
package se.melnenex.sicstus.debug.core.model;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.DebugElement;
import org.eclipse.debug.core.model.IDebugTarget;

public class PrologTargetDebugElement extends DebugElement {

	public PrologTargetDebugElement(IDebugTarget target) {
		super(target);
	}

	public String getModelIdentifier() {
		return "se.melnenex.sicstus.id.debugModel";
	}

	public void sendRequest(Request request) throws DebugException {
		getPrologDebugTarget().sendRequest(request);
	}

	protected PrologDebugTarget getPrologDebugTarget() {
		return (PrologDebugTarget) getDebugTarget();
	}

	/**
	 * Returns null when the debug plugin is not running, so callers must check the result before
	 * use.
	 */
	protected IBreakpointManager getBreakpointManager() {
		DebugPlugin debugPlugin = DebugPlugin.getDefault();
		if (debugPlugin == null)
			return null;
		else
			return debugPlugin.getBreakpointManager();
	}
}
