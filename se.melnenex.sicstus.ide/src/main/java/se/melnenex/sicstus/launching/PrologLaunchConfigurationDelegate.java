/*
 * Launches a Prolog top-level for a run or debug launch by first opening a server socket and then
 * starting, or waiting for, the Prolog side that will connect to it. launch() wraps connect(),
 * which picks the port, binds the socket, adds a SocketListenConnectorProcess to the launch and
 * registers a debug event listener. When that process reports it is ready to accept a connection,
 * the listener removes itself and creates the top-level process. That is either a local executable
 * given host:port and protocol versions through --spider, or a RemotePrologProcess for remote
 * attach, and it is handed to the listening process. Failures terminate the listening process and
 * show an error dialog.
 */
package se.melnenex.sicstus.launching;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

import se.melnenex.sicstus.core.CreateTermUtils;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;
import se.melnenex.sicstus.epl.org.eclipse.jdt.internal.launching.SocketListenConnectorProcess;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.utils.Utils;

public class PrologLaunchConfigurationDelegate extends LaunchConfigurationDelegate {

    public static final String ATTR_PREFIX = "";

    public static final String ATTR_EXECUTABLE = "ATTR_EXECUTABLE";

    public static final String ATTR_GOAL = "ATTR_GOAL";

    public static final String ATTR_WORKING_DIRECTORY = "ATTR_WORKING_DIRECTORY";

    /**
     * Launch configuration key for the listening port; when it is absent, connect falls back to
     * the port derived from the preferences.
     */
    public static final String ATTR_PORT = "PORT";

    /**
     * Boolean launch configuration key; when true, connect listens on all interfaces and creates a
     * RemotePrologProcess instead of starting a local executable.
     */
    public static final String ATTR_REMOTE_ATTACH = "REMOTE_ATTACH";
    
    public static final String ATTR_ATTACH_TOPLEVEL = "ATTR_ATTACH_TOPLEVEL";

    public static final String ATTR_ATTACH_TOPLEVEL_ID = "ATTR_ATTACH_TOPLEVEL_ID";

    public static final String ATTR_ATTACH_TO_TOPLEVEL_VIEW = "ATTR_ATTACH_TO_TOPLEVEL_VIEW";
    
    public static final String ATTR_ATTACH_TOPLEVEL_VIEW = "ATTR_ATTACH_TOPLEVEL_VIEW";

    public static final String TEMPLATE_ATTR_ADDR_PORT = "${PORT}";
    /**
     * Pattern.quote makes the placeholder match literally as a regex, so characters such as $ and
     * braces are not read as regex syntax.
     */
    public static final String REGEXP_ATTR_ADDR_PORT = Pattern.quote(TEMPLATE_ATTR_ADDR_PORT);
    
    public static final String TEMPLATE_ATTR_ADDR_HOST = "${HOST}";
    public static final String REGEXP_ATTR_ADDR_HOST = Pattern.quote(TEMPLATE_ATTR_ADDR_HOST);
    
    public static final String TEMPLATE_ATTR_LOG_ADDR_PORT = "${LOG_PORT}";
    public static final String REGEXP_ATTR_LOG_ADDR_PORT = Pattern.quote(TEMPLATE_ATTR_LOG_ADDR_PORT);
    
    public static final String TEMPLATE_ATTR_LOG_ADDR_HOST = "${LOG_HOST}";
    public static final String REGEXP_ATTR_LOG_ADDR_HOST = Pattern.quote(TEMPLATE_ATTR_LOG_ADDR_HOST);
    
    public static final String TEMPLATE_ATTR_ADDR_VERSION_ = "${VERSION}";
    public static final String REGEXP_ATTR_ADDR_VERSION_ = Pattern.quote(TEMPLATE_ATTR_ADDR_VERSION_);
    
    public static final String DEFAULT_HOST = "";
    /**
     * Port 0 lets the operating system choose a free port; connect reads the actual port back from
     * the bound socket.
     */
    public static final int DEFAULT_PORT = 0; // any socket

    /**
     * Used for remote attach only when the preference value is outside 0 to 65535.
     */
    public static final int ATTACH_DEFAULT_PORT = 47001;
    
    public static final String DEFAULT_LOG_HOST = "";
    public static final int DEFAULT_LOG_PORT = 47002;


    /**
     * Sent with SPIDER_PROTOCOL_VERSION in the version(Min, Used) term of the --spider argument.
     */
    private static final int SPIDER_PROTOCOL_VERSION_MIN_SUPPORTED = 1; // Protocol version from which we support historical Spider functionality
    private static final int SPIDER_PROTOCOL_VERSION = 5; // Spider Protocol version implemented
    

