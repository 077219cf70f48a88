/*
 * Wraps an Eclipse runtime process running a Prolog toplevel and routes text, goals and events to
 * and from it. Text sent before register() is queued and flushed once registration finishes, so
 * register() must be called exactly once. Goals first go as requests through the launch's
 * PrologDebugTarget, with retries, and fall back to raw directive text. A separate event stream is
 * parsed for TOPLEVELEVENT ITEMS lines, which are forwarded to the model manager. Status, coverage
 * and profile supports are created lazily, registered in register() and unregistered in
 * terminate().
 */
package se.melnenex.sicstus.launching;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.debug.core.model.RuntimeProcess;

import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.ToplevelEvent;
import se.melnenex.sicstus.core.coverage.ICoverageProvider;
import se.melnenex.sicstus.core.coverage.IProfileProvider;
import se.melnenex.sicstus.debug.core.model.IPrologStatusEventListener;
import se.melnenex.sicstus.debug.core.model.IRequestListener;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget.PrologStatus;
import se.melnenex.sicstus.debug.core.model.Request;
import se.melnenex.sicstus.debug.core.model.TargetEvent;
import org.eclipse.debug.internal.core.StreamsProxy;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.LineDispatcher;
import se.melnenex.sicstus.utils.MessageDispatcher;
import se.melnenex.sicstus.utils.Utils;

public class PrologRuntimeProcess extends RuntimeProcess implements IPrologProcess {
	
	/**
	 * Prolog goal that packs coverage data and the loaded source files into sp42(D0,Files) when
	 * coverage_data/1 is built in, or sp42([],[]) otherwise, and reports it as a STATUS event
	 * named coverage_data.
	 */
	static final String COVERAGE_REQUEST_GOAL = coverageRequestGoal();

    private static String coverageRequestGoal() {
        StringBuffer buf = new StringBuffer();
        buf.append("prolog:(");
        buf.append("( predicate_property(coverage_data(_),built_in) -> D=sp42(D0,Files), coverage_data(D0), findall(F,prolog:source_file(F),Files)");
        buf.append("; D = sp42([],[])");
        buf.append("),");
        buf.append("format_event('STATUS ~w ~k .', ['coverage_data', D])");
        buf.append(").");
        return buf.toString();
    }
	
	/** matches COMMAND arguments */
	private static final Pattern toplevelEventPattern = Pattern.compile("TOPLEVELEVENT[ \t]+([A-Z]+)([ ](.*))?$");
	
	private MultiStreamProxy multiStreamProxy;

	/**
	 * Set by createRealStreamsProxy; when true, getStreamsProxy hides the proxy by returning null.
	 */
	boolean noConsole;
	
	private IStreamsProxy realStreamsProxy;
	/**
	 * Runnables queued by runWhenCreated before initialization; doPostInitialization runs them
	 * once and then drops the list.
	 */
	private List<Runnable> postInitializationRunnables;
	private boolean initialized;
    private MessageDispatcher messageDispatcher;
    private PrologStatusEventListenerSupport prologStatusEventListenerSupport;

	/**
	 * Only ITEMS lines that carry an argument are acted on; every other line, and ITEMS without an
	 * argument, is ignored.
	 */
	private LineDispatcher.ILineListener toplevelMessageListener = new LineDispatcher.ILineListener() {
        public void handleClose(LineDispatcher lineDispatcher) {
        }

        public void handleLine(String data, final LineDispatcher lineDispatcher) {
            final Matcher eventMatcher = toplevelEventPattern.matcher(data);
            if (eventMatcher.find()) {
                    String cmd = eventMatcher.group(1);
                    if ("ITEMS".equals(cmd)) {
                            String items = eventMatcher.group(3);
                            if (items != null) {
                                // A limit of -1 keeps trailing empty fields, so "a%%" yields three
                                // items "a", "", "", each then unquoted.
                                String[] strings = items.split("\\%", -1);
                                String[] items1 = new String[strings.length];
                                for (int i = 0; i < strings.length; i++) {
                                        items1[i] = TargetEvent.unquote(strings[i]);
                                }
                                handleToplevelItems(items1);
                                return;
                            }
                    }
            }
        }
	};
	private PrologDebugTarget prologDebugTarget;
	private List<String> queuedText;
	private boolean registered;
	private PrologProcessCoverageProviderSupport coverageProviderSupport;
	private PrologProcessProfileProviderSupport profileProviderSupport;
	
