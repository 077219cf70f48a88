/*
 * Connects the Eclipse debugger to a Prolog VM and keeps one target thread on the Eclipse side.
 * With an accepted socket, a transmit thread drains requestQueue and writes tagged REQUEST lines
 * or untagged TUNNEL lines. A receive thread, started by the transmit thread, matches REPLY lines
 * to waiting requests through replyMap and dispatches every other line as a TargetEvent. Without a
 * socket, it opens localhost request and event ports, and EventDispatchJob reads the event port.
 * handleEvent turns "started", "terminated", DEBUGGEREVENT and STATUS lines into Eclipse debug
 * events, and terminated() tears down listeners and streams.
 */
package se.melnenex.sicstus.debug.core.model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.IBreakpointManagerListener;
import org.eclipse.debug.core.IBreakpointsListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IValue;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.breakpoints.PrologBreakpoint;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.launching.IPrologProcess;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.TunnelInputStream;
import se.melnenex.sicstus.utils.Utils;

/**
 * Debug target for Prolog programs.
 * Implements the interaction with the back-end using a socket interface.
 */
public class PrologDebugTarget 
                   extends PrologTargetDebugElement
                   implements IDebugTarget, IBreakpointsListener, IBreakpointManagerListener, ITargetEventListener {
  
  // associated system process (VM)
  private final IProcess fProcess;
  /**
   * Set only when the launched process is an IPrologProcess; the tunnel output routing, the
   * toplevel event stream and iLoadedFilesSupport depend on it being non-null.
   */
  private final IPrologProcess prologProcess;

  // containing launch object
  private ILaunch fLaunch;

  // request port
  private Socket fRequestSocket;
  /**
   * Set only in the localhost-port mode; terminateStreams closes it and sets it to null.
   */
  private PrintWriter fRequestWriter;
  private BufferedReader fRequestReader;

  // event port
  private Socket fEventSocket;
  /**
   * Non-null only in the localhost-port mode, and that decides whether EventDispatchJob is created
   * at all.
   */
  private BufferedReader fEventReader;
  
  /**
   * Accepted socket or <code>null</code>
   */
  private Socket fAcceptedSocket;
  /**
   * Shared with the transmit thread, which re-reads this field on every loop pass and stops once
   * terminateStreams has set it to null.
   */
  private PrintWriter fWriter;
  private BufferedReader fReader;

  /**
   * Keeps its own reference to the debug-event reader because terminateStreams sets fReader to
   * null; the receive thread closes this copy after it leaves its loop.
   */
  private BufferedReader readerToClose;

  
  /**
   * Wrapper for information received in STATUS event commands.
   */
  public static class PrologStatus {
    /**
     * Immutable pair taken from a "STATUS name data" line; the constructor asserts that neither
     * part is null.
     */
    private final String iName;
    private final String iData;
    /** Lazily parsed term of the data. */
    private Term iCachedTerm;
    
    public PrologStatus(String name, String data){
      assert name != null && data != null;
      this.iName = name;
      this.iData = data;
    }
    
    public String getName() {
      return iName;
    }
    
    public String getData() {
      return iData;
    }

    /**
     * Parses the data outside the lock and stores the result only if no other caller got there
     * first, so every caller receives the same Term instance even when two threads parse at once.
     */
    public Term getTerm() {
      synchronized(this) {
	Term t = iCachedTerm;
	if(t != null) {
	  return t;
	}
      }
      String data = getData();
      if(data == null) {
	assert Utils.unexpected();
	return null;
      }
      Term t = PrologCore.readFromString(getData());
      synchronized(this) {
	if(iCachedTerm == null) {
	  iCachedTerm = t;
	}
	return iCachedTerm;
      }
    }
    
    @Override
    public String toString() {
      return "[STATUS "+getName()+"="+getData()+"]";
    }

    /**
     * Combines data and name with prime 31, matching equals, which compares the same two fields.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((iData == null) ? 0 : iData.hashCode());
      result = prime * result + ((iName == null) ? 0 : iName.hashCode());
      return result;
    }

    /**
     * Equal only for the exact same class with equal name and data; the null branches cannot fire
     * for objects built through the asserting constructor.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      PrologStatus other = (PrologStatus) obj;
      if (iData == null) {
        if (other.iData != null)
          return false;
      } else if (!iData.equals(other.iData))
        return false;
      if (iName == null) {
        if (other.iName != null)
          return false;
      } else if (!iName.equals(other.iName))
        return false;
      return true;
    }
  }
 
  // modes
  private boolean fTerminated = false;
  
  // threads
  private IThread[] fThreads;
  /**
   * The single thread also held in fThreads; terminated() sets it to null under the same monitor
   * that getThread uses.
   */
  private PrologTargetThread fThread;
  
  // event dispatch job
  private EventDispatchJob fEventDispatch;

  /**
   * Identity-based list, so the same listener object added twice is kept once; it receives every
   * non-REPLY line from either reader.
   */
  private ListenerList<ITargetEventListener> eventListeners = new ListenerList<>(ListenerList.IDENTITY);

  /**
   * Unbounded queue shared by callers of sendRequest and by terminateStreams, which adds an empty
   * Request to wake the blocked transmit thread.
   */
  private final BlockingQueue<Request> requestQueue = new LinkedBlockingQueue<Request>();
  /**
   * Maps a decimal REQUEST tag to its pending request. The transmit thread puts entries and the
   * receive thread removes them, so the map is synchronized.
   */
  private final Map<String, Request> replyMap = Collections.synchronizedMap(new HashMap<String, Request>());
  // Starts fReceiveThread when run.
  private Thread fTransmitThread;
  // Started by fTransmitThread.
  private Thread fReceiveThread;

  /**
   * Demultiplexes the accepted socket's input into named line streams such as "debugEvents",
   * "toplevelEvents", "user_output" and "user_error".
   */
  private TunnelInputStream tunnelStream;

  /**
   * Holds the maximum version from a "started min max" line, and stays 0 if only a bare "started"
   * arrives.
   */
  private int clientVersion;
  public int getClientVersion() {
    return clientVersion;
  }
  private void setClientVersion(int clientVersion) {
    this.clientVersion = clientVersion;
  }
  
  // REPLY <digit>+ <space>+ <text>
  private static final Pattern REPLY_PATTERN = Pattern.compile("REPLY ([0-9]+) +(.*)");
  // started <min-integer> <space>+ <max-integer> <arbitrary-string>
  private static final Pattern STARTED_PATTERN = Pattern.compile("started ([0-9]+) +([0-9]+)(.*)");
  /**
   * The (?s) group lets the status data span newlines, and \z anchors it to the very end of the
   * line text.
   */
  private static final Pattern STATUS_PATTERN = Pattern.compile("STATUS ([a-zA-Z_0-9]+) ((?s).*)\\z");
  // DEBUGGEREVENT <text ending in '.'> <whitespace>* <eos>
  private static final Pattern DEBUGGEREVENT_TERM_PATTERN = Pattern.compile("DEBUGGEREVENT ((?s).*\\.)\\s*\\z");
 
  /**
   * Created and installed only when an IPrologProcess exists; shut down on disconnect and again on
   * termination.
   */
  private PrologModelManager.LoadedFilesSupport iLoadedFilesSupport;

  /**
   * Detail for return of debug event param at configuration ready to accept remote VM connection.
   */
  public static final int DETAIL_CONFIG_READY_TO_ACCEPT_REMOTE_VM_CONNECTION = 1001;
  /**
   * Detail for return of debug event STATUS.
   */
  public static final int DETAIL_DEBUG_EVENT_STATUS = 1002;
  
  /**
   * Detail code for MODEL_SPECIFIC events whose data is the ITerm parsed from a DEBUGGEREVENT
   * line.
   */
  public static final int DETAIL_DEBUG_EVENT_TERM = 1003;

  /**
   * Static and initialised to false, so started() calls resume() only if this flag is set to true.
   */
  private static boolean doResume = false;

  /**
   * Event dispatch job. Dispatches events read from the event
   * port to this model object.
   */
  class EventDispatchJob extends Job {
    
    /**
     * Constructs an event dispatch job.
     */
    public EventDispatchJob() {
      super("Prolog Event Dispatch");
      setSystem(true);
    }

    // event processing loop -
    // keep processing events while this target is alive.
    @Override
	protected IStatus run(IProgressMonitor monitor) {
      // Starts as an empty string rather than null so the loop body runs at least once; readLine
      // returning null at end of stream then ends the loop.
      String data = "";
      // Also stops once terminated() has set fTerminated or the process has exited, checked before
      // each blocking read.
      while (!isTerminated() && data != null) {
          try {
            data = fEventReader.readLine();
            if (data != null) {
	      TargetEvent event = new TargetEvent(data, PrologDebugTarget.this);
	      for (Object o : eventListeners.getListeners()) {
	        ITargetEventListener listener = (ITargetEventListener)o;
	        listener.handleEvent(event);
	      }
            }
          } catch (IOException e) {
            // terminate
            terminated();
          }
      }
      return Status.OK_STATUS;
    }
  }

  /**
   * Listeners are called from the receive thread or the event dispatch job, not the UI thread.
   */
  public void addEventListener(ITargetEventListener listener) {
    eventListeners.add(listener);
  }

  public void removeEventListener(ITargetEventListener listener) {
    eventListeners.remove(listener);
  }
  /**
   * Constructs a new debug target in the given launch with the associated
   * system process, and connects to the Prolog VM to allow debugging.
   * <p>
   *
   * @param launch containing launch
   * @param process system process
   * @param acceptedSocket accepted socket.
   *        If <code>null</code>, the request and event ports on localhost
   *        are connected to instead.
   * @exception CoreException if unable to connect to Prolog VM
   */
  public PrologDebugTarget(ILaunch launch, IProcess process, Socket acceptedSocket) throws CoreException {
    // Passes null because this object is itself the debug target that its elements refer to.
    super(null);
    assert launch != null;
    assert launch.getLaunchConfiguration() != null;
    assert process != null;

    fLaunch = launch;
    fProcess = process;
    if(process == null) {
      Utils.noop();
    }
    fAcceptedSocket = acceptedSocket;

    // Registers this object first so that its own handleEvent sees "started", "terminated",
    // DEBUGGEREVENT and STATUS lines; terminated() removes it again.
    addEventListener(this); // Status/name changes, etc.
    if(process instanceof ITargetEventListener) {
      addEventListener((ITargetEventListener)process);
    }

    // These fixed ports are used only when no accepted socket is given.
    int requestPort = 46001;
    int eventPort = 46002;
    
    IPrologProcess prologProcess = (process instanceof IPrologProcess ? (IPrologProcess)process : null);
    this.prologProcess = prologProcess;
    // Created before fReceiveThread is assigned, but the lambda reads the field only when run()
    // starts at the end of the constructor, so the field is set by then.
    fTransmitThread = new Thread(new Runnable(){
      
      @Override
      public void run() {
        // Starting the receive thread here ties its lifetime to the transmit thread, so replies
        // are never read before requests can be sent.
        fReceiveThread.start();
        int n = 0;
        // Reads the fWriter field again on each pass; once terminateStreams sets it to null, the
        // loop ends after the next request is taken.
        for(PrintWriter writer; (writer = fWriter) != null;){
          Request req;
          try {
            // Blocks until a request arrives; an interrupt yields a null request, which is
            // skipped, and the loop checks fWriter again.
            req = requestQueue.take();
          }
          catch(InterruptedException e1){
            req = null;
          }
          boolean doQuoteRequests = true;
          // A request whose unquoted bytes are null writes nothing to the socket; it only makes
          // the loop check fWriter again.
          if(req != null && req.getRequestBytes(false) != null){
            final String write;
            // Tunnel requests carry no tag and are never put in replyMap, so no REPLY is matched
            // to them and no waiter is woken.
            if(req instanceof TunnelRequest){
              TunnelRequest r = (TunnelRequest)req;
              write = "TUNNEL "+r.getRequestBytes(true);
            }
            else {
              // Tags stay positive on overflow: after Integer.MAX_VALUE the increment gives
              // Integer.MIN_VALUE, which is not above 0, so the tag restarts at 1.
              if(++n<=0){
                n=1;
              }
              String tag = Integer.toString(n);
              write = "REQUEST "+tag+" "+req.getRequestBytes(doQuoteRequests);
              // The tag is registered before the line is written, so a fast REPLY cannot arrive
              // before replyMap holds its request.
              replyMap.put(tag, req);
            }
            writer.write(write);
            writer.write('\n');
            writer.flush();
          }
        }
      }
      
    });
    fTransmitThread.setDaemon(true);
    fTransmitThread.setName("Transmit Thread");
    // Reads only the "debugEvents" tunnel stream, which carries both REPLY lines and event lines.
    fReceiveThread = new Thread(new Runnable(){

      @Override
      public void run() {
        // Re-reads fReader each pass, so terminateStreams setting it to null ends the loop after
        // the current line.
        for(BufferedReader sticky; (sticky = fReader) != null;){
          String line;
          try {
            line = sticky.readLine();
          }
          catch(IOException e1){
            sticky = null;
            line = null;
            break;
          }
          if(line == null) {
            break;
          }
          {
            Matcher m;
            // For example "REPLY 7 yes" gives tag "7" and data "yes"; a reply whose tag is not in
            // replyMap is dropped.
            if((m = REPLY_PATTERN.matcher(line)).matches()){
              String tag = m.group(1); // REQUEST id as string
              String data = m.group(2); // reply data
              // Removing the entry rather than reading it means a duplicate reply for the same tag
              // finds nothing and is ignored.
              Request req = replyMap.remove(tag);
              if(req != null) {
                // PERHAPS -- wake one single thread, using notify()
                // instead of notifyAll() ??
                synchronized(req){
                  assert Utils.expect(!"UNKNOWN COMMAND".equals(data));
                  // The reply is set while holding the request's monitor, the same monitor
                  // sendRequest waits on, so a waiter cannot miss the change between its check and
                  // its wait.
                  req.setReply(data);
                  if(req.getListener() != null){
                    // SafeRunner keeps an exception from a reply listener from ending the receive
                    // loop.
                    SafeRunner.run(()->req.getListener().handleReply(req));
                  }
                  req.notifyAll();
                }
              }              
            }
            else { // same dispatch as in EventDispatchJob
              // Each listener runs in its own SafeRunner, so one failing listener does not stop
              // the others or this thread.
              String data = line;
              TargetEvent event = new TargetEvent(data, PrologDebugTarget.this);
              for (Object o : eventListeners.getListeners()) {
        	Object finalO = o;
        	SafeRunner.run(()->((ITargetEventListener)finalO).handleEvent(event));
              }
            }                      
          }
        }
        {
          // "flush" outstanding replies, so threads wake up and don't
          // wait forever.
          String[] keys = replyMap.keySet().toArray(new String[replyMap.keySet().size()]);
          // Requests still pending at end of stream are removed and woken with their reply still
          // null, so a waiting caller returns and can see that no reply came.
          for(String tag: keys){
            Request req = replyMap.remove(tag);
            if(req != null) {
              synchronized(req){
                if(req.getListener() != null){
                  SafeRunner.run(()->req.getListener().handleReply(req));
                }
                req.notifyAll();
              }
            }
          }
        }
        // Reached on end of stream or on a read error, which in the accepted-socket mode is how
        // the target learns that the VM side has gone.
        terminated();
	// Closes the reader kept in readerToClose, since fReader may already have been set to null by
	// terminateStreams.
	BufferedReader c = readerToClose;
	if(c != null) {
	  try {
            c.close();
          }
	  catch(IOException e) {
            PluginLog.logError(e);
          }
	}
      }
      
    });
    // Daemon threads, so neither one keeps the JVM alive if the target is never terminated.
    fReceiveThread.setDaemon(true);
    fReceiveThread.setName("Receive Thread");
    
    try {
      // Accepted-socket mode: one socket carries requests out and a multiplexed stream in;
      // otherwise two separate localhost connections are opened.
      if (fAcceptedSocket != null) {
    	// Requests are encoded as UTF-8 and buffered, which is why the transmit thread flushes
    	// after each line.
    	fWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(fAcceptedSocket.getOutputStream(), "UTF-8")));
        tunnelStream = new TunnelInputStream(fAcceptedSocket.getInputStream());
    	tunnelStream.start();
        // Only the "debugEvents" tunnel feeds the receive thread; the other named tunnels are
        // routed below.
        fReader = new BufferedReader(tunnelStream.getReader("debugEvents"));
        readerToClose = fReader;
        
	if(prologProcess != null) {
	  TunnelInputStream.ITunnelListener outputMonitorAppender =
	    new TunnelInputStream.ITunnelListener() {
              @Override
              public void streamAppended(String name, String line, TunnelInputStream tunnel) {
		prologProcess.getMultiStreamProxy().getOutputMonitor().appended(name, line);
              }
	    };
	  // The same listener forwards both user_error and user_output lines, tagged with their stream
	  // name, to the process's output monitor.
	  tunnelStream.addListener("user_error", outputMonitorAppender);
	  tunnelStream.addListener("user_output", outputMonitorAppender);

          // Hands the "toplevelEvents" tunnel to the process as its own line reader.
          prologProcess.setToplevelEventStream(new BufferedReader(tunnelStream.getReader("toplevelEvents")));
        }
      } else {
	// Localhost-port mode uses the platform default charset, unlike the UTF-8 writer of the
	// accepted-socket mode.
	fRequestSocket = new Socket("localhost", requestPort);
	fRequestWriter = new PrintWriter(fRequestSocket.getOutputStream());
	fRequestReader = new BufferedReader(new InputStreamReader(fRequestSocket.getInputStream()));
	fEventSocket = new Socket("localhost", eventPort);
	fEventReader = new BufferedReader(new InputStreamReader(fEventSocket.getInputStream()));
	fWriter = fRequestWriter;
	fReader = fRequestReader;
	readerToClose = fReader;
      }
    } catch (UnknownHostException e) {
      requestFailed("Unable to connect to Prolog VM", e);
    } catch (IOException e) {           
      requestFailed("Unable to connect to Prolog VM", e);
    } 
    
    fThread = new PrologTargetThread(this);
    fThreads = new IThread[] { fThread };  // only one thread
    // Only the localhost-port mode sets fEventReader; in the accepted-socket mode events come
    // through the receive thread instead.
    if(fEventReader != null){
      // Only needed when events arrive on a separate event port.
      fEventDispatch = new EventDispatchJob();
      fEventDispatch.schedule();
    }
    
    // Loaded-files tracking is installed only for a Prolog-aware process.
    if(prologProcess != null) {
      this.iLoadedFilesSupport = new PrologModelManager.LoadedFilesSupport(prologProcess);
      this.iLoadedFilesSupport.install();
    }
    
    // listen for breakpoint changes
    IBreakpointManager breakpointManager = getBreakpointManager();
    // The target listens both to individual breakpoint changes and to the global skip-all toggle,
    // and terminated() removes both listeners.
    breakpointManager.addBreakpointListener((IBreakpointsListener) this);
    breakpointManager.addBreakpointManagerListener(this);

    // Starting the transmit thread also starts the receive thread; the setup request queued next
    // is sent without waiting for its reply.
    fTransmitThread.start();

    // initial setup request, turns on error trapping
    sendRequest(new Request("DO Actions=[show(silent),command(ask)], ide_do(trap_errors_on)."));
  }

  /**
   * Returns the process associated with this debug target.
   * @return the process associated with this debug target
   */  
  public IProcess  getProcess() {
    return fProcess;
  }
	
  /**
   * @return the single thread of this target.
   * @see org.eclipse.debug.core.model.IDebugTarget#getThreads()
   */
  public IThread[] getThreads() throws DebugException {
    return fThreads; 
  }
	
  /**
   * @return always true
   * @see org.eclipse.debug.core.model.IDebugTarget#hasThreads()
   */
  public boolean hasThreads() throws DebugException {
    return true;
  }

  /**
   * @see org.eclipse.debug.core.model.IDebugElement#getName()
   */
  public String getName() throws DebugException {
    return "Prolog";
  }

  /**
   * @see org.eclipse.debug.core.model.IDebugTarget#supportsBreakpoint(org.eclipse.debug.core.model.IBreakpoint)
   */
  public boolean supportsBreakpoint(IBreakpoint breakpoint) {
    // A terminated target supports no breakpoints, so every breakpoint-change handler returns at
    // once after termination.
    if (isTerminated()) {
      return false;
    }
    // Requires both this model identifier and the PrologBreakpoint class, because only
    // PrologBreakpoint has the install and remove calls used below.
    if (breakpoint.getModelIdentifier().equals(getModelIdentifier())) {
      if (breakpoint instanceof PrologBreakpoint) {
        return true;
      }
    }
    return false;
  }
	
  /**
   * @see org.eclipse.debug.core.model.IDebugElement#getDebugTarget()
   */
  public IDebugTarget getDebugTarget() {
    return this;
  }

  /**
   * @return the launch this debug target is contained in.
   * @see org.eclipse.debug.core.model.IDebugTarget#getLaunch()
   */
  public ILaunch getLaunch() {
    return fLaunch;
  }
  
  /**
   * @return whether this target can be terminated.
   * @see org.eclipse.debug.core.model.ITerminate#canTerminate()
   */
  public boolean canTerminate() {
    // isDisconnected is the same as isTerminated, so any target that is not terminated can be
    // terminated.
    if(isTerminated()){
      return false;
    }
    if(!isDisconnected()){
      return true;
    }
    IProcess process = getProcess();
    // process may have been set to null
    if(process != null && process.canTerminate()){
      return true;
    }
    {
      final PrologTargetThread thread = null;
      Utils.noop();
      if(process == null && thread == null) {
	return true;
      }
    }
    return false;
  }
	
  /**
   * Returns whether this debug target is terminated.
   * 
   * @return  whether this debug target is terminated
   * @see org.eclipse.debug.core.model.ITerminate#isTerminated()
   */
  public boolean isTerminated() {
    // Also reports terminated once the launched process has exited, even if no "terminated" line
    // or end of stream has arrived yet.
    if (fTerminated) {
      return true;
    }
    IProcess process = getProcess();
    if (process != null && process.isTerminated()) {
      return true;
    }
    return false;
  }

  /**
   * Terminates the associated process (the Prolog VM).
   * 
   * @exception DebugException if a request fails
   * @see org.eclipse.debug.core.model.ITerminate#terminate()
   */
  public void terminate() throws DebugException {
    // Exit code 0 is the default used by the platform's Terminate action.
    final int exitCode = 0;
    terminate(exitCode);
  }
  
  /**
   * Only queues "exit N ." without waiting, for example "exit 3 ."; the target becomes terminated
   * later, through a "terminated" event or the end of the stream.
   */
  public void terminate(int exitCode) throws DebugException {
    assert exitCode >= 0 && exitCode <= 255;
    sendRequest(new Request("exit "+Integer.toString(exitCode)+" ."));
  }
  
  /**
   * Called when this debug target terminates.
   */
  private void terminateStreams() {
    // Takes a local copy and clears the field first, so a second call finds null and does not
    // close the tunnel stream again.
    TunnelInputStream t = tunnelStream;
    if(t != null) {
      tunnelStream = null;
      t.close();
    }
    PrintWriter writer = fRequestWriter;
    fRequestWriter = null;
    if(writer != null) {
      writer.close();
    }
	
    // fWriter is cleared before the wake-up request is queued, so the woken transmit thread
    // already sees null and leaves its loop.
    writer = fWriter;
    fWriter = null;
    // wakes up the transmit thread so it sees that fWriter is gone
    requestQueue.add(new Request());
    // Closing the socket writer ends the outgoing side of the accepted socket.
    if(writer != null) {
      writer.close();
    }
    
    // Only cleared and not closed here; the receive thread closes readerToClose itself once its
    // loop ends.
    fReader = null;

    Socket eventSocket = fEventSocket;
    fEventSocket = null;
    if(eventSocket != null) {
      try {
        eventSocket.close();
      }
      catch(IOException e) {
        PluginLog.logError(e);
      }
    }
    Socket requestSocket = fRequestSocket;
    fRequestSocket = null;
    if(requestSocket != null) {
      try {
        requestSocket.close();
      }
      catch(IOException e) {
        PluginLog.logError(e);
      }
    }
  }
	
  /**
   * @return true if the execution is suspended and not disconnected.
   * @see org.eclipse.debug.core.model.ISuspendResume#canResume()
   */
  public boolean canResume() {
    // Delegates the suspended state to the target thread, which is null after termination, so a
    // terminated target can never be resumed.
    if (!isDisconnected() && isSuspended()) {
      return true;
    }
    return false;
  }
	
  /**
   * @return true if the execution is running and not disconnected.
   * @see org.eclipse.debug.core.model.ISuspendResume#canSuspend()
   */
  public boolean canSuspend() {
    if (!isDisconnected() && !isSuspended())
      { return true; }
    else
      { return false; }
  }
  
  /**
   * @return true if the thread is suspended.
   * @see org.eclipse.debug.core.model.ISuspendResume#isSuspended()
   */
  public boolean isSuspended() {
    // Checked first because terminated() sets the thread to null, and a process that has exited
    // counts as terminated.
    if (isTerminated())
      { return false; }
    PrologTargetThread thread = getThread();
    if (thread == null) {
      return false;
    }
    return thread.isSuspended();
  }

  /**
   * Resume execution.
   * 
   * @exception DebugException if a request fails
   * @see org.eclipse.debug.core.model.ISuspendResume#resume()
   */
  public void resume() throws DebugException {
    // Throws a DebugException with code 5012 when the target has no thread any more, instead of a
    // NullPointerException.
    getThreadChecked().resume();
  }

  /**
   * Suspend execution.
   * 
   * @exception DebugException if a request fails
   * @see org.eclipse.debug.core.model.ISuspendResume#suspend()
   */
  public void  suspend() throws DebugException {
    getThreadChecked().suspend();
  }

  /**
   * Perform stack back trace.
   * @throws DebugException if a request fails
   */
  public void backtrace() throws DebugException {
    getThreadChecked().backtrace();
  }
  
  /**
   * Perform a call hierarchy back trace. 
   * @throws DebugException if a request fails
   */
  public void nativeStack(int maxDepth, boolean excludeInternals) throws DebugException {
    getThreadChecked().nativeStack(maxDepth, excludeInternals);
  }

  /**
   * Updates the install state of the given breakpoint in the Prolog VM.
   */
  private void breakpointAdded0(IBreakpoint breakpoint) {
    // Breakpoints of other models or arriving after termination are ignored.
    if (!supportsBreakpoint(breakpoint)) {
      return;
    }
    try {
      // Installs when the breakpoint and the manager are both enabled, or whenever the breakpoint
      // is not registered, whatever its enabled state; CoreException is swallowed.
      if (breakpoint.isEnabled() && getBreakpointManager().isEnabled() ||
          !breakpoint.isRegistered()){
	assert breakpoint instanceof PrologBreakpoint;
        if(breakpoint instanceof PrologBreakpoint) {
	  final PrologBreakpoint pdaBreakpoint = (PrologBreakpoint)breakpoint;
	  pdaBreakpoint.install(this);
	}
      }
    }
    catch (CoreException e) {
      assert Utils.tellme();
    }	
  }
	
  /**
   * Updates the install state of the given breakpoint in the Prolog VM.
   */
  private void breakpointRemoved0(IBreakpoint breakpoint, IMarkerDelta delta) {
    if (!supportsBreakpoint(breakpoint)) {
      return;
    }
    assert Utils.ignore(delta);
    try {
      assert breakpoint instanceof PrologBreakpoint;
      if(breakpoint instanceof PrologBreakpoint) {
	final PrologBreakpoint pdaBreakpoint = (PrologBreakpoint)breakpoint;
	pdaBreakpoint.remove(this);
      }
    }
    catch (DebugException e) {
      assert Utils.tellme();
    } catch (CoreException e) {
      assert Utils.tellme();
    }	
  }
  
  private void breakpointChanged0(IBreakpoint breakpoint, IMarkerDelta delta) {
    if (!supportsBreakpoint(breakpoint)) {
      return;
    }
    assert Utils.ignore(delta);
    try {
      // A change is turned into an install or a removal depending on the current enabled state, so
      // toggling a breakpoint's enabled flag adds or removes it in the VM.
      if (breakpoint.isEnabled() && getBreakpointManager().isEnabled()) {
	breakpointAdded0(breakpoint);
      } else {
	breakpointRemoved0(breakpoint, null);
      }
    } catch (CoreException e) {
      assert Utils.tellme();
    }
  }

  /**
   * Called by the breakpoint manager for breakpoints added while the target is running.
   */
  public void breakpointsAdded(IBreakpoint[] breakpoints) {
    assert Utils.noop();
    breakpointsAdded0(breakpoints);
  }
  
  /**
   * Installs the breakpoints present when the target has started.
   * @param breakpoints
   */
  private void breakpointsInitialAdded(IBreakpoint[] breakpoints) {
    breakpointsAdded0(breakpoints);
  }

  /**
   * Each breakpoint is handled on its own, and a failure in one is swallowed so the rest are still
   * installed.
   */
  private void breakpointsAdded0(IBreakpoint[] breakpoints){
    for (IBreakpoint bp: breakpoints) {
      breakpointAdded0(bp);
    }
  }
  
  /**
   * @see IBreakpointListener#breakpointsRemoved
   * @param breakpoints [] IBreakpoint
   * @param deltas parallel to breakpoints
   */
  public void breakpointsRemoved(IBreakpoint[] breakpoints, IMarkerDelta[] deltas) {
    breakpointsRemoved0(breakpoints, deltas);
  }
  
  /**
   * deltas must be at least as long as breakpoints, because it is indexed in step with them;
   * entries may be null.
   */
  public void breakpointsRemoved0(IBreakpoint[] breakpoints, IMarkerDelta[] deltas) {    
    for (int i=0; i < breakpoints.length; i++) {
      IBreakpoint bp = breakpoints[i];
      breakpointRemoved0(bp, deltas[i]);
    }
  }
  
  public void breakpointsChanged(final IBreakpoint[] breakpoints, final IMarkerDelta[] deltas) {
    assert Utils.noop();
    for (int i=0; i < breakpoints.length; i++) {
      IBreakpoint bp = breakpoints[i];
      breakpointChanged0(bp, deltas[i]);
    }
  }

  /**
   * The manager uses the plural callbacks, and these single-breakpoint entry points only forward
   * to the same helpers.
   */
  public void breakpointAdded(IBreakpoint breakpoint) {
    assert Utils.unexpected();
    breakpointAdded0(breakpoint);
  }
  public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
    assert Utils.unexpected();
    breakpointRemoved0(breakpoint, delta);
  }

  public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
    assert Utils.unexpected();
    breakpointChanged0(breakpoint, delta);
  }
  
  /**
   * @return true if remotely attached and not disconnected.
   * @see org.eclipse.debug.core.model.IDisconnect#canDisconnect()
   */
  public boolean canDisconnect() {
    // Only remote-attach launches may disconnect, and never once terminated.
    if(isAttached() && !isDisconnected()){
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * @return true if attached i.e. was
   * launched remotely
   */
  private boolean isAttached() {
    ILaunch launch = getLaunch();
    if(launch == null){
      Utils.noop();
      assert false;
    }
    else {
      ILaunchConfiguration configuration = launch.getLaunchConfiguration();
      if(configuration != null){
        try {
          // Reads the REMOTE_ATTACH launch attribute, which defaults to false; an error reading it
          // is logged and counts as not attached.
          boolean attach = configuration.getAttribute("REMOTE_ATTACH", false);
          if(!attach) {
	    return false;
          }
          return true;
        }
        catch (CoreException e) {
          PluginLog.logError(e);
          return false;
        }
      }
      else {
        Utils.noop();
      }
    }
    return false;
  }
  

  /**
   * Disconnects from the Prolog VM.
   */
  public void disconnect() throws DebugException {
    // A local launch or a terminated target makes disconnect a no-op rather than an error.
    if(!canDisconnect()){
      Utils.noop();
      return;
    }
    // Queued without waiting; loaded-files tracking is shut down at once, while the target stays
    // live until the VM closes the stream.
    sendRequest(new Request("disconnect"));
    PrologModelManager.LoadedFilesSupport loadedFilesSupport = iLoadedFilesSupport;
    if(loadedFilesSupport != null) {
      loadedFilesSupport.shutdown();
    }
  }
  
  /**
   * @return <code>true</code> if disconnected, or terminated
   * @see org.eclipse.debug.core.model.IDisconnect#isDisconnected()
   */
  public boolean isDisconnected() {
    return isTerminated();
  }

  /**
   * @see org.eclipse.debug.core.model.IMemoryBlockRetrieval#supportsStorageRetrieval()
   */
  public boolean supportsStorageRetrieval() {
    return false;
  }

  /**
   * @see org.eclipse.debug.core.model.IMemoryBlockRetrieval#getMemoryBlock(long, long)
   */
  public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException {
    return null;
  }

  /**
   * Called when the Prolog VM reports that it has started. Fires the
   * creation event, installs deferred breakpoints and resumes if requested.
   */
  private void started() {
    // Runs on the thread that delivered the "started" line; the creation event is fired before
    // breakpoints are installed.
    fireCreationEvent();
    installDeferredBreakpoints();
    if(doResume) {
      try {
    	resume();
      }
      catch (DebugException e) {
    	assert Utils.tellme();
      }
    }
  }

  /**
   * Installs the breakpoints already registered with the breakpoint manager.
   */
  private void installDeferredBreakpoints () {
    // Fetches the breakpoints already known to the manager for this model and pushes each one to
    // the VM through the same path as breakpoints added later.
    IBreakpoint[] breakpoints = getBreakpointManager().getBreakpoints(getModelIdentifier());
    breakpointsInitialAdded(breakpoints);
  }
	
  /**
   * Synchronized with getThread so readers see the thread cleared and fThreads emptied together;
   * it can be called from the receive thread, the event dispatch job or handleEvent.
   */
  private synchronized void terminated() {
    fTerminated = true;
    fThread = null;
    fThreads = new IThread[0];
    PrologModelManager.LoadedFilesSupport loadedFilesSupport = iLoadedFilesSupport;
    if(loadedFilesSupport != null){
      loadedFilesSupport.shutdown();
    }
    IBreakpointManager breakpointManager = getBreakpointManager();
    if(breakpointManager != null){
      breakpointManager.removeBreakpointListener((IBreakpointsListener) this);
      breakpointManager.removeBreakpointManagerListener(this);
    }
    if(DebugPlugin.getDefault() != null){ 
      fireTerminateEvent();
    }
    removeEventListener(this);  // "this" was added by constructor.
    terminateStreams();
  }

  /**
   * @return always an empty array
   */
  public IValue[] getDataStack() throws DebugException {
    return new IValue[0];
  }

  /**
   * Sends a request to the Prolog VM.
   * If timeoutMillis is positive, waits at most that long for the reply;
   * otherwise returns without waiting.
   */
  public void sendRequest(Request request, int timeoutMillis) throws DebugException{
    // With a positive timeout the caller holds the request's monitor and waits for the receive
    // thread to set the reply or flush the request.
    assert request != null;
    // Queued before any waiting, so the transmit thread may already have sent the request, and a
    // reply may even have been set, when the loop below first checks it.
    requestQueue.add(request);
    if(timeoutMillis > 0){
      synchronized(request){
	// An immediate reply skips the wait entirely; the caller reads the result from
	// request.getReply(), which may still be null.
	while(request.getReply() == null) {
	  try {
            request.wait(timeoutMillis);
          }
	  catch(InterruptedException e) {
            break;
          }
          // Waits at most one period: if no reply is set after one wait (timeout, flush at end of
          // stream or spurious wake-up) it gives up, so 500 means about 500 ms at most.
          if(request.getReply() == null){
            break;
          }
        }
      }
    }
  }
  
  @Override
  public void sendRequest(Request request) throws DebugException{
    // A negative timeout means fire and forget: the request is queued and this returns at once.
    int timeoutMillis = -1;
    sendRequest(request, timeoutMillis);
  }
  
  /**
   * When breakpoints are skipped globally, every breakpoint of this model is removed from the VM;
   * when skipping ends, each one is added again through the usual enable checks.
   */
  public void breakpointManagerEnablementChanged(boolean enabled) {
    IBreakpoint[] breakpoints = getBreakpointManager().getBreakpoints(getModelIdentifier());
    if(enabled){
      breakpointsAdded0(breakpoints);
    }
    else {
      // The removal path indexes deltas in step with breakpoints, so an array of the same length
      // holding only nulls is passed.
      int n = breakpoints.length;
      breakpointsRemoved0(breakpoints, new IMarkerDelta[n]);
    }
  }
  
  @Override
  public void handleEvent(TargetEvent event) {
    // Every listener sees events from any target that shares the listener, so events belonging to
    // another target are ignored.
    PrologDebugTarget target = event.getTarget();
    if(!(this == target)){
      Utils.noop();
      return;
    }
    String data = event.getData();
    Matcher m;
    // For example "started 2 5 x" gives min 2 and max 5; if either number fails to parse, the
    // error is logged and the value stays 1.
    if((m=STARTED_PATTERN.matcher(data)).matches()){
      String minVersString = m.group(1);
      String maxVersString = m.group(2);
      int minVers=1,maxVers=1;
      try {
        minVers = Integer.parseInt(minVersString);
        maxVers = Integer.parseInt(maxVersString);
      } catch(NumberFormatException e){
        PluginLog.logError(e);
      }
      // Only the maximum is kept, so the example above sets clientVersion to 5.
      setClientVersionRange(minVers, maxVers);
      started();
    }
    else if(data.equals("started")){
      // A bare "started" line leaves clientVersion at its current value.
      started();
    }
    else if(data.equals("terminated")){
      terminated();
    }
    else if(data.startsWith("DEBUGGEREVENT")){
      // The whole line must match and . does not cross newlines, so "DEBUGGEREVENT  suspend now"
      // fires a suspend event, while a line with a newline after suspend falls through to the term
      // pattern.
      if(data.matches("^[A-Z]+ +suspend.*")){
        fireSuspendEvent(DebugEvent.UNSPECIFIED);
      }
      else if(data.matches("^[A-Z]+ +resume.*")){
        fireResumeEvent(DebugEvent.CLIENT_REQUEST);
      }
      else if((m=DEBUGGEREVENT_TERM_PATTERN.matcher(data)).matches()){
        // The captured text keeps its final '.', which readFromString parses as a Prolog term; the
        // term becomes the data of a MODEL_SPECIFIC event with detail 1003.
        String string = m.group(1);
        ITerm term = PrologCore.readFromString(string);
        assert Utils.expect(term != null);
        if(term != null){
          DebugEvent e = new DebugEvent(this, DebugEvent.MODEL_SPECIFIC, DETAIL_DEBUG_EVENT_TERM);
          e.setData(term);
          fireEvent(e);
        }
        else {
          PluginLog.logError("Received unparseable DEBUGGEREVENT: "+string);
        }
      }
    }
    else if(data.startsWith("STATUS ")){
      // A "STATUS " line that does not match, for example one whose name has a hyphen, is silently
      // ignored.
      if((m=STATUS_PATTERN.matcher(data)).matches()){
        String name = m.group(1);
        String data2 = m.group(2);
        if(name != null){
          if(data2 != null){
            PrologStatus status = new PrologStatus(name,data2);
            fireStatusEvent(status);
          }
          else {
            Utils.noop();
          }
        }
        else {
          Utils.noop();
        }
      }
    }
  }
  
  /**
   * Sent straight through DebugPlugin, with the PrologStatus as the event data and detail 1002,
   * and skipped if the debug plugin is not available.
   */
  protected void fireStatusEvent(PrologStatus status){
    assert status != null;
    DebugPlugin manager = DebugPlugin.getDefault();
    if(manager != null){
      DebugEvent e = new DebugEvent(this, DebugEvent.MODEL_SPECIFIC, DETAIL_DEBUG_EVENT_STATUS);
      e.setData(status);
      manager.fireDebugEventSet(new DebugEvent[]{e});
    }
  }

  /**
   * minVers is accepted but not stored.
   */
  private void setClientVersionRange(int minVers, int maxVers) {
    setClientVersion(maxVers);
  }
  
  /**
   * Returns the thread of this target.
   * @return the thread of this target, or <code>null</code> when terminated
   */
  public synchronized PrologTargetThread getThread() {
    // Returns null after terminated(), so callers that need a live thread use getThreadChecked.
    return fThread;
  }

  /**
   * The status uses code 5012 with the plugin's identifier, so callers can tell "target not
   * running" apart from other debug failures.
   */
  public PrologTargetThread getThreadChecked() throws DebugException {
    {
      PrologTargetThread thread = getThread();
      if(thread == null) {
	// Thread/stop/step/resume... while the target is not running
        throw new DebugException(new Status(IStatus.ERROR, Plugin.getUniqueIdentifier(), 5012, "Target is not running", null));
      }
      return thread;
    }
  }
  
  /**
   * Returns the PrologProcess instance associated with this debug target, or
   * <code>null</code> if no such instance exists.
   * @return the PrologProcess instance associated with this debug target, or
   * <code>null</code> if no such instance exists.
   */
  public IPrologProcess getPrologProcess() {
    // Fixed in the constructor and never changed, so this stays the same after termination.
    return prologProcess;
  }

} // PrologDebugTarget
