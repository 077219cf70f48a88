/*
 * Runs IRunnableWithProgress tasks one at a time, in submission order, on a single daemon worker
 * thread that starts on the first asyncExec or syncExec. Each task is queued as a QueueEntry whose
 * monitor joins the caller's monitor with a queue-wide cancel monitor. After shutdown(), no new
 * tasks are queued: asyncExec runs the callback at once on the caller, and syncExec returns.
 * Entries already queued skip their task but still run their callbacks and release waiters.
 * syncExec blocks on the entry until the worker has processed it.
 */
package se.melnenex.sicstus.launching;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.CancelableProgressMonitor;
import se.melnenex.sicstus.utils.Utils;

public class TaskQueue {

    /**
     * An unbounded FIFO: tasks are added with putLast and taken with takeFirst.
     */
    private final BlockingDeque<QueueEntry> iTodo = new LinkedBlockingDeque<QueueEntry>();
    /**
     * Only records cancellation, which is one-way: setCanceled(false) trips an assertion and
     * leaves the flag set.
     */
    private IProgressMonitor iCancelMonitor = new IProgressMonitor() {
        private volatile boolean iCanceled = false;
        
        public void worked(int work) {
        }
        
        public void subTask(String name) {
        }
        
        public void setTaskName(String name) {
        }
        
        public void setCanceled(boolean value) {
            if (value) {
                iCanceled = true;
            } else {
                assert Utils.unexpected();
            }
        }
        
        public boolean isCanceled() {
            return iCanceled;
        }
        
        public void internalWorked(double work) {
        }
        
        public void done() {
        }
        
        public void beginTask(String name, int totalWork) {
        }
    };

    /**
     * Volatile so the unlocked first read in ensureWorkerIsStarted sees a fully published thread.
     */
    private volatile Thread iWorker;
    
    /**
     * Returns null if interrupted while adding; the error is logged and the interrupt flag
     * cleared.
     */
    private QueueEntry enqueue(IRunnableWithProgress runnable,
            Runnable callback,
            IProgressMonitor monitor) {
        try {
            QueueEntry queueEntry = new QueueEntry(runnable, callback, cancelableMonitor(monitor));
            iTodo.putLast(queueEntry);
            return queueEntry;
        } catch (InterruptedException e) {
            PluginLog.logError(e);
            Thread.interrupted();
            return null;
        }
    }

    /**
     * Blocks until an entry is available and returns null only when interrupted, which ends
     * workerLoop.
     */
    private QueueEntry dequeue() {
        try {
            QueueEntry queueEntry = iTodo.takeFirst();
            return queueEntry;
        } catch (InterruptedException e) {
            PluginLog.logError(e);
            Thread.interrupted();
            return null;
        }
    }
    
    public boolean isEmpty() {
        return iTodo.isEmpty();
    }
    
    public int size() {
        return iTodo.size();
    }
    
    /**
     * Executes next task in the Worker thread
     */
    public boolean runNext() {
        // Blocks the calling thread until a task is queued.
        QueueEntry nextTask = dequeue();
        if (nextTask != null) {
            nextTask.run();
            return true;
        } else {
            return false;
        }
    }

    private IProgressMonitor getCancelMonitor() {
        return iCancelMonitor;
    }

    private IProgressMonitor cancelableMonitor(IProgressMonitor monitor) {
        return combine(monitor, getCancelMonitor());
    }

    /**
     * If either monitor is null the other is used alone; otherwise both are wrapped, so cancelling
     * either one cancels the task.
     */
    private static IProgressMonitor combine(IProgressMonitor monitor,
            IProgressMonitor canceller) {
        if (monitor == null) {
            return canceller;
        } else if (canceller == null) {
            return monitor;
        } else {
            return new CancelableProgressMonitor(monitor, canceller);
        }
    }

