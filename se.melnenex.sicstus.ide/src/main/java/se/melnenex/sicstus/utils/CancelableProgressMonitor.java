package se.melnenex.sicstus.utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The CancelableProgressMonitor can combine two progress monitors;
 * one for cancelation, and another for progress.
 * Both are queried to determine cancelation, and to the latter, all other calls are forwarded.
 * 
 */
public class CancelableProgressMonitor implements IProgressMonitor {
    
    /**
     * Used without a null check in isCanceled, so a null canceller fails there.
     */
    private final IProgressMonitor iCanceller;
    private final IProgressMonitor iMonitor;
    
    /**
     * The CancelableProgressMonitor constructor.
     * @param monitor the monitor to forward all calls to.
     * @param canceller the additional monitor to query for cancelation.
     */
    public CancelableProgressMonitor(IProgressMonitor monitor, IProgressMonitor canceller) {
        iCanceller = canceller;
        // A null progress monitor is replaced by a no-op monitor, so forwarding never hits null.
        iMonitor = monitor != null ? monitor : new NullProgressMonitor();
    }
    
    @Override
    public void beginTask(String name, int totalWork) {
        iMonitor.beginTask(name, totalWork);
    }

    @Override
    public void done() {
        iMonitor.done();
    }

    @Override
    public void internalWorked(double work) {
        iMonitor.internalWorked(work);
    }

    @Override
    public boolean isCanceled() {
        // Either monitor can cancel. setCanceled reaches only the progress monitor.
        if (iCanceller.isCanceled() || iMonitor.isCanceled())
            return true;
        else
            return false;
    }

    @Override
    public void setCanceled(boolean value) {
        iMonitor.setCanceled(value);
    }

    @Override
    public void setTaskName(String name) {
        iMonitor.setTaskName(name);
    }

    @Override
    public void subTask(String name) {
        iMonitor.subTask(name);
    }

    @Override
    public void worked(int work) {
        iMonitor.worked(work);
    }

}
