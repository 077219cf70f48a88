/*
 * Ties one Prolog process to a split document and keeps the console state around it: history,
 * hard-wrap setting, output column and working directory. Process output reaches outputListener on
 * another thread, is posted to the UI thread, wrapped if needed and appended to the result area,
 * after which scroll handlers run. sendText moves the user area into the result area and history
 * and writes it to the process. A debug event listener registered in the constructor takes the
 * working directory from STATUS events and reports termination; interrupt, backtrace and native
 * stack go to the thread of the process's debug target.
 */
package se.melnenex.sicstus.views.toplevel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget.PrologStatus;
import se.melnenex.sicstus.debug.core.model.PrologTargetThread;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.launching.IPrologProcess;
import se.melnenex.sicstus.launching.MultiStreamProxy;
import se.melnenex.sicstus.launching.PrologLaunchConfigurationDelegate;
import se.melnenex.sicstus.launching.PrologProcessFactory;
import se.melnenex.sicstus.launching.RemotePrologProcess;
import se.melnenex.sicstus.preferences.IVMInstall;
import se.melnenex.sicstus.preferences.VMInstalls;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.ui.toplevel.ISplitDocument;
import se.melnenex.sicstus.ui.toplevel.IToplevelConsole;

/**
 * The console of one Prolog process shown in the Toplevel view. Output of the process
 * (user_output, user_error) is appended to the result area of the split document; on send, the
 * user area is echoed into the result area, kept in the history and written to the process. The
 * working directory comes from the "STATUS directory '&lt;dir&gt;'" event. Interrupt, backtrace
 * and native stack go through the debug target's thread.
 */
public class Toplevel implements IToplevelConsole {

	/**
	 * Called after termination or a working-directory change, on the thread that delivered the
	 * debug event rather than the UI thread.
	 */
	public interface IStatusListener {
		void statusChanged(Toplevel toplevel);
	}

	/**
	 * selectEnd is true after sending input and false after output.
	 */
	public interface IScrollHandler {
		void scroll(boolean selectEnd);
	}

	/**
	 * Property name of the event reWrap sends to property change listeners.
	 */
	public static final String PROPERTY_HARD_WRAP = "se.melnenex.sicstus.views.toplevel.PROPERTY_HARD_WRAP";

	private static final String LAUNCH_CONFIGURATION_TYPE = "se.melnenex.sicstus.launching.launchConfigurationType1";

	/**
	 * Shared by all toplevels, so each gets a distinct id, starting at 1, shown in its label.
	 */
	private static final AtomicInteger ids = new AtomicInteger();

	private final IPrologProcess process;
	private final String id = Integer.toString(ids.incrementAndGet());
	private final SplitDocument splitDocument = new SplitDocument();
	private final List<String> history = new ArrayList<String>();
	/**
	 * Browsing position in history; history.size() means past the newest item.
	 */
	private int historyIndex = 0;
	/**
	 * Read once at construction; later changes go through reWrap.
	 */
	private boolean hardWrap = Plugin.getDefault().getPreferenceStore().getBoolean("P_TOPLEVEL_HARD_WRAP");
	/**
	 * Characters since the last newline in the result area, counted only while hard wrap is on.
	 */
	private int outputColumn = 0;
	/**
	 * Volatile because the debug event listener writes it outside the UI thread; null until the
	 * first directory status arrives.
	 */
	private volatile IPath workingDirectory;

	private final ListenerList<IStatusListener> statusListeners = new ListenerList<>(ListenerList.IDENTITY);
	private final ListenerList<IPropertyChangeListener> propertyListeners = new ListenerList<>(ListenerList.IDENTITY);
	private final ListenerList<IScrollHandler> scrollers = new ListenerList<>(ListenerList.IDENTITY);

	/**
	 * Runs on whichever thread the output monitor reports from, so the append is posted to the UI
	 * thread, where the split document is used.
	 */
	private final IPrologProcess.IEventStreamListener outputListener = new IPrologProcess.IEventStreamListener() {
		public void streamAppended(String streamIdentifier, final String text, MultiStreamProxy.OutputMonitor source) {
			asyncExec(new Runnable() {
				public void run() {
					appendOutput(text);
				}
			});
		}
	};

	/**
	 * Follows the process: its termination, and the "directory" STATUS events (detail 1002) of its
	 * debug target.
	 */
	private final IDebugEventSetListener debugEventListener = new IDebugEventSetListener() {
		public void handleDebugEvents(DebugEvent[] events) {
			for (DebugEvent event : events) {
				// The listener removes itself once its process ends, so later events are ignored.
				if (event.getKind() == DebugEvent.TERMINATE && event.getSource() == process) {
					DebugPlugin.getDefault().removeDebugEventListener(this);
					fireStatusChanged();
				} else if (event.getKind() == DebugEvent.MODEL_SPECIFIC
						&& event.getDetail() == PrologDebugTarget.DETAIL_DEBUG_EVENT_STATUS
						&& event.getSource() instanceof PrologDebugTarget
						&& ((PrologDebugTarget) event.getSource()).getProcess() == process
						&& event.getData() instanceof PrologStatus
						&& "directory".equals(((PrologStatus) event.getData()).getName())) {
					ITerm dir = ((PrologStatus) event.getData()).getTerm();
					// Only an atom gives a directory; any other term keeps the previous value.
					if (Term.isAtom(dir)) {
						workingDirectory = new Path(Term.getAtomString(dir));
						fireStatusChanged();
					}
				}
			}
		}
	};

