package se.melnenex.sicstus.epl.org.eclipse.jdt.internal.launching;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;

import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;
import se.melnenex.sicstus.ide.plugin.PluginLog;

/**
 * A placeholder process that stands in the launch while the IDE waits for the Prolog side to
 * connect. waitForConnection fires MODEL_SPECIFIC event 1001 (the socket is bound: start or await
 * the Prolog process), then accepts the connection on its own thread and adds a PrologDebugTarget
 * for the accepted socket and the toplevel process to the launch. It then terminates and leaves
 * the launch.
 */
public class SocketListenConnectorProcess extends PlatformObject implements IProcess {

	/** How often the accept wait checks whether the toplevel process is still alive. */
	private static final int ACCEPT_POLL_MILLIS = 1000;

	private final ILaunch launch;
	private final Object syncObject;
	private final Map<String, String> attributes = new HashMap<String, String>();
	private IProcess toplevelProcess;
	private ServerSocket serverSocket;
	private volatile boolean terminated = false;

	public SocketListenConnectorProcess(ILaunch launch, Object syncObject) {
		this.launch = launch;
		this.syncObject = syncObject;
		fireEvent(DebugEvent.CREATE, DebugEvent.UNSPECIFIED);
	}

	public void setToplevelProcess(IProcess toplevelProcess) {
		this.toplevelProcess = toplevelProcess;
	}

	/**
	 * Announces that the socket is bound and returns; the connection is accepted in the background.
	 * The wait ends when the connector is terminated or the toplevel process has ended.
	 */
	public void waitForConnection(final ServerSocket socket, final boolean remote) {
		this.serverSocket = socket;
		fireEvent(DebugEvent.MODEL_SPECIFIC, PrologDebugTarget.DETAIL_CONFIG_READY_TO_ACCEPT_REMOTE_VM_CONNECTION);
		Thread acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				accept(socket);
			}
		}, "Prolog connection listener");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	private void accept(ServerSocket socket) {
		Socket accepted = null;
		try {
			socket.setSoTimeout(ACCEPT_POLL_MILLIS);
			while (accepted == null && !terminated) {
				try {
					accepted = socket.accept();
				} catch (SocketTimeoutException e) {
					IProcess process = getToplevelProcess();
					if (process != null && process.isTerminated()) {
						break;
					}
				}
			}
		} catch (IOException e) {
			if (!terminated)
				PluginLog.logError(e);
		}
		closeServerSocket();
		if (accepted != null) {
			try {
				PrologDebugTarget target = new PrologDebugTarget(launch, getToplevelProcess(), accepted);
				launch.addDebugTarget(target);
			} catch (CoreException e) {
				PluginLog.logError(e);
			}
		}
		done();
	}

	private IProcess getToplevelProcess() {
		synchronized (syncObject) {
			return toplevelProcess;
		}
	}

	private void closeServerSocket() {
		ServerSocket s = serverSocket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				PluginLog.logError(e);
			}
		}
	}

	private void done() {
		boolean wasTerminated = terminated;
		terminated = true;
		launch.removeProcess(this);
		if (!wasTerminated)
			fireEvent(DebugEvent.TERMINATE, DebugEvent.UNSPECIFIED);
	}

	private void fireEvent(int kind, int detail) {
		DebugPlugin plugin = DebugPlugin.getDefault();
		if (plugin != null)
			plugin.fireDebugEventSet(new DebugEvent[] { new DebugEvent(this, kind, detail) });
	}

	public String getLabel() {
		return "Waiting for SICStus to connect";
	}

	public ILaunch getLaunch() {
		return launch;
	}

	public IStreamsProxy getStreamsProxy() {
		return null;
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public int getExitValue() throws DebugException {
		return 0;
	}

	public boolean canTerminate() {
		return !terminated;
	}

	public boolean isTerminated() {
		return terminated;
	}

	public void terminate() throws DebugException {
		if (terminated)
			return;
		terminated = true;
		closeServerSocket();
		fireEvent(DebugEvent.TERMINATE, DebugEvent.UNSPECIFIED);
	}
}
