/*
 * A system UI job that, when run on the UI thread, only schedules a background job with short
 * priority and returns at once. The background job calls initializeUIAfterLoad on the plug-in
 * passed in. It reports a CoreException as its own result, and it belongs to the job family named
 * by the plug-in id string.
 */
package se.melnenex.sicstus.ide.plugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

import se.melnenex.sicstus.ui.utils.SPIDERUIJob;

public class InitializeAfterLoadJob extends SPIDERUIJob {

    private final Plugin iPlugin;

    public InitializeAfterLoadJob(Plugin plugin) {
        super("Starting Prolog Tooling initialization");
        this.iPlugin = plugin;
        // System jobs are not shown in the progress views.
        setSystem(true);
    }

    @Override
    public IStatus runInUIThread(IProgressMonitor monitor) {
        Job job = new RealJob("Initializing Prolog Tooling");
        job.setPriority(Job.SHORT);
        job.schedule();
        return Status.OK_STATUS;
    }

    private final class RealJob extends Job {
        public RealJob(String name) {
            super(name);
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // All ten units of work go to the initialization call.
            SubMonitor sm = SubMonitor.convert(monitor, 10);
            try {
                iPlugin.initializeUIAfterLoad(sm.newChild(10));
            }
            catch (CoreException e) {
                PluginLog.log(e);
                // Returning the exception's status makes the job's result show the failure as well
                // as logging it.
                return e.getStatus();
            }
            finally {
                // Done in finally, so the monitor is completed on success and on failure.
                monitor.done();
            }
            return Status.OK_STATUS;
        }

        @Override
        public boolean belongsTo(Object family) {
            // Lets callers find, wait for or cancel this job by family.
            return "se.melnenex.sicstus.ide".equals(family);
        }
    }

}
