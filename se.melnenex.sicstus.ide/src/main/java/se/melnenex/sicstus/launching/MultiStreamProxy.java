package se.melnenex.sicstus.launching;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.debug.core.model.IStreamsProxy2;

/**
 * Wraps an IStreamsProxy. Writes and the stream monitors go straight to it; the OutputMonitor adds
 * fan-out of appended text to listeners and a replay buffer.
 */
public class MultiStreamProxy implements IStreamsProxy2 {

    private final OutputMonitor outputMonitor;
    private final IStreamsProxy streamsProxy;
    /**
     * Null when the wrapped proxy does not implement IStreamsProxy2; closeInputStream then does
     * nothing.
     */
    private final IStreamsProxy2 streamsProxy2; // may be null

    public class OutputMonitor {

        /**
         * Null means unbuffered. Otherwise holds {streamIdentifier, text} pairs in arrival order.
         */
        List<String[]> bufferedAppends = null;

        /**
         * IDENTITY compares listeners with ==, so adding the same instance twice keeps one entry.
         */
        ListenerList listeners = // this is a set, not a list
                new ListenerList(ListenerList.IDENTITY);

        public OutputMonitor() {
            // Buffering is on from construction, so text appended before any listener exists can
            // be replayed with receiveBuffered.
            setBuffered(true);
        }

        public void addListener(final IPrologProcess.IEventStreamListener listener) {
            listeners.add(listener);
        }

        /**
         * Each append goes to the current listeners and is also kept while buffered. The buffer
         * grows until flushContents or setBuffered(false), so text appended after addListener is
         * delivered live and also repeated by a later receiveBuffered.
         */
        public void appended(final String streamIdentifier, final String text) {
            synchronized (this) {
                // synchronized: watch out for use of streamAppended while
                // buffered text is being dumped using addListener
                Object[] listeners = this.listeners.getListeners();
                for (Object o : listeners) {
                    IPrologProcess.IEventStreamListener eventStreamListener = (IPrologProcess.IEventStreamListener) o;
                    eventStreamListener.streamAppended(streamIdentifier, text, this);
                }
                List<String[]> bufs = bufferedAppends;
                if (bufs != null) {
                    bufs.add(new String[] { streamIdentifier, text });
                }
            }

        }

        /**
         * Drops every buffered append. Buffering ends up on with an empty list, whether or not it
         * was on before.
         */
        public void flushContents() {
            synchronized (this) {
                if (isBuffered()) {
                    setBuffered(false);
                }
                setBuffered(true); // restore
            }
        }

        public boolean isBuffered() {
            synchronized (this) {
                return bufferedAppends != null;
            }
        }

        /**
         * Replays the buffer in order to this one listener only. It holds the same lock as
         * appended, so no new append lands mid-replay. Does nothing when unbuffered.
         */
        public void receiveBuffered(
                IPrologProcess.IEventStreamListener eventStreamListener) {
            synchronized (this) {
                if (bufferedAppends != null) {
                    for (String[] info : bufferedAppends) {
                        String streamIdentifier = info[0];
                        String text = info[1];
                        eventStreamListener.streamAppended(streamIdentifier,
                                text, this);
                    }
                }
            }
        }

        public void removeListener(
                IPrologProcess.IEventStreamListener listener) {
            listeners.remove(listener);
        }

        /**
         * Does nothing when already in the requested state, so switching on keeps existing
         * contents. Switching off discards them.
         */
        public void setBuffered(boolean b) {
            synchronized (this) {
                if (isBuffered() == b) {
                    return;
                } else if (b) {
                    bufferedAppends = new ArrayList<String[]>();
                } else {
                    bufferedAppends = null;
                }
            }
        }
    }

    public MultiStreamProxy(final IStreamsProxy streamsProxy) {
        assert streamsProxy != null;
        outputMonitor = new OutputMonitor();
        this.streamsProxy = streamsProxy;
        if (streamsProxy instanceof IStreamsProxy2) {
            streamsProxy2 = (IStreamsProxy2) streamsProxy;
        } else {
            streamsProxy2 = null;
        }
    }

    /**
     * Closes the input stream.
     * 
     * @exception IOException
     *                if an I/O error occurs
     */
    @Override
    public void closeInputStream() throws IOException {
        IStreamsProxy2 sp2 = streamsProxy2;
        if (sp2 != null) {
            sp2.closeInputStream();
        }
    }

    /**
     * Returns the error stream monitor for this stream proxy, or {@code null}
     * if none.
     * 
     * @return the error stream monitor for this stream proxy, or {@code null}
     *         if none
     */
    @Override
    public IStreamMonitor getErrorStreamMonitor() {
        final IStreamsProxy sp = streamsProxy;
        return sp.getErrorStreamMonitor();
    }

    /**
     * Returns the output stream monitor for this stream proxy, or {@code null}
     * if none.
     * 
     * @return the output stream monitor for this stream proxy, or {@code null}
     *         if none
     */
    @Override
    public IStreamMonitor getOutputStreamMonitor() {
        final IStreamsProxy sp = streamsProxy;
        return sp.getOutputStreamMonitor();
    }

    public OutputMonitor getOutputMonitor() {
        return outputMonitor;
    }

    /**
     * Writes a string to the process being monitored.
     * 
     * @param input
     *            string to write to the process
     * @exception IOException
     *                if an I/O error occurs
     */
    @Override
    public void write(String input) throws IOException {
        final IStreamsProxy sp = streamsProxy;
        sp.write(input);
    }

    public IStreamsProxy getStreamProxy() {
        return streamsProxy;
    }

}