	public Toplevel(IPrologProcess process) {
		this.process = process;
		// Without a stream proxy or monitor no output is shown, but debug events are still
		// followed.
		MultiStreamProxy.OutputMonitor monitor = process.getMultiStreamProxy() == null ? null
				: process.getMultiStreamProxy().getOutputMonitor();
		if (monitor != null) {
			// Replays buffered output and registers for more under the monitor's lock, so both
			// steps happen as one with respect to other code synchronizing on the monitor.
			synchronized (monitor) {
				monitor.receiveBuffered(outputListener);
				monitor.addListener(outputListener);
			}
		}
		DebugPlugin.getDefault().addDebugEventListener(debugEventListener);
	}

	/**
	 * A launch configuration (not saved) that starts the default SICStus install as a toplevel,
	 * or null when no install is known.
	 */
	public static ILaunchConfiguration newLaunchConfiguration() throws CoreException {
		VMInstalls installs = Plugin.getDefault().getVerifiedVMs();
		IVMInstall vm = installs == null ? null : installs.getDefaultVM();
		// A bad default install is treated like no install.
		if (vm == null || vm.isBad()) {
			return null;
		}
		ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = launchManager.getLaunchConfigurationType(LAUNCH_CONFIGURATION_TYPE);
		if (type == null) {
			return null;
		}
		// The null container makes a local configuration; the generated name differs from existing
		// ones.
		ILaunchConfigurationWorkingCopy wc = type.newInstance(null,
				launchManager.generateLaunchConfigurationName("SICStus Toplevel"));
		wc.setAttribute(PrologLaunchConfigurationDelegate.ATTR_EXECUTABLE, vm.getInstallLocation().getAbsolutePath());
		wc.setAttribute(DebugPlugin.ATTR_PROCESS_FACTORY_ID, PrologProcessFactory.ID);
		return wc;
	}

	/** The workspace folder, where a new toplevel starts. */
	public static IPath defaultWorkingDirectory() {
		return ResourcesPlugin.getWorkspace().getRoot().getLocation();
	}

	public IPrologProcess getPrologProcess() {
		return process;
	}

	public IPrologProcess getProcess() {
		return process;
	}

	public boolean isRemote() {
		return process instanceof RemotePrologProcess;
	}

	public boolean isTerminated() {
		return process == null || process.isTerminated();
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		// Example: a terminated third toplevel on a remote process reads "<terminated> SICStus 3
		// (remote)".
		String label = "SICStus " + id + (isRemote() ? " (remote)" : "");
		return isTerminated() ? "<terminated> " + label : label;
	}

	public String getDescription() {
		if (isTerminated()) {
			return "Prolog has terminated.";
		}
		IPath wd = getWorkingDirectory();
		// Until a directory status arrives, only says that Prolog is running.
		return wd != null ? "Working directory: " + wd.toOSString() : "Prolog is running.";
	}

	public IPath getWorkingDirectory() {
		return workingDirectory;
	}

	public ISplitDocument getSplitDocument() {
		return splitDocument;
	}

	public void sendGoal(String goal) {
		process.sendGoal(goal);
	}

	/**
	 * Sends the user area as one line of input: it is echoed into the result area, kept in the
	 * history and written to the process followed by a newline.
	 */
	public void sendText(boolean asCRKey, Point selectedRange) {
		String text = splitDocument.getText(ISplitDocument.USER_AREA);
		// Blank input is sent but not stored; a repeated entry moves to the newest position
		// instead of being duplicated.
		if (!text.trim().isEmpty()) {
			history.remove(text);
			history.add(text);
		}
		// Resets browsing past the newest item, so the next "previous" returns the newest entry.
		historyIndex = history.size();
		splitDocument.clear(ISplitDocument.USER_AREA);
		splitDocument.append(text + "\n", ISplitDocument.RESULT_AREA);
		// The echo ends with a newline, so wrapping counts columns from zero again.
		outputColumn = 0;
		process.sendText(text + "\n");
		scroll(true);
	}

	/**
	 * The next older ("previous") or newer ("next") history item that matches regexp (any item
	 * when regexp is null), or null when there is none.
	 */
	public String getHistory(String directionName, String regexp) {
		// Any direction name other than "previous" steps toward newer items.
		int step = "previous".equals(directionName) ? -1 : 1;
		// The pattern must match a whole item; an invalid regexp throws PatternSyntaxException.
		Pattern pattern = regexp == null ? null : Pattern.compile(regexp);
		// Example: history a, b, c with historyIndex 3: "previous" returns c and sets 2, again
		// returns b; "next" from 2 returns null and leaves the index at 2.
		for (int i = historyIndex + step; i >= 0 && i < history.size(); i += step) {
			if (pattern == null || pattern.matcher(history.get(i)).matches()) {
				historyIndex = i;
				return history.get(i);
			}
		}
		return null;
	}

