/*
 * Stands in, within the Eclipse debug model, for a SICStus Prolog process that runs separately and
 * that this object neither starts nor can stop. Console input is not written to a local pipe: it
 * is wrapped as tunnel requests and sent through the launch's PrologDebugTarget, which is found
 * lazily and cached. A reader passed to setToplevelEventStream is watched for TOPLEVELEVENT ITEMS
 * lines, which become ToplevelEvents for the PrologModelManager. After construction, register()
 * must be called to start the status, coverage and profile support and to listen for debug events.
 * terminated() fires TERMINATE once and undoes that registration; it runs when the process's own
 * target reports termination.
 */
package se.melnenex.sicstus.launching;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IDisconnect;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.debug.core.model.IStreamsProxy2;

import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.ToplevelEvent;
import se.melnenex.sicstus.core.coverage.ICoverageProvider;
import se.melnenex.sicstus.core.coverage.IProfileProvider;
import se.melnenex.sicstus.debug.core.model.IPrologStatusEventListener;
import se.melnenex.sicstus.debug.core.model.IRequestListener;
import se.melnenex.sicstus.debug.core.model.ITargetEventListener;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;
import se.melnenex.sicstus.debug.core.model.Request;
import se.melnenex.sicstus.debug.core.model.TargetEvent;
import se.melnenex.sicstus.debug.core.model.TunnelRequest;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.LineDispatcher;
import se.melnenex.sicstus.utils.MessageDispatcher;
import se.melnenex.sicstus.utils.Utils;

/**
 * The 'remote prolog process' manages the case where SICStus Prolog runs in a
 * separate process.
 */
