package se.melnenex.sicstus.launching;

import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IProcessFactory;
import org.eclipse.debug.core.model.IProcess;

/**
 * Process factory of toplevel launches (DebugPlugin.ATTR_PROCESS_FACTORY_ID set by
 * Toplevel.newLaunchConfiguration): wraps the started SICStus in a registered PrologRuntimeProcess.
 */
public class PrologProcessFactory implements IProcessFactory {

	public static final String ID = "se.melnenex.sicstus.launching.processFactory";

	@Override
	public IProcess newProcess(ILaunch launch, Process process, String label, Map<String, String> attributes) {
		PrologRuntimeProcess prologProcess = new PrologRuntimeProcess(launch, process, label, attributes);
		prologProcess.register();
		return prologProcess;
	}
}