	/**
	 * Picks the Prolog debug target of this process within its launch; null without a launch or
	 * such a target.
	 */
	private PrologTargetThread getThread() {
		ILaunch launch = process.getLaunch();
		if (launch != null) {
			for (IDebugTarget target : launch.getDebugTargets()) {
				if (target instanceof PrologDebugTarget && target.getProcess() == process) {
					return ((PrologDebugTarget) target).getThread();
				}
			}
		}
		return null;
	}

	public void interrupt() {
		PrologTargetThread thread = getThread();
		try {
			// Suspends only when the thread allows it; otherwise the interrupt does nothing.
			if (thread != null && thread.canSuspend()) {
				thread.suspend();
			}
		} catch (DebugException e) {
			PluginLog.logError(e);
		}
	}

	public void backtrace() {
		PrologTargetThread thread = getThread();
		try {
			if (thread != null) {
				thread.backtrace();
			}
		} catch (DebugException e) {
			PluginLog.logError(e);
		}
	}

	public void nativeStack(int maxDepth, boolean excludeInternals) {
		PrologTargetThread thread = getThread();
		try {
			if (thread != null) {
				thread.nativeStack(maxDepth, excludeInternals);
			}
		} catch (DebugException e) {
			PluginLog.logError(e);
		}
	}

	/**
	 * Terminates this toplevel's process and launches a new toplevel of the same kind. Returns the
	 * new launch, or null if it could not be launched.
	 */
	public ILaunch reset() {
		try {
			// Terminates only if allowed; a new toplevel with the same remote flag is launched
			// either way.
			if (process.canTerminate()) {
				process.terminate();
			}
			return ToplevelView.runOnView(null, isRemote());
		} catch (CoreException e) {
			PluginLog.logError(e);
			return null;
		}
	}

	public boolean isHardWrap() {
		return hardWrap;
	}

	/** Turns hard wrapping of the output on or off. */
	public void reWrap(boolean on) {
		// No event when unchanged; reWrap itself leaves text already in the document as it is,
		// only later output is wrapped differently.
		if (hardWrap == on)
			return;
		hardWrap = on;
		PropertyChangeEvent event = new PropertyChangeEvent(this, PROPERTY_HARD_WRAP, !on, on);
		for (IPropertyChangeListener listener : propertyListeners) {
			listener.propertyChange(event);
		}
	}

	/** Appends output to the result area, breaking lines at the wrap column when hard wrap is on. */
	private void appendOutput(String text) {
		String out = text;
		if (hardWrap) {
			// Read on each append so a changed preference applies to the next output; zero or less
			// turns breaking off.
			int column = Plugin.getDefault().getPreferenceStore().getInt("P_TOPLEVEL_HARD_WRAP_COLUMN");
			StringBuilder buf = new StringBuilder(text.length());
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				// Breaks before a character past the column, never before a newline, and
				// outputColumn carries across chunks. Example: column 4, outputColumn 3, text
				// "abc" gives "a\nbc" and leaves outputColumn 2.
				if (c != '\n' && column > 0 && outputColumn >= column) {
					buf.append('\n');
					outputColumn = 0;
				}
				buf.append(c);
				outputColumn = c == '\n' ? 0 : outputColumn + 1;
			}
			out = buf.toString();
		}
		// Appends at the user start, so text being typed stays below the output.
		splitDocument.append(out, ISplitDocument.RESULT_AREA);
		scroll(false);
	}

	private void scroll(boolean selectEnd) {
		for (IScrollHandler scroller : scrollers) {
			scroller.scroll(selectEnd);
		}
	}

	private void fireStatusChanged() {
		for (IStatusListener listener : statusListeners) {
			listener.statusChanged(this);
		}
	}

	/**
	 * When the default display is disposed the runnable is dropped, discarding output that arrives
	 * then.
	 */
	private static void asyncExec(Runnable runnable) {
		Display display = Display.getDefault();
		if (!display.isDisposed()) {
			display.asyncExec(runnable);
		}
	}

	/**
	 * Identity lists ignore a second add of the same instance.
	 */
	public void addStatusListener(IStatusListener listener) {
		statusListeners.add(listener);
	}

	public void removeStatusListener(IStatusListener listener) {
		statusListeners.remove(listener);
	}

	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		propertyListeners.add(listener);
	}

	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		propertyListeners.remove(listener);
	}

	public void addScroller(IScrollHandler scroller) {
		scrollers.add(scroller);
	}

	public void removeScroller(IScrollHandler scroller) {
		scrollers.remove(scroller);
	}
}