public class RemotePrologProcess
    extends PlatformObject
    implements IPrologProcess, IDisconnect, ITargetEventListener {
    
    /**
     * Created in the constructor, so the status methods below find it non-null before register()
     * runs.
     */
    private PrologStatusEventListenerSupport prologStatusEventListenerSupport;
    /**
     * Group 1 is the upper-case command word and group 3 the optional payload after one space; for
     * example "TOPLEVELEVENT ITEMS a%b" gives "ITEMS" and "a%b". The code uses find(), so text may
     * come before the keyword, but the payload runs to the end of the line.
     */
    private final static Pattern toplevelEventPattern =
        Pattern.compile("TOPLEVELEVENT[ \t]+([A-Z]+)([ ](.*))?$");

    /**
     * Lets terminated() fire the TERMINATE debug event at most once, however many termination
     * notices arrive.
     */
    private boolean fTerminated = false;
    private ILaunch launch;
    /**
     * Created lazily, under the instance lock, by getMultiStreamProxy.
     */
    private MultiStreamProxy multiStreamProxy;
    /**
     * Replaced by each call to setToplevelEventStream.
     */
    private MessageDispatcher messageDispatcher;

    /**
     * Ignores lines that don't match, commands other than ITEMS, and ITEMS without a payload, so
     * only well-formed item lists reach handleToplevelItems.
     */
    private LineDispatcher.ILineListener toplevelMessageListener =
        new LineDispatcher.ILineListener() {
            public void handleClose(LineDispatcher lineDispatcher) {
            }
            public void handleLine(String data, LineDispatcher lineDispatcher) {
                Matcher eventMatcher = toplevelEventPattern.matcher(data);
                if (!eventMatcher.find()) return;
                String cmd = eventMatcher.group(1);
                if (!("ITEMS".equals(cmd))) return;
                String cmdData = eventMatcher.group(3);
                if (cmdData == null) return;
                // The limit of -1 keeps trailing empty fields, so "a%%" yields three items, "a",
                // "" and "", each then passed through TargetEvent.unquote.
                String[] strings = cmdData.split("\\%", -1);
                String[] items = new String[strings.length];
                for (int i = 0 ; i < strings.length ; i++) {
                    items[i] = TargetEvent.unquote(strings[i]);
                }
                handleToplevelItems(items);
            }
        };

    /**
     * Subclasses may override this hook; by default the items go to the model manager as a
     * ToplevelEvent whose source is this process.
     */
    protected void handleToplevelItems(String[] items) {
        fireToplevelEvent(new ToplevelEvent(this, items));
    }
    
    private void fireToplevelEvent(ToplevelEvent event) {
        PrologModelManager.getPrologModelManager().handleToplevelEvent(event);
    }

    /**
     * Only the launch is kept. The object is not yet added to the launch or listening for events
     * until register() is called.
     */
    @SuppressWarnings({ "unused", "null" })
    public RemotePrologProcess(ILaunch launch,
                               int port,
                               ILaunchConfiguration launchConfiguration) {
        assert launch != null;
        this.launch = launch;
        initPrologStatusEventListenerSupport();
    }

    /**
     * Builds an ERROR status tagged with the plugin identifier, carrying the given code, message
     * and cause.
     */
    protected static IStatus getStatus(String message,
                                       Throwable exception,
                                       int code) {
        return new Status(IStatus.ERROR,
                          Plugin.getUniqueIdentifier(),
                          code,
                          message,
                          exception);
    }

    /**
     * No exit code is available for a process that runs elsewhere, so zero is reported.
     */
    public int getExitValue() throws DebugException {
        return 0;
    }

    public String getLabel() {
        return "Remote Prolog Process";
    }

    public ILaunch getLaunch() {
        return launch;
    }

    /**
     * The process cannot be stopped from here: terminate() does nothing, and termination is only
     * observed through terminated().
     */
    public boolean canTerminate() {
        return false;
    }

    public boolean isTerminated() {
        return fTerminated;
    }

    public void terminate() throws DebugException {
    }

    /**
     * The flag keeps the TERMINATE event to one, but unregister() runs on every call, so a second
     * notice unregisters again.
     */
    public void terminated() {
        if (!fTerminated) {
            fTerminated = true;
            fireTerminateEvent();
        }
        unregister();
    }

    /**
     * When DebugPlugin has no default instance, the event is dropped.
     */
    protected void fireEvent(DebugEvent event) {
        DebugPlugin manager= DebugPlugin.getDefault();
        if (manager != null) {
            manager.fireDebugEventSet(new DebugEvent[] { event });
        }
    }

    // TODO: maybe it makes sense to do this later, in register?
    protected void fireCreationEvent() {
        // Fired from register() only after the process has been added to its launch.
        fireEvent(new DebugEvent(this, DebugEvent.CREATE));
    }

    protected void fireTerminateEvent() {
        fireEvent(new DebugEvent(this, DebugEvent.TERMINATE));
    }

    protected void fireChangeEvent() {
        fireEvent(new DebugEvent(this, DebugEvent.CHANGE));
    }

    /**
     * Synchronized so that concurrent callers share a single proxy wrapped around the tunnel-based
     * streams proxy.
     */
    public MultiStreamProxy getMultiStreamProxy() {
        synchronized(this) {
            if (null == multiStreamProxy) {
                multiStreamProxy =
                    new MultiStreamProxy(createRealStreamsProxy());
            }
            return multiStreamProxy;
        }
    }

    /**
     * Neither stream monitor exists, so output is not read through this proxy. Input and close go
     * to the debug target as TunnelRequests on INPUT_STREAM_NAME. Without a target, both return
     * quietly and the input is dropped.
     */
    private IStreamsProxy createRealStreamsProxy() {
        return new IStreamsProxy2() {
            /**
             * @see IStreamsProxy#getErrorStreamMonitor()
             */
            public IStreamMonitor getErrorStreamMonitor() {
                return null;
            }
            
            /**
             * @see IStreamsProxy#getOutputStreamMonitor()
             */
            public IStreamMonitor getOutputStreamMonitor() {
                return null;
            }
            
            /**
             * @see IStreamsProxy2#closeInputStream()
             */
            public void closeInputStream() throws IOException {
                // getPrologDebugTarget is called twice here. It returns the cached target, so both
                // calls yield the same object once a target has been found.
                if (getPrologDebugTarget() != null) {
                    TunnelRequest request =
                        TunnelRequest.closeRequest(INPUT_STREAM_NAME);
                    try {
                        // TODO: use tunnel instead.
                        getPrologDebugTarget().sendRequest(request);
                    } catch (DebugException e) {
                        PluginLog.logError(e);
                        throwIOException(e);
                    }
                }
            }
            
            public void write(String input) throws IOException {
                assert input != null;
                // TODO: filter out some of the input?
                if (input.length() > 0 && getPrologDebugTarget() != null) {
                    // Empty strings are skipped before this point, so no empty append request is
                    // ever sent.
                    TunnelRequest request = TunnelRequest.appendRequest(INPUT_STREAM_NAME, input);
                    try {
                        // TODO: use tunnel instead.
                        getPrologDebugTarget().sendRequest(request);
                    } catch (DebugException e) {
                        PluginLog.logError(e);
                        throwIOException(e);
                    }
                }
            }

            // The IStreamsProxy methods may only throw IOException, so the DebugException is
            // attached as its cause; it has already been logged.
            private void throwIOException(DebugException e) throws IOException {
                IOException ioException = new IOException();
                ioException.initCause(e);
                throw ioException;
            }
        };
    }

    /**
     * Each call starts a new dispatcher on the reader, with the ITEMS listener attached before
     * start() so that early lines are not missed.
     */
    public void setToplevelEventStream(BufferedReader bufferedReader) {
        messageDispatcher = new MessageDispatcher(bufferedReader);
        messageDispatcher.addLineListener(toplevelMessageListener);
        messageDispatcher.start();
    }
    

    /**
     * Runs the task at once, on the caller's thread.
     */
    public void runWhenCreated(Runnable runnable) {
        // remote process is already created when we know about it
        runnable.run();
    }

    /**
     * Returns null; callers reach the process's streams through getMultiStreamProxy.
     */
    public IStreamsProxy getStreamsProxy() {
        return null;
    }

    /**
     * Setting a key to its present non-null value returns early without an event. A null value is
     * always stored and always fires CHANGE. The event is fired after the lock is released.
     */
    public void setAttribute(String key, String value) {
        synchronized(this) {
            if (attributes == null) {
                attributes = new HashMap<String, String>(5);
            }
            String origVal = attributes.get(key);
            if (origVal != null && origVal.equals(value)) {
                return; // no real change
            }
            attributes.put(key, value);
        }
        fireChangeEvent();
    }

    public String getAttribute(String key) {
        synchronized(this) {
            if (attributes != null) {
                return attributes.get(key);
            } else {
                return null;
            }
        }
    }

    private Map<String, String> attributes;

    /**
     * Acts only on TERMINATE events whose source is a PrologDebugTarget that reports this object
     * as its process. A null entry in the event array is skipped.
     */
    private IDebugEventSetListener
        debugEventListener = new IDebugEventSetListener() {
            public void handleDebugEvents(DebugEvent[] events) {
                for (DebugEvent event : events) {
                    if (event == null) continue;
                    if (event.getKind() != DebugEvent.TERMINATE) continue;
                    Object eventSource = event.getSource();
                    if (!(eventSource instanceof PrologDebugTarget)) continue;
                    PrologDebugTarget target = (PrologDebugTarget)eventSource;
                    IProcess targetProcess = target.getProcess();
                    if (targetProcess != RemotePrologProcess.this) continue;
                    terminated();
                }
            }
        };

    /**
     * The three support objects are registered first, then the process joins the launch and fires
     * CREATE, and the debug event listener is added last.
     */
    public void register() {
        registerPrologStatusEventListenerSupport();
        registerCoverageProviderSupport();
        registerProfileProviderSupport();
        launch.addProcess(this);
        fireCreationEvent();
        // TODO: should this be earlier or later?
        DebugPlugin manager = DebugPlugin.getDefault();
        if (null != manager) {
            manager.addDebugEventListener(debugEventListener);
        }
    }

    /**
     * Reverses the registration done in register(); the process stays in its launch.
     */
    protected void unregister() {
        unregisterCoverageProviderSupport();
        unregisterProfileProviderSupport();
        unregisterPrologStatusEventListenerSupport();
        DebugPlugin manager = DebugPlugin.getDefault();
        if (null != manager) {
            manager.removeDebugEventListener(debugEventListener);
        }
    }

    /**
     * Disconnecting is not supported: disconnect() does nothing and isDisconnected() is always
     * false.
     */
    public boolean canDisconnect() {
        return false;
    }

    public void disconnect() throws DebugException {
    }

    public boolean isDisconnected() {
        return false;
    }

    /**
     * The Prolog stream that tunnelled input is appended to and closed on.
     */
    protected String INPUT_STREAM_NAME = "user_input";

    /**
     * Target events for other processes are ignored. Only the data "terminated" acts; anything
     * else does nothing.
     */
    public void handleEvent(TargetEvent event) {
        PrologDebugTarget target = event.getTarget();
        IProcess targetProcess = target.getProcess();
        if (targetProcess != this) return; // not for us
        if ("terminated".equals(event.getData())) {
            terminated();
        } else {
            Utils.noop();
        }
    }

    /**
     * Cached by getPrologDebugTarget once found; it is never cleared.
     */
    private PrologDebugTarget prologDebugTarget;

    /**
     * The cached target is read under the lock. If it is null, the launch's debug targets are
     * scanned without the lock, and the first PrologDebugTarget is taken. Back under the lock, it
     * is stored only if no other thread stored one meanwhile, and the stored value is returned, so
     * callers always see the same target. The result is null while the launch has no such target.
     */
    protected PrologDebugTarget getPrologDebugTarget() {
        PrologDebugTarget target;
        synchronized(this) {
            target = this.prologDebugTarget;
        }
        if (target != null) return target; // common case
        ILaunch processLaunch = getLaunch();
        if (processLaunch != null) {
            for (IDebugTarget debugTarget : processLaunch.getDebugTargets()) {
                if (!(debugTarget instanceof PrologDebugTarget)) continue;
                target = (PrologDebugTarget)debugTarget;
                break;
            }
        }
        synchronized(this) {
            if (target != null && null == this.prologDebugTarget) {
                this.prologDebugTarget = target;
            } else {
                Utils.noop();
            }
            target = this.prologDebugTarget;
        }
        return target;
    }

    /**
     * The goal is prefixed with a directive header and sent as a Request. If sendRequest returns
     * null, because no target was found or sending failed, the bare text is written as a goal on
     * the input stream instead.
     */
    public void sendGoal(String text,
                         IRequestListener requestListener) {
        String goalText = "DO Actions=[show(silent),command(ask)], " + text;
        Request request =
            new Request(goalText,
                        requestListener);
        Request sentRequest = sendRequest(request);
        if (sentRequest == null) {
            Utils.noop();
            sendText(text, true);
        }
    }

    public void sendText(String text) {
        sendText(text, false);
    }

    /**
     * 
     * @param text
     * @param isGoal true - send as goal, false - send as text.
     */
    private void sendText(String text, boolean isGoal) {
        try {
            // A goal "foo." goes out as ":-\nfoo.\n"; plain text is written unchanged.
            String textToSend = isGoal ? ":-\n" + text + "\n" : text;
            getMultiStreamProxy().write(textToSend);
        } catch (IOException e) {
            PluginLog.logError(e);
        }
    }

    /**
     * Idempotent: the support object is created only once, under the instance lock.
     */
    private void initPrologStatusEventListenerSupport() {
        synchronized(this) {
            if (null == prologStatusEventListenerSupport) {
                prologStatusEventListenerSupport =
                    new PrologStatusEventListenerSupport(this);
            } else {
                Utils.noop();
            }
            return;
        }
    }

    /**
     * Calls init first, so registering works even if the field were still unset.
     */
    private void registerPrologStatusEventListenerSupport() {
        initPrologStatusEventListenerSupport();
        PrologStatusEventListenerSupport listenerSupport =
            getPrologStatusEventListenerSupport();
        if (null != listenerSupport) {
            listenerSupport.register();
        } else {
            Utils.noop();
        }
    }

    private void unregisterPrologStatusEventListenerSupport() {
        PrologStatusEventListenerSupport listenerSupport =
            getPrologStatusEventListenerSupport();
        if (null != listenerSupport) {
            listenerSupport.unregister();
        }
    }

    private PrologStatusEventListenerSupport getPrologStatusEventListenerSupport() {
        synchronized(this) {
            return prologStatusEventListenerSupport;
        }
    }

    /**
     * Returns the named status from the support object, or null if there is none.
     */
    public PrologDebugTarget.PrologStatus getStatus(String name) {
        assert name != null;
        PrologStatusEventListenerSupport prologStatusEventListenerSupport =
            getPrologStatusEventListenerSupport();
        if (null != prologStatusEventListenerSupport) {
            return prologStatusEventListenerSupport.getStatus(name);
        }
        return null;
    }

    /**
     * Falls back to the shared empty-array constant rather than null.
     */
    public PrologDebugTarget.PrologStatus[] getStatuses() {
        PrologStatusEventListenerSupport prologStatusEventListenerSupport =
            getPrologStatusEventListenerSupport();
        if (null != prologStatusEventListenerSupport) {
            return prologStatusEventListenerSupport.getStatuses();
        } else {
            return PrologStatusEventListenerSupport.NO_PROLOG_STATUSES;
        }
    }

    public void registerStatusEventListener(IPrologStatusEventListener listener) {
        PrologStatusEventListenerSupport prologStatusEventListenerSupport =
            getPrologStatusEventListenerSupport();
        if (null != prologStatusEventListenerSupport) {
            prologStatusEventListenerSupport.registerStatusEventListener(listener);
        }
    }

    public void unRegisterStatusEventListener(IPrologStatusEventListener listener) {
        PrologStatusEventListenerSupport prologStatusEventListenerSupport =
            getPrologStatusEventListenerSupport();
        if (null != prologStatusEventListenerSupport) {
            prologStatusEventListenerSupport.unRegisterStatusEventListener(listener);
        }
    }

    /**
     * Returns the same request once it is handed to the target. It returns null when no target
     * exists or the target throws DebugException, which is logged.
     */
    public Request sendRequest(Request request) {
        assert request != null;
        PrologDebugTarget debugTarget = getPrologDebugTarget();
        if (debugTarget != null) {
            try {
                debugTarget.sendRequest(request);
                return request;
            } catch (DebugException e) {
                PluginLog.logError(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Created and registered in register(); getAdapter asks for it by way of
     * getCoverageProviderSupport.
     */
    private PrologProcessCoverageProviderSupport coverageProviderSupport;

    /**
     * Same lazy pattern as the status support, returning the instance it created or found.
     */
    private PrologProcessCoverageProviderSupport initCoverageProviderSupport() {
        synchronized (this) {
            if (null == coverageProviderSupport) {
                coverageProviderSupport =
                    new PrologProcessCoverageProviderSupport(this);
            } else {
                Utils.noop();
            }
            return coverageProviderSupport;
        }
    }

    private PrologProcessProfileProviderSupport
        profileProviderSupport;

    private PrologProcessProfileProviderSupport
    initProfileProviderSupport() {
        synchronized(this) {
            if (profileProviderSupport == null) {
                profileProviderSupport =
                    new PrologProcessProfileProviderSupport(this);
            } else {
                Utils.noop();
            }
            return profileProviderSupport;
        }
    }

    private void registerCoverageProviderSupport() {
        initCoverageProviderSupport();
        PrologProcessCoverageProviderSupport listenerSupport =
            getCoverageProviderSupport();
        if (null != listenerSupport) {
            listenerSupport.register();
        } else {
            Utils.noop();
        }
    }

    private void registerProfileProviderSupport() {
        initProfileProviderSupport();
        PrologProcessProfileProviderSupport listenerSupport =
            getProfileProviderSupport();
        if (null != listenerSupport) {
            listenerSupport.register();
        } else {
            Utils.noop();
        }
    }

    private void unregisterCoverageProviderSupport() {
        PrologProcessCoverageProviderSupport listenerSupport =
            getCoverageProviderSupport();
        if (null != listenerSupport) {
            listenerSupport.unregister();
        }
    }

    private void unregisterProfileProviderSupport() {
        PrologProcessProfileProviderSupport listenerSupport =
            getProfileProviderSupport();
        if (null != listenerSupport) {
            listenerSupport.unregister();
        }
    }

    /**
     * Asserts that register() has already created the support object. With assertions disabled, it
     * returns null before that point.
     */
    private PrologProcessCoverageProviderSupport getCoverageProviderSupport() {
        PrologProcessCoverageProviderSupport listenerSupport;
        synchronized(this) {
            listenerSupport = coverageProviderSupport;
            if (null == listenerSupport) {
                Utils.noop();
            }
        }
                
        assert null != listenerSupport;
        return listenerSupport;
    }

    private PrologProcessProfileProviderSupport getProfileProviderSupport() {
        PrologProcessProfileProviderSupport listenerSupport;
        synchronized(this) {
            listenerSupport = profileProviderSupport;
            if (null == listenerSupport) {
                Utils.noop();
            }
        }
        assert null != listenerSupport;
        return listenerSupport;
    }

    // TODO: do not use IPrologProcess extension methods like this!
    @SuppressWarnings("unchecked")
    @Override
    public Object getAdapter(Class adapter) {
        // Adapter classes are matched by identity: the coverage and profile interfaces map to
        // their support objects, and any other class goes to PlatformObject.
        if (ICoverageProvider.class == adapter) {
            return getCoverageProviderSupport();
        } else if (IProfileProvider.class == adapter) {
            return getProfileProviderSupport();
        } else {
            return super.getAdapter(adapter);
        }
    }
    
}