	/**
	 * Called from createStreamsProxy, so the flag is already set when the constructor's
	 * doPostInitialization asserts it; the finally block sets it even if creating the status
	 * support throws.
	 */
	void ensureInitialized() {
		synchronized (this) {
			if (!initialized) {
				try {
					initPrologStatusEventListenerSupport();
				} finally {
					initialized = true;
				}
			}
		}
	}
	
	@Override
	protected void terminated() {
		super.terminated();
		// Notifies the model manager only after the superclass has recorded termination.
		fireToplevelEvent(new ToplevelEvent(this, ToplevelEvent.TERMINATED));
	}

	protected void handleToplevelItems(String args[]) {
		fireToplevelEvent(new ToplevelEvent(this, args));
	}
	
	private void fireToplevelEvent(ToplevelEvent event) {
		PrologModelManager.getPrologModelManager().handleToplevelEvent(event);
	}

	protected IStreamsProxy createStreamsProxy() {
		ensureInitialized();
		return createRealStreamsProxy();
	}

	public IStreamsProxy getStreamsProxy() {
		assert initialized;
		if (noConsole) {
			return null;
		}
		return realStreamsProxy;
	}

	/**
	 * doPostInitialization must come after super(...), which has already set up the streams proxy.
	 */
	public PrologRuntimeProcess(ILaunch launch, Process process, String name, Map attributes) {
		super(launch, process, name, attributes);
		doPostInitialization();
	}
	
	/**
	 * Queued runnables run while this object's lock is held; the list is cleared first so it is
	 * only ever run once.
	 */
	private void doPostInitialization() {
		synchronized (this) {
			assert initialized;
			initialized = true;

			if (postInitializationRunnables != null) {
				List<Runnable> runnables = this.postInitializationRunnables;
				this.postInitializationRunnables = null; // once only
				
				for (Runnable r : runnables) {
					r.run();
				}
			}
		}
	}

	/**
	 * Creates at most one StreamsProxy, with UTF-8, over the system process. On creation noConsole
	 * becomes true unless the ATTR_NO_CONSOLE attribute is exactly "false"; a missing attribute
	 * (null) also turns the console off.
	 */
	private IStreamsProxy createRealStreamsProxy() {
        String encoding = "UTF-8";

        synchronized (this) {
			if (realStreamsProxy == null) {
				realStreamsProxy = new StreamsProxy(getSystemProcess(), encoding);
				if (noConsole || ! "false".equals(getAttribute(PrologRuntimeProcess.ATTR_NO_CONSOLE))) {
					noConsole = true;
				}
			}
		}
		return realStreamsProxy;
	}

	public static final String ATTR_NO_CONSOLE = "se.melnenex.sicstus.ATTR_USE_CONSOLE";
	

	/**
	 * Lazily wraps the single real proxy; every raw write in this class goes through this wrapper.
	 */
	public MultiStreamProxy getMultiStreamProxy() {
		synchronized (this) {
			if (multiStreamProxy == null) {
				multiStreamProxy = new MultiStreamProxy(createRealStreamsProxy());
			}
		}
		return multiStreamProxy;
	}
	
	/** Runnable will be called immediately if process is not in the process
	 * of being created.
	 * 
	 */
	public void runWhenCreated(Runnable runnable) {
		// The decision is made under the lock, but the runnable runs outside it, so it can call
		// back into this object.
		boolean runNow;
		synchronized(this) {
			assert initialized;
		  if (! initialized) {
			  if (this.postInitializationRunnables == null) {
				  this.postInitializationRunnables = new ArrayList<Runnable>(1);
			  }
			  this.postInitializationRunnables.add(runnable);
			  runNow = false;
		  } else {
			  runNow = true;
		  }
		}
		
		if (runNow) {
			runnable.run();
		}
	}

	/**
	 * Each call starts a new dispatcher that feeds lines from the reader to
	 * toplevelMessageListener.
	 */
	public void setToplevelEventStream(BufferedReader bufferedReader) {
		messageDispatcher = new MessageDispatcher(bufferedReader);
		messageDispatcher.addLineListener(toplevelMessageListener);
		messageDispatcher.start();
	}

	@Override
	public void terminate() throws DebugException {
		// Removes the supports' listeners before the superclass terminates the process.
		unregister();
		super.terminate();
	}

	private void unregister() {
		unregisterCoverageProviderSupport();
		unregisterProfileProviderSupport();
		unregisterPrologStatusEventListenerSupport();
	}

	/**
	 * Status support is registered before the coverage and profile supports; queued text is
	 * flushed last, once all three are in place.
	 */
	public void register() {
		registerPrologStatusEventListenerSupport();
		registerCoverageProviderSupport();
		registerProfileProviderSupport();
		doPostRegister();
	}

