package se.melnenex.sicstus.launching;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.concurrent.TimeoutException;

import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.Utils;

/**
 * A utility class that contains basic routines to wrap up the capturing of the streams of an OS process 
 * and the batch-mode termination handling of the process.
 * 
 * @see Process
 */
public class ProcessUtil {

    /**
     * Static helpers only; no instances.
     */
    private ProcessUtil() {};
    
    /**
     * A class designed for implementation of a listener for the received output of a process.
     * 
     */
    public static abstract class ProcessOutputListener implements IProcessOutputListener {
        @Override
        public abstract void handleLine(String line);
        
        @Override
        public Charset charset() {
            // Null selects Charset.defaultCharset() in the reader thread.
            return null;
        }
    }
    
    /**
     * An interface designed for implementation of listeners for the received output of a process.
     * 
     * Can be registered on a per line basis in a {@link ProcessUtil#grabOutput(Process, IProcessOutputListener, IProcessOutputListener, long)}
     * call.
     */
    public interface IProcessOutputListener {
        /**
         * This method will be triggered during capturing of output from the stream it has been supplied to.
         * A final {@code null} line signals the end of the stream.
         * @param line
         */
        void handleLine(String line);
        /**
         * Supply a non-null character set here to override the program standard/default.
         * @return The character set to use for this particular process stream, or null for default.
         */
        Charset charset();
    }

    /**
     * Grab output from an OS process and optionally register a line-wise listener on standard out and/or standard err.
     * Each stream is read on its own daemon thread. Set supplied listeners to {@code null} to discard the captured
     * output.
     * 
     * @param process The already started process
     * @param stdoutListener The optional handler for lines of output coming from process standard out
     * @param stderrListener The optional handler for lines of output coming from process standard err
     * @param timeoutMillis {@code -1} causes this method not to wait for the process to terminate. Zero results
     * in indefinite wait for termination. A value larger than zero waits up to the given number of milliseconds
     * for each reader thread and for the process to exit; if the process has not exited by then, a
     * TimeoutException is thrown (the process is not destroyed).
     * @return termination code of process, or 0 when not waiting
     * @throws InterruptedException
     * @throws TimeoutException
     */
    public static int grabOutput(final Process process, 
            IProcessOutputListener stdoutListener, 
            IProcessOutputListener stderrListener,
            long timeoutMillis) throws InterruptedException, TimeoutException {

        // Values below -1 are caught only when assertions are enabled.
        assert timeoutMillis >=  -1L;

        // Despite its name, this thread reads the process's standard output. Both readers start
        // before any wait, so neither pipe can fill and stall the process.
        Thread stdinReaderThread = getListenerThread(process.getInputStream(), stdoutListener);
        Thread stderrReaderThread = getListenerThread(process.getErrorStream(), stderrListener);
        stdinReaderThread.start();
        stderrReaderThread.start();
        
        // Returning 0 here is not an exit code. The reader threads keep running as daemons.
        if (timeoutMillis == -1L) {
            return 0;
        }
        else if (timeoutMillis == 0L) {
            // The readers are joined first, so every line and the final null reach the listeners
            // before the exit code is returned.
            stdinReaderThread.join();
            stderrReaderThread.join();
            return process.waitFor();
        }
        else {
            // Processing and termination of process
            final int[] exitValueHolder = new int[] { -1 };
            final InterruptedException[] exceptionHolder = new InterruptedException[1];
            Thread processWaiter = new Thread(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        exitValueHolder[0] = process.waitFor();
                        assert Utils.noop();
                    } catch (InterruptedException e) {
                        exceptionHolder[0] = e;
                        PluginLog.logError(e);
                        return;
                    } finally {
                        assert Utils.noop();
                    }
                }
            });
            processWaiter.setName("Process Waiter");
            processWaiter.setDaemon(true);
            processWaiter.start();
            // Each join waits up to timeoutMillis on its own, so the total wait can reach three
            // times the timeout; for example, 1000 ms can become 3000 ms. Readers still alive
            // afterwards do not cause a timeout; only the waiter thread decides.
            stdinReaderThread.join(timeoutMillis);
            stderrReaderThread.join(timeoutMillis);
            processWaiter.join(timeoutMillis);
            if (processWaiter.isAlive()) {
                // The process is not destroyed, and the waiter thread stays alive as a daemon.
                throw new TimeoutException();
            }
            if (exceptionHolder[0] != null) {
                // An interruption of the waiter thread is rethrown to the caller.
                throw exceptionHolder[0];
            } else {
                return exitValueHolder[0];
            }
        }
    }

    /**
     * Reads lines until end of stream and passes each one, then a final null, to the listener.
     * With a null listener the output is still read and dropped, so the process never blocks on a
     * full pipe.
     */
    private static Thread getListenerThread(final InputStream inputStream,
            final IProcessOutputListener listener) {
        Thread stdinReaderThread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                Charset cs = listener != null ? listener.charset() : null;
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, cs != null ? cs : Charset.defaultCharset()));
                try {
                    String line;
                    do {
                        line = reader.readLine();
                        if (listener != null) {
                            listener.handleLine(line);
                        }
                    } while (line != null);
                } catch (IOException e) {
                    // An IOException ends reading without delivering the closing null line.
                    assert Utils.tellme();
                } finally {
                    try {
                        // Closing the reader also closes the process stream it wraps.
                        reader.close();
                    } catch (IOException e) {
                        PluginLog.logError(e);
                    }
                }
            }
        });
        // Daemon, so a reader that never reaches end of stream does not keep the JVM alive.
        stdinReaderThread.setDaemon(true);
        return stdinReaderThread;
    }

}
