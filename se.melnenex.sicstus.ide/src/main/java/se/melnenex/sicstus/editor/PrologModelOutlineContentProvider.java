/*
 * Feeds the outline tree from a Prolog load unit's model: the top level is the model's local
 * predicates, and the children of each PrologModelElement are resolved against the current unit
 * when one is known. inputChanged keeps one model listener registered on the unit resolved from
 * the input, and dispose removes it and cancels a running load. When a unit input has no cached
 * model, getElements schedules a background build and shows a pending placeholder. When the build
 * ends or a model change is reported, refreshAsync refreshes the viewer on the UI thread, so iUnit
 * and iLoadJob are shared between UI, listener and job threads.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.progress.PendingUpdateAdapter;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelElement;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IPrologModelListener;

/**
 * Tree content of the outline: the predicates of a load unit and below them their clauses.
 * The input is a load unit, or a PrologEditor whose cached model is shown. While the model of a
 * unit is not built yet, a pending placeholder is shown and the model is built in a job.
 */
public class PrologModelOutlineContentProvider implements ITreeContentProvider {

    private static final Object[] NO_ELEMENTS = new Object[0];

    private final TreeViewer iViewer;
    /**
     * Unit whose listener is registered, taken from the editor's working copy or the handle
     * itself; null for any other input.
     */
    private IPrologLoadUnitHandle iUnit;
    /**
     * Build job in flight, or null; guarded by this object's monitor so that at most one build is
     * scheduled at a time.
     */
    private Job iLoadJob;

    /**
     * Model changes may be reported off the UI thread, so the listener only posts a refresh.
     */
    private final IPrologModelListener iModelListener = new IPrologModelListener() {
        @Override
        public void modelsChanged(PrologLoadUnitModel[] models) {
            refreshAsync();
        }
    };

    public PrologModelOutlineContentProvider(TreeViewer viewer) {
        iViewer = viewer;
    }

    /**
     * An editor gives its working copy, a handle is itself, and anything else gives null.
     */
    private static IPrologLoadUnitHandle getUnit(Object input) {
        if (input instanceof PrologEditor) {
            return ((PrologEditor) input).getWorkingCopy();
        }
        if (input instanceof IPrologLoadUnitHandle) {
            return (IPrologLoadUnitHandle) input;
        }
        return null;
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // Detaches from the previous unit first, so that a replaced input no longer triggers
        // refreshes of this viewer.
        if (iUnit != null) {
            iUnit.removeModelChangedListener(iModelListener);
        }
        iUnit = getUnit(newInput);
        if (iUnit != null) {
            iUnit.addModelChangedListener(iModelListener);
        }
    }

    @Override
    public Object[] getElements(Object inputElement) {
        final PrologLoadUnitModel model;
        // An editor input shows whatever model it has cached and never schedules a build, so a
        // null model gives an empty tree until a later refresh.
        if (inputElement instanceof PrologEditor) {
            model = ((PrologEditor) inputElement).getCachedModel();
        } else if (inputElement instanceof IPrologLoadUnitHandle) {
            model = ((IPrologLoadUnitHandle) inputElement).getCachedModel();
            // No model yet: a build is started and a placeholder shown; the refresh after the
            // build calls this method again and, with the model now cached, returns the
            // predicates.
            if (model == null) {
                scheduleLoad((IPrologLoadUnitHandle) inputElement);
                return new Object[] { new PendingUpdateAdapter() };
            }
        } else {
            model = null;
        }
        if (model == null) {
            return NO_ELEMENTS;
        }
        return model.getLocalPredicates();
    }

    /**
     * Builds the unit's model in the background and refreshes the tree when it is there.
     */
    private synchronized void scheduleLoad(final IPrologLoadUnitHandle unit) {
        // A running build refreshes the tree when it is done, so a second request is dropped.
        if (iLoadJob != null) {
            return;
        }
        iLoadJob = new Job("Building the outline of " + unit) { //$NON-NLS-1$
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    // Called for its side effect of filling the unit's cache, which getElements
                    // reads on the next refresh.
                    unit.getModel(monitor);
                } catch (PrologModelException e) {
                    PluginLog.logError(e);
                    // A failed build is logged and reported as OK, so no refresh follows it.
                    return Status.OK_STATUS;
                } finally {
                    // Cleared under the provider's lock in finally, so scheduleLoad can start a
                    // new build after success, failure or cancellation.
                    synchronized (PrologModelOutlineContentProvider.this) {
                        iLoadJob = null;
                    }
                }
                if (monitor.isCanceled()) {
                    return Status.CANCEL_STATUS;
                }
                refreshAsync();
                return Status.OK_STATUS;
            }
        };
        iLoadJob.setSystem(true);
        iLoadJob.schedule();
    }

    private void refreshAsync() {
        // A job or listener may call in after the viewer is disposed; then nothing is posted.
        final Control control = iViewer.getControl();
        if (control == null || control.isDisposed()) {
            return;
        }
        control.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because the control can be disposed between
                // posting and running.
                if (!control.isDisposed()) {
                    iViewer.refresh();
                }
            }
        });
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof PrologModelElement) {
            final PrologModelElement element = (PrologModelElement) parentElement;
            return iUnit != null ? element.getChildren(iUnit) : element.getChildren();
        }
        return NO_ELEMENTS;
    }

    @Override
    public Object getParent(Object element) {
        if (element instanceof PrologModelElement) {
            return ((PrologModelElement) element).getParent();
        }
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        if (element instanceof PrologModelElement) {
            final PrologModelElement modelElement = (PrologModelElement) element;
            return iUnit != null ? modelElement.hasChildren(iUnit) : modelElement.hasChildren();
        }
        return false;
    }

    @Override
    public void dispose() {
        if (iUnit != null) {
            iUnit.removeModelChangedListener(iModelListener);
            iUnit = null;
        }
        // Read into a local because the job's finally block can clear the field at the same time;
        // cancel only flags the monitor, which the job checks after the build.
        final Job job = iLoadJob;
        if (job != null) {
            job.cancel();
        }
    }
}
