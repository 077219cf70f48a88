/*
 * Splits a process's line output into named tunnels: each line matching tunnelPattern goes to a
 * per-name queue, and other lines are ignored here. Consumers get the data through a Reader built
 * on that queue by getReader, or by having it drained to listeners registered with addListener.
 * Both use the same queue, so an entry drained to listeners is gone for readers. An empty string
 * marks the end of a tunnel and is queued on CLOSE or when the input closes.
 */
package se.melnenex.sicstus.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.melnenex.sicstus.ide.plugin.PluginLog;

/**
 * Dispatch and accumulates the output from a SICStus process that uses Tunnels and provides Reader:s for processing.
 */
public class TunnelInputStream {

	private MessageDispatcher dispatcher;
	/**
	 * For example, TUNNEL APPEND out hello world gives command APPEND, name out and data hello
	 * world. The name cannot contain spaces, and DOTALL lets the data span line breaks.
	 */
	static final Pattern tunnelPattern = Pattern.compile("^TUNNEL ([A-Z_]+) ([^ ]+) (.*)$", Pattern.DOTALL);
	private Map<String,BlockingQueue<String>> queues = new HashMap<String, BlockingQueue<String>>();

	private LineDispatcher.ILineListener lineListener = new LineDispatcher.ILineListener() {
		
		public void handleLine(String msg, LineDispatcher lineDispatcher) {
			Matcher m = tunnelPattern.matcher(msg);
			if (m.matches()) {
				String cmd = m.group(1);
				String name = m.group(2);
				String data = m.group(3);
				BlockingQueue<String> q = getQueue(name);
				if ("APPEND".equals(cmd)) {
					// Empty appends are dropped, so an empty entry in a queue only ever comes from
					// a close.
					if ( data.length() != 0 ) {
						q.add(data);
					}
				} else if ("CLOSE".equals(cmd)) {
					q.add("");
				} else {
					assert false;
				}
				// The enclosing stream is the same monitor addListener holds. Delivery
				// from the dispatcher and the flush on registration therefore do not interleave.
				nofityListeners(name, TunnelInputStream.this);
			}
		}

		public void handleClose(LineDispatcher lineDispatcher) {
			closeQueues();
		}
	};

    private Map<String, List<ITunnelListener>> listenersMap;

	public TunnelInputStream(InputStream in) {
		dispatcher = new MessageDispatcher(in);
		dispatcher.addLineListener(lineListener);
	}
	
	public void start() {
		dispatcher.start();
	}

	/** Get a reader for tunnel <code>name</code>. */
	public Reader getReader(String name) {
		synchronized (this) {
			return new BlockingStringQueueReader(getQueue(name));
		}
	}

	/**
	 * The queue is created on first use by a line, a reader or a listener, so data for a tunnel
	 * nobody has asked for yet stays buffered here.
	 */
	private BlockingQueue<String> getQueue(String name) {
		synchronized (this) {
			BlockingQueue<String> q = queues.get(name);
			if (q == null) {
				q = new LinkedBlockingQueue<String>();
				queues.put(name, q);
			}
			return q;
		}
	}

    private void nofityListeners(String name, Object lock) {
    	synchronized (lock) {
            List<ITunnelListener> listeners = null;
            if ((listenersMap != null)
                  && ((listeners = listenersMap.get(name)) != null) 
                  && !listeners.isEmpty()) {
            	// The caller holds this stream's monitor here. drainTo then passes every pending
            	// entry, including an empty close marker, to each listener in arrival order.
            	BlockingQueue<String> q = getQueue(name);
            	List<String> contents = new ArrayList<String>(q.size());
            	int transferred = q.drainTo(contents);
            	if ( transferred > 0 ) {
            		for (String data : contents) {
                        for (ITunnelListener listener : listeners) {
                        	listener.streamAppended(name, data, this);
                        }
            		}
            	}
            }
    	}
    }    

    /** Add a listener for posted data. If data is already posted,
     * it will be notified immediately. */
    public void addListener(String name, ITunnelListener tunnelListener) {
    	// The new listener and any earlier listeners for the same name immediately receive
    	// whatever is already queued.
    	synchronized (this) {
			if (listenersMap == null) {
				listenersMap = new HashMap<String, List<ITunnelListener>>();
			}
			List<ITunnelListener> listeners = listenersMap.get(name);
			if (listeners == null) {
				listeners = new ArrayList<ITunnelListener>(1);
				listenersMap.put(name, listeners);
			}
			listeners.add(tunnelListener);
			nofityListeners(name, lineListener);
		}
    }
	
	public void close() {
		try {
			dispatcher.close();
		}
		catch (IOException e) {
			PluginLog.logError(e);
		}
		catch (InterruptedException e) {
			PluginLog.logError(e);
		}
		final boolean doClose = false;
		if (doClose) 
		{
			closeQueues();
		}
	}

	/**
	 * Only queues that already exist get the end marker. A tunnel first requested after the input
	 * closed gets a fresh queue without one.
	 */
	private void closeQueues() {
		synchronized (this) {
			for (BlockingQueue<String> q : queues.values()) {
				q.add("");
			}
		}
	}

	public interface ITunnelListener {
    	public void streamAppended(String name, String data, TunnelInputStream tunnel);
    }

}