    public static final String ATTR_LICENSE_SITE = "ATTR_LICENSE_SITE";
    public static final String ATTR_LICENSE_CODE = "ATTR_LICENSE_CODE";
    public static final String ATTR_LICENSE_EXPIRATION = "ATTR_LICENSE_EXPIRATION";

    /**
     * Switches the launch perspective for this configuration type and mode, then returns a plain
     * Launch with no source locator.
     */
    @Override
    public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) throws CoreException {
        DebugUITools.setLaunchPerspective(configuration.getType(), mode, "se.melnenex.sicstus.perspective.id.prologDebug");
        return new Launch(configuration, mode, null);
    }

    @Override
    public void launch(ILaunchConfiguration configuration, String mode,
            ILaunch launch, IProgressMonitor monitor) throws CoreException {
        // Only run and debug modes are accepted; any other mode fails here before any socket is
        // opened.
        Assert.isLegal(ILaunchManager.RUN_MODE.equals(mode)
                || ILaunchManager.DEBUG_MODE.equals(mode));

        // A null monitor is replaced so the rest of the method can call it without checks.
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        final int totalWorkUnits = 3;
        monitor.beginTask("PrologLaunchConfigurationDelegate Task Label",
                totalWorkUnits);
        try {
            // A cancelled launch returns before any socket is opened, and the finally block still
            // calls done.
            if (monitor.isCanceled()) {
                return;
            }
            monitor.subTask("Subtask 1");
            connect(monitor, launch);

        }
        finally {
            monitor.done();
        }

    }

    /**
     * Holds the most recently opened server socket; each call to startListening overwrites it.
     */
    private ServerSocket fServerSocket = null;

    private ServerSocket startListening(int port,
            boolean localOnly) throws IOException {
        // Local launches bind to the loopback address, given by InetAddress.getByName(null), so
        // only this machine can connect; the other branch accepts connections on all interfaces
        // with the default backlog.
        if (localOnly) {
            // maximum queue length for incoming connections; bound to the loopback address
            int backlog = 50;
            fServerSocket =  new ServerSocket(port, backlog, InetAddress.getByName(null));
        }
        else {
            fServerSocket = new ServerSocket(port);
        }
        return fServerSocket;
    }

    /**
     * Opens a listening socket and waits for the Prolog process to connect to it.
     * The Prolog process is started, or attached to, once the socket is bound.
     */
    private void connect(IProgressMonitor monitor, final ILaunch launch) throws CoreException {
        monitor.subTask("Connect sub-task");
        try {

            ILaunchConfiguration launchConfiguration = launch.getLaunchConfiguration();
            boolean remoteAttach = launchConfiguration != null ? launchConfiguration.getAttribute(ATTR_REMOTE_ATTACH, false) : false;

            monitor.subTask("Create listing socket sub-task");

            // The preference key depends on the mode, so attach and local launches keep separate
            // default ports.
            int preferencePort = Plugin.getDefault().getPreferenceStore().getInt(
                    remoteAttach ? "P_ATTACH_LISTENING_PORT" : "P_LISTENING_PORT"
            );

            assert Utils.expect(preferencePort >= 0 && preferencePort <= 65535);
            // Example: a preference of 70000 is out of range, so the result is 47001 for remote
            // attach and 0 for a local launch.
            int defaultPort = (preferencePort >= 0 && preferencePort <= 65535) ? preferencePort : (remoteAttach ? ATTACH_DEFAULT_PORT : DEFAULT_PORT);
            
            // A port stored in the launch configuration overrides the preference-derived default.
            int portSpec = launchConfiguration != null ? launchConfiguration.getAttribute(ATTR_PORT, defaultPort) : defaultPort;
            
            boolean localOnly = !remoteAttach;
            
            ServerSocket socket = startListening(
                    portSpec,
                    localOnly
                    );
            // When portSpec is 0, this is the port the system picked; that value is what the
            // Prolog side is told to connect to.
            final int localPort = socket.getLocalPort();

            monitor.subTask("Listening to port " + localPort + " sub-task");

            // new String gives a distinct lock object that cannot be shared with an interned
            // string literal elsewhere.
            final Object syncObject = new String("sync object");

            // The listening process receives syncObject, the same object the event listener locks
            // while it creates and hands over the top-level process.
            final SocketListenConnectorProcess socketListenProcess = new SocketListenConnectorProcess(launch, syncObject);
            
            // add the process to the launch before adding the debugEventListener
            launch.addProcess(socketListenProcess);

            DebugPlugin manager = DebugPlugin.getDefault();
            final IDebugEventSetListener listener = new IDebugEventSetListener() {
                public void handleDebugEvents(DebugEvent[] events) {
                    for (DebugEvent event : events) {
                        if (event == null) {
                            continue;
                        }
                        // Only events whose source is this launch's listening process are handled;
                        // all other events are skipped.
                        if (event.getSource() == socketListenProcess) {
                            // listening socket bound: launch or attach to the Prolog process
                            if ((event.getKind() == DebugEvent.MODEL_SPECIFIC) &&
                                    (event.getDetail() == PrologDebugTarget.DETAIL_CONFIG_READY_TO_ACCEPT_REMOTE_VM_CONNECTION)) 
                            {
                                try {
                                    // The listener removes itself before launching, so a repeated
                                    // ready event cannot start a second top-level process.
                                    DebugPlugin.getDefault().removeDebugEventListener(this);
                                    
                                    synchronized(syncObject) {
                                        // Remote attach creates a RemotePrologProcess on the bound
                                        // port; otherwise a local Prolog executable is started and
                                        // told the port.
                                        IProcess toplevelProcess = remoteAttach ?
                                                readyToAcceptRemote(launch, localPort) :
                                                    readyToAccept(launch, localPort);
                                                
                                        if (toplevelProcess != null) {
                                            socketListenProcess.setToplevelProcess(toplevelProcess);
                                        }
                                        // A null process arises when the configuration is missing
                                        // or has no executable; abort then throws a CoreException,
                                        // which the catch below reports.
                                        if (toplevelProcess == null) {
                                            boolean ignoreNullProcess = false;
                                            if (!ignoreNullProcess) {
                                                abort("Could not launch", null, 44);
                                            }
                                        }
                                    }
                                } catch (final IOException e) {
                                    // Debug events may arrive off the UI thread, so the listening
                                    // process is terminated here and the dialog is posted with
                                    // asyncExec to the display thread.
                                    PluginLog.logError(e);
                                    try {
                                        socketListenProcess.terminate();
                                    } catch (DebugException ee) {
                                        PluginLog.logError(ee);
                                    }
                                    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                                        @Override
                                        public void run() {
                                            ErrorDialog.openError(
                                                    Display.getCurrent().getActiveShell(), 
                                                    "Error", 
                                                    "Cannot run program", 
                                                    new Status(IStatus.ERROR, Plugin.getUniqueIdentifier(), e.getLocalizedMessage(), e));
                                        }
                                    });
                                } catch (final CoreException e) {
                                    // Same handling as for IOException, but the dialog shows the
                                    // CoreException's own status, such as code 44 from abort.
                                    PluginLog.logError(e);
                                    try {
                                        socketListenProcess.terminate();
                                    } catch (DebugException ee) {
                                        PluginLog.logError(ee);
                                    }
                                    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                                        @Override
                                        public void run() {
                                            ErrorDialog.openError(
                                                    Display.getCurrent().getActiveShell(), 
                                                    "Error", 
                                                    "Cannot run program", 
                                                    e.getStatus());
                                        }
                                    });
                                }
                            }
                            // TERMINATE events from the listening process are deliberately a
                            // no-op.
                            if (event.getKind() == DebugEvent.TERMINATE) {
                                Utils.noop();
                            }
                        }
                    }
                }
            };
            manager.addDebugEventListener(listener);

            // Hands the bound socket and the attach mode to the listening process; the listener
            // above reacts when it reports it is ready.
            socketListenProcess.waitForConnection(socket, remoteAttach);
        }
        catch (IOException e1) {
            // Failures while reading the configuration or binding the socket, such as a port
            // already in use, become a CoreException with code 42.
            abort("Connect failed!", e1, 42);
        }

    }

    /**
     * Starts the Prolog process once the listening socket is bound.
     * @param port the port the Prolog process should connect to
     * @throws CoreException 
     * @throws IOException 
     */
    protected IProcess readyToAccept(final ILaunch launch, int port) throws IOException, CoreException {
        // Returns null when the launch has no configuration; the caller treats null as a failed
        // launch.
        assert launch != null;
        IProcess toplevelProcess = null;
        ILaunchConfiguration launchConfiguration = launch.getLaunchConfiguration();
        if (launchConfiguration != null) {
            toplevelProcess = launchProcess(launch, port, launchConfiguration);
        }
        return toplevelProcess;
    }
    
    protected IPrologProcess readyToAcceptRemote(final ILaunch launch, int port) throws IOException, CoreException {
        assert launch != null;
        IPrologProcess toplevelProcess = null;
        ILaunchConfiguration launchConfiguration = launch.getLaunchConfiguration();
        if (launchConfiguration != null) {
            toplevelProcess = launchListeningProcess(launch, port, launchConfiguration);
        }
        return toplevelProcess;
    }

    /**
     * Builds the remote process for the given port and configuration and registers it before
     * returning it.
     */
    private IPrologProcess launchListeningProcess(final ILaunch launch, int port, ILaunchConfiguration launchConfiguration) throws IOException, CoreException {
        IPrologProcess process = new RemotePrologProcess(launch, port, launchConfiguration);
        process.register();
        return process;
    }

    private IProcess launchProcess(final ILaunch launch, int port,
            ILaunchConfiguration launchConfiguration) throws IOException, CoreException {
        
        // With no executable configured, null is returned and the event listener aborts with
        // "Could not launch".
        String executable = launchConfiguration.getAttribute(ATTR_EXECUTABLE, (String)null);
        if (executable == null) {
            return null;
        }
        
        String dir = launchConfiguration.getAttribute(ATTR_WORKING_DIRECTORY, (String)null);
        
        String hostString = "".equals(DEFAULT_HOST) ? "" : DEFAULT_HOST;
        
        boolean spiderLogging = Plugin.getDefault().getPreferenceStore().getBoolean("P_SPIDER_LOGGING");
        
        List<ITerm> conj = new ArrayList<ITerm>();
        // The first conjunct is a colon term pairing the host string with the listening port.
        conj.add(CreateTermUtils.t(Name.COLON, CreateTermUtils.t(hostString), CreateTermUtils.t(port)));
        {
            // Tells the Prolog side the supported protocol range, here version(1, 5) from the two
            // constants.
            conj.add(CreateTermUtils.t("version", CreateTermUtils.t(SPIDER_PROTOCOL_VERSION_MIN_SUPPORTED), CreateTermUtils.t(usedProtocolVersion())));
        }
        // The log atom is added only when the P_SPIDER_LOGGING preference is on.
        if (spiderLogging) {
            conj.add(CreateTermUtils.t("log"));
        }
        // The conjunct terms become one term, which Writer.writePortably turns into the text that
        // follows --spider; without logging, two terms are joined.
        ITerm spiderTerm = CreateTermUtils.conjunct(conj);
        
        ArrayList<String> vmArgs = new ArrayList<String>();
        vmArgs.add("-i");
        // ensure utf-8 encoding of the standard streams
        vmArgs.add("-DSP_CTYPE_STDIO=UTF8");
        // ensure no data segment size default capping
        vmArgs.add("-DSP_ULIMIT_DATA_SEGMENT_SIZE=unlimited");
        
        vmArgs.add("--spider");
        vmArgs.add(Writer.writePortably(spiderTerm));

        // Now put eclipse-set system variables after
        for (Map.Entry<String, String> e : PrologModelManager.getPrologModelManager().getSystemPropertyManager().getSystemProperties().entrySet()) {
            String p = e.getKey();
            String v = e.getValue();
            // Each system property from the model manager becomes a -Dkey=value option placed
            // after the fixed -D options, for example -Dfoo=bar.
            vmArgs.add(new StringBuilder("-D").append(p).append("=").append(v).toString());
        }
        ITerm goal = null;
        List<String> programArgs = new ArrayList<String>();
        // No goal and no program arguments are passed, so the process is configured only through
        // vmArgs.
        ProcessBuilder processBuilder = PrologProcessUtils.createPrologProcess(executable, goal, vmArgs, programArgs);
        // Without a working directory attribute, the process inherits the workbench's current
        // directory.
        if (dir != null) {
            processBuilder.directory(new File(dir));
        }
        Process process = processBuilder.start();
        // Wraps the OS process as an Eclipse IProcess attached to the launch under a fixed label.
        IProcess toplevelProcess = DebugPlugin.newProcess(launch, process, "Prolog Top-level Process", null);
        return toplevelProcess;
    }

    private int usedProtocolVersion() {
        return SPIDER_PROTOCOL_VERSION;
    }

    /**
     * Always throws, wrapping the message, cause and code in an ERROR status under the plugin
     * identifier; this class uses codes 42 and 44.
     */
    protected static void abort(String message, Throwable exception, int code) throws CoreException {
        throw new CoreException(new Status(
                IStatus.ERROR, 
                Plugin.getUniqueIdentifier(),
                code, 
                message,
                exception));
    }
}