    /**
     * Executes given task in the Worker thread.
     * @param task
     * @param callback 
     * @param monitor 
     */
    public void asyncExec(final IRunnableWithProgress task,
                          final Runnable callback, 
                          IProgressMonitor monitor) {
        // The cancel check comes before the worker is started, so a shut-down queue starts no
        // thread.
        if (!iCancelMonitor.isCanceled()) {
            ensureWorkerIsStarted();
            enqueue(task, callback, monitor); 
        } else {
            if (callback != null) callback.run();
        }
    }

    public void asyncExec(final IRunnableWithProgress task) {
        asyncExec(task, null, null);
    }
    
    /**
     * Double-checked locking: the lock is taken only while no worker exists, and it is re-checked
     * inside, so at most one thread is created.
     */
    private Thread ensureWorkerIsStarted() {
        Thread worker = iWorker;
        if (worker == null) {
            synchronized (this) {
                worker = iWorker;
                if (worker == null) {
                    worker = new Thread(null, new Runnable() {
                        public void run() {
                            TaskQueue.this.workerLoop();
                        }
                    }, "Prolog Task Queue Worker");
                    worker.setDaemon(true);
                    iWorker = worker;
                    worker.start();
                }
            }
        }
        return worker;
    }

    /**
     * Loops until runNext fails. shutdown() does not interrupt it, so the thread stays blocked
     * waiting for work; being a daemon, it does not keep the JVM running.
     */
    protected void workerLoop() {
        do {
            if (! runNext()) {
                return;
            }
            assert Utils.noop();
        } while (true);
    }

    /**
     * Blocks until the worker has processed the entry. Exceptions from the task are logged by the
     * entry, not rethrown here, and an interrupted wait returns early.
     */
    public void syncExec(final IRunnableWithProgress task,
            final IProgressMonitor monitor) {
        if (!iCancelMonitor.isCanceled()) {
            ensureWorkerIsStarted();
            QueueEntry queueEntry = enqueue(task, null, monitor);
            if (queueEntry != null) {
                try {
                    queueEntry.waitForCompletion();
                } catch (InterruptedException e) {
                    PluginLog.logError(e);
                    Thread.interrupted();
                }
            }
        }
    }

    /**
     * Only sets the shared cancel flag; the worker keeps running and queued entries skip their
     * tasks.
     */
    public void shutdown() {
        iCancelMonitor.setCanceled(true);
    }


    private static class QueueEntry {
        private final IProgressMonitor iMonitor;
        private final IRunnableWithProgress iRunnable;
        private final Runnable iCallback;
        /**
         * Guarded by this entry's monitor; set only at the end of run().
         */
        private boolean iDone;


        public QueueEntry(IRunnableWithProgress runnable, Runnable callback,
                IProgressMonitor monitor) {
            iRunnable = runnable;
            iMonitor = monitor;
            iCallback = callback;
            iDone = false;
        }

        /**
         * Loops on the flag, so spurious wakeups do not end the wait early.
         */
        public void waitForCompletion() throws InterruptedException {
            synchronized(this) {
                while (!iDone) {
                    wait();
                }
            }
        }


        /**
         * A task is skipped if its monitor is already cancelled. Checked and runtime exceptions
         * are logged, and for InvocationTargetException the cause is logged. The callback then
         * runs, and waiters are woken, even if the task failed.
         */
        public void run() {
            Throwable exception = null;
            try {
                if (!iMonitor.isCanceled()) {
                    iRunnable.run(iMonitor);
                }
            } catch (InvocationTargetException ite) {
                exception = ite.getCause();
                assert Utils.tellme();
            } catch (InterruptedException e) {
                exception = e;
                assert Utils.tellme();
            } catch (RuntimeException e) {
                exception = e;
                assert Utils.tellme();
            }
            finally {
                // Exceptions are logged whether or not there is a callback.
                if (exception != null) {
                    PluginLog.logError(exception);
                }
                if (iCallback != null) {
                    iCallback.run();
                }
                // wake up threads blocked in waitForCompletion()
                synchronized(this) {
                    iDone = true;
                    notifyAll();
                }
            }
        }

    }
    
}
