package se.melnenex.sicstus.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.eclipse.core.runtime.ListenerList;

import se.melnenex.sicstus.ide.plugin.PluginLog;

/*
 * TODO: the close mechanism is inadequate: close() does not
 * interrupt a pending read.
 */
public class LineDispatcher {
    /**
     * Used to control termination of the thread, by setting it to null.
     */
    private volatile BufferedReader reader;
    /**
     * Set only by start() and cleared only by close(), both under the lock.
     */
    private Thread thread;
    private final ListenerList lineListeners = new ListenerList(ListenerList.IDENTITY);

    LineDispatcher(InputStream in) {
        this(LineDispatcher.newUTF8BufferedReader(in));
    }

    private static BufferedReader newUTF8BufferedReader(InputStream in) {
        try {
            // Reads the stream as UTF-8, a line at a time.
            return new BufferedReader(new InputStreamReader(in, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            PluginLog.logError(e);
            return null;
        }
    }

    LineDispatcher(BufferedReader reader) {
        this.reader = reader;
    }

    public void start() {
        synchronized (this) {
            // Does nothing without a reader or once a thread exists. After close() both are null,
            // so it starts again only if a reader is present, which it is not.
            if (this.reader != null && this.thread == null) {
                this.thread = new Thread(this.runnable);
                // Daemon, so a blocked read does not keep the JVM alive.
                this.thread.setDaemon(true);
                this.thread.setName("Line Dispatcher");
                this.thread.start();
            }
        }
    }

    /**
     * Detach the reader and thread so that the dispatch loop stops.
     */
    public void close() throws IOException, InterruptedException {
        // Clearing the fields makes the loop stop only after its current readLine returns.
        final BufferedReader tmpReader;
        final Thread tmpThread;
        synchronized (this) {
            tmpReader = this.reader;
            tmpThread = this.thread;
            this.reader = null;
            this.thread = null;
        }
    }

    protected void closed() {
        for (Object o : this.lineListeners.getListeners()) {
            ILineListener listener = (ILineListener) o;
            listener.handleClose(this);
        }
    }

    private final Runnable runnable = new Runnable() {
        public void run() {
            BufferedReader tmp;
            BufferedReader last = null;
            // Reads the field again on each pass so close() can stop the loop. The field is
            // volatile, so the loop sees that change.
            while ((tmp = LineDispatcher.this.reader) != null) {
                last = tmp;
                String line;
                try {
                    line = tmp.readLine();
                } catch (IOException e) {
                    LineDispatcher.this.reader = null;
                    break;
                }
                // End of stream ends the loop just as an IOException does. Either way, closed()
                // tells listeners once.
                if (line == null)
                    break;
                handleLine(line);
            }
            // After close(), the reader is closed here, once the pending read has returned;
            // closing it in close() would wait for that read, which holds the reader's lock.
            if (tmp == null && last != null) {
                try {
                    last.close();
                } catch (IOException e) {
                    PluginLog.logError(e);
                }
            }
            closed();
        }
    };

    protected void handleLine(String line) {
        // Listeners get the unquoted text, with line terminators already stripped by readLine.
        final String data = unquote(line);
        for (Object o : this.lineListeners.getListeners()) {
            ILineListener listener = (ILineListener) o;
            listener.handleLine(data, this);
        }
    }

    protected String unquote(String line) {
        return line;
    }

    public void addLineListener(ILineListener listener) {
        this.lineListeners.add(listener);
    }

    public void removeLineListener(ILineListener listener) {
        this.lineListeners.remove(listener);
    }

    public interface ILineListener {
        public void handleLine(String line, LineDispatcher source);

        public void handleClose(LineDispatcher source);
    }
}