	private void doPostRegister() {
		synchronized (this) {
			// A second call to register() trips this assertion.
			assert !registered;
			registered = true;
		}
		// Flushing happens outside the lock so writes do not block other callers of sendText.
		sendQueuedText();
	}

	/**
	 * Each round copies and clears the queue under the lock, then writes the copy outside it. Text
	 * added during a write is sent in a later round. Once the queue is empty it is set to null;
	 * with registered now true, getQueuedText never recreates it, so later text is written
	 * directly.
	 */
	private void sendQueuedText() {
		for(;;) {
			String[] queued;
			synchronized (this) {
				if (queuedText == null || queuedText.size() == 0) {
					queuedText = null;
					break;
				}
				assert queuedText != null;
				queued = queuedText.toArray(new String[queuedText.size()]);
				queuedText.clear();
			}
			for (String s : queued) {
				sendTextRaw(s);
			}
		}
	}

	/**
	 * Returns the cached target, or the first PrologDebugTarget among the launch's targets, or
	 * null. If another thread cached a target first, that one is kept and returned.
	 */
	protected PrologDebugTarget getPrologDebugTarget() {
		PrologDebugTarget target;
		synchronized (this) {
			target = prologDebugTarget;
		}
		if (target==null) {
            // Look for the Prolog debug target among the launch's debug targets
            ILaunch launch = getLaunch();
            if (launch != null) {
                for(IDebugTarget debugTarget : launch.getDebugTargets()) {
                    if (debugTarget instanceof PrologDebugTarget) {
                        target = (PrologDebugTarget)debugTarget;
                        break;
                    }
                }
            }
            synchronized (this) {
                if (target!=null) {
					if (prologDebugTarget==null) {
						prologDebugTarget = target;
					} else {
						Utils.noop();
					}
				} 
				target = prologDebugTarget;
			}
		}

		return target;
	}

	/**
	 * Wraps the goal in a DO request and tries up to 10 sends, sleeping 2000 ms before each retry,
	 * so there are at most 9 sleeps (18 s). An interrupt stops the retries. On failure the goal is
	 * sent as a raw directive instead.
	 */
	public void sendGoal(String goal, IRequestListener listener) {
		String command = "DO Actions=[show(silent),command(ask)], " + goal;
		Request request = new Request(command, listener);
		int maxRetries = 10;
		int retryDelay = 2000;
		for (int conts = 0;conts<maxRetries;conts++) {
			if (conts>0) {
				try {
					Thread.sleep(retryDelay);
				} catch (InterruptedException e) {
					PluginLog.logError(e);
					break;
				}
			}
			Request res = sendRequest(request);
			if (res != null) {
				return;
			}
		}
		assert Utils.unexpected();
		sendText(goal, true);
	}

    public void sendText(String text) {
        sendText(text, false);
    }

    /**
     * A goal is wrapped as a directive, for example "foo" becomes ":-\nfoo\n". Any text is queued
     * while the process is not yet registered.
     */
    private void sendText(String text, boolean isGoal) {
        // text is queued until the process has been registered
        String textToSend;
        if (isGoal) {
            text = ":-\n" + text + "\n";
            textToSend = text;
        } else {
            textToSend = text;
        }
        synchronized (this) {
            List<String> queued = getQueuedText();
            if (queued != null) {
                queued.add(textToSend);
                return;
            }
            assert registered;
        }
        sendTextRaw(textToSend);
    }

    private void sendTextRaw(String text) {
        try {
            getMultiStreamProxy().write(text);
        } catch (IOException e) {
            PluginLog.logError(e);
        }
    }

    /**
     * The caller must hold the lock. The list is created only while unregistered; after
     * registration this returns null, which tells sendText to write directly.
     */
    private List<String> getQueuedText() {
        assert Thread.holdsLock(this);
        if (queuedText == null && !registered) {
            queuedText = new ArrayList<String>();

        }
        return queuedText;
    }
	
	private void initPrologStatusEventListenerSupport() {
		synchronized (this) {
			if (prologStatusEventListenerSupport == null) {
				prologStatusEventListenerSupport = new PrologStatusEventListenerSupport(this);
			} else {
				Utils.noop();
			}
		}
	}
	
    private void registerPrologStatusEventListenerSupport() {
		initPrologStatusEventListenerSupport();
		PrologStatusEventListenerSupport support = getPrologStatusEventListenerSupport();
		if (support != null) {
			support.register();
		} else {
			Utils.noop();
		}
	}

