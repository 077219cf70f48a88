package se.melnenex.sicstus.launching;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;

import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;

/**
 * Tracks the Prolog process most recently connected to the IDE, the default process whose
 * coverage and profile data the views show. A process becomes the default when its debug target
 * is created, that is once the Prolog side has connected.
 */
public class PrologProcessManager {

	public interface IPrologProcessManagerListener {
		void newDefaultProcess(PrologProcessManager prologProcessManager, IPrologProcess process);
	}

	private static final PrologProcessManager DEFAULT = new PrologProcessManager();

	private final ListenerList<IPrologProcessManagerListener> listeners = new ListenerList<>(ListenerList.IDENTITY);
	private volatile IPrologProcess defaultProcess;

	private final IDebugEventSetListener debugEventListener = new IDebugEventSetListener() {
		public void handleDebugEvents(DebugEvent[] events) {
			for (DebugEvent event : events) {
				if (event.getKind() == DebugEvent.CREATE && event.getSource() instanceof PrologDebugTarget) {
					Object process = ((PrologDebugTarget) event.getSource()).getProcess();
					if (process instanceof IPrologProcess) {
						setDefaultProcess((IPrologProcess) process);
					}
				}
			}
		}
	};

	public static PrologProcessManager getDefault() {
		return DEFAULT;
	}

	public void startup() {
		DebugPlugin.getDefault().addDebugEventListener(debugEventListener);
	}

	public void shutdown() {
		DebugPlugin debugPlugin = DebugPlugin.getDefault();
		if (debugPlugin != null) {
			debugPlugin.removeDebugEventListener(debugEventListener);
		}
		defaultProcess = null;
	}

	public void addListener(IPrologProcessManagerListener listener) {
		listeners.add(listener);
	}

	public IPrologProcess getDefaultProcess() {
		return defaultProcess;
	}

	private void setDefaultProcess(IPrologProcess process) {
		defaultProcess = process;
		for (IPrologProcessManagerListener listener : listeners) {
			listener.newDefaultProcess(this, process);
		}
	}
}
