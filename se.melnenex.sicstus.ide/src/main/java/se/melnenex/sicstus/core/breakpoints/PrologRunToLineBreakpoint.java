/*
 * Creates a one-off breakpoint for run-to-line. The constructor creates its marker at once inside
 * a workspace operation, and isRunToLineBreakpoint returns true so callers can tell it apart from
 * ordinary line breakpoints.
 */
package se.melnenex.sicstus.core.breakpoints;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * Run-to-line breakpoint
 */
public class PrologRunToLineBreakpoint extends PrologLineBreakpoint {
    public PrologRunToLineBreakpoint(final IFile resource, final int lineNumber) throws DebugException {
        super();
        installMarker(resource, lineNumber);
    }

    private void installMarker(final IFile resource, final int lineNumber) throws DebugException {
        IWorkspaceRunnable wr = new IWorkspaceRunnable() {
            @Override
            public void run(IProgressMonitor monitor) throws CoreException {
                final IMarker marker;
                // The marker is created on the workspace root, not on the file. The file
                // supplies the scheduling rule and the uri attribute.
                marker = ResourcesPlugin.getWorkspace().getRoot().createMarker(getMarkerType());
                marker.setAttribute(IBreakpoint.ENABLED, Boolean.TRUE);
                marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
                marker.setAttribute(IBreakpoint.ID, getModelIdentifier());
                marker.setAttribute(MARKER_ATTRIBUTE_URI, resource.getLocationURI().toString());
                // Each run-to-line breakpoint gets a fresh Prolog id on its marker, and
                // setRegistered(false) marks it as not registered.
                marker.setAttribute(MARKER_ATTRIBUTE_BREAKPOINT_ID, newPrologId());
                setMarker(marker);
                setRegistered(false);
            }
        };
        // The runnable runs under the file's marker rule, so the marker and its attributes are set
        // as one operation with respect to other changes on that file.
        run(getMarkerRule(resource), wr);
    }

    @Override
    public boolean isRunToLineBreakpoint() {
        return true;
    }
}