	private void unregisterPrologStatusEventListenerSupport() {
		PrologStatusEventListenerSupport support = getPrologStatusEventListenerSupport();
		if (support != null) {
			support.unregister();
		}
	}

	private PrologStatusEventListenerSupport getPrologStatusEventListenerSupport() {
		synchronized (this) {
			return prologStatusEventListenerSupport;
		}
	}

	/**
	 * Returns null when there is no support or no status has been received under that name.
	 */
	public PrologStatus getStatus(String string) {
		assert string!=null;
		PrologStatusEventListenerSupport support = getPrologStatusEventListenerSupport();
		if (support!=null) {
			return support.getStatus(string);
		} else {
			return null;
		}
	}

	public PrologStatus[] getStatuses() {
		PrologStatusEventListenerSupport support = getPrologStatusEventListenerSupport();
		if (support != null) {
			return support.getStatuses();
		} else {
			// Before the support exists, callers get the shared empty array instead of null.
			return PrologStatusEventListenerSupport.NO_PROLOG_STATUSES;
		}
	}

	public void registerStatusEventListener(IPrologStatusEventListener listener) {
		PrologStatusEventListenerSupport support = this.getPrologStatusEventListenerSupport();
		if (support != null) {
			support.registerStatusEventListener(listener);
		} else {
			Utils.noop();
		}
	}

	public void unRegisterStatusEventListener(IPrologStatusEventListener listener) {
		PrologStatusEventListenerSupport support = this.getPrologStatusEventListenerSupport();
		if (support != null) {
			support.unRegisterStatusEventListener(listener);
		}
	}

	/**
	 * Returns the same request once the debug target accepts it. Returns null if no target is
	 * found or the send throws, with the error logged; sendGoal retries on null.
	 */
	public Request sendRequest(Request theRequest) {
		assert theRequest != null;
		PrologDebugTarget target = getPrologDebugTarget();
		if (target != null) {
			try {
				target.sendRequest(theRequest);
				return theRequest;
			} catch (DebugException e) {
				PluginLog.logError(e);
			}
		}
		return null;
	}
	
	/**
	 * Creates the coverage support at most once and returns the existing instance on later calls.
	 */
	private PrologProcessCoverageProviderSupport initCoverageProviderSupport() {
		synchronized (this) {
			if (coverageProviderSupport == null) {
				coverageProviderSupport = new PrologProcessCoverageProviderSupport(this);
			} else {
				Utils.noop();
			}
			return coverageProviderSupport;
		}
	}

	private PrologProcessProfileProviderSupport initProfileProviderSupport() {
		synchronized (this) {
			if (profileProviderSupport == null) {
				profileProviderSupport = new PrologProcessProfileProviderSupport(this);
			} else {
				Utils.noop();
			}
			return profileProviderSupport;
		}
	}

	
	private void registerCoverageProviderSupport() {
		initCoverageProviderSupport();
		PrologProcessCoverageProviderSupport support = getCoverageProviderSupport();
		if (support != null) {
			support.register();
		} else {
			Utils.noop();
		}
	}

	private void unregisterCoverageProviderSupport() {
		PrologProcessCoverageProviderSupport support = getCoverageProviderSupport();
		if (support != null) {
			support.unregister();
		}
	}

	private void registerProfileProviderSupport() {
		initProfileProviderSupport();
		PrologProcessProfileProviderSupport support = getProfileProviderSupport();
		if (support != null) {
			support.register();
		} else {
			Utils.noop();
		}
	}

	private void unregisterProfileProviderSupport() {
		PrologProcessProfileProviderSupport support = getProfileProviderSupport();
		if (support != null) {
			support.unregister();
		}
	}

	/**
	 * With assertions disabled this returns null until register() has created the support.
	 */
	private PrologProcessCoverageProviderSupport getCoverageProviderSupport() {
		synchronized(this) {
			PrologProcessCoverageProviderSupport support = this.coverageProviderSupport;
			assert Utils.expect(support != null);
			assert support != null;
			return support;
		}
	}

	private PrologProcessProfileProviderSupport getProfileProviderSupport() {
		PrologProcessProfileProviderSupport support;
		synchronized (this) {
			support = this.profileProviderSupport;
			if (support == null) {
				Utils.noop();
			}
		}
		assert support != null;
		return support;
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public Object getAdapter(Class adapter) {
		if (ICoverageProvider.class == adapter) {
			return getCoverageProviderSupport();
		}
		if (IProfileProvider.class == adapter) {
			return getProfileProviderSupport();
		}
		return super.getAdapter(adapter);
	}
}
