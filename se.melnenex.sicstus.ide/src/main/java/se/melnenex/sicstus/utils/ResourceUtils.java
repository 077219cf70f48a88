/*
 * Creates Eclipse workspace projects and adds natures to them. Each operation reports one unit of
 * work to an optional progress monitor, and a finally block marks that monitor done whether or not
 * the workspace call succeeds.
 */
package se.melnenex.sicstus.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;

public class ResourceUtils {
    private ResourceUtils() {}
    public static IProject createProject(String name,
                                         IPath locationPath,
                                         IProgressMonitor parentMonitor)
        throws CoreException {
        int totalWork = 1;
        SubMonitor monitor = SubMonitor.convert(parentMonitor, "Creating project", totalWork);
        try {
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            IProject project = workspace.getRoot().getProject(name);
            IProjectDescription description
                = workspace.newProjectDescription(project.getName());
            // A null location, or one equal to Platform.getLocation(), leaves the description's
            // location unset, so the project goes to the default location.
            if (locationPath != null) {
                if (!Platform.getLocation().equals(locationPath))
                    description.setLocation(locationPath);
            }
            // Any CoreException from create propagates to the caller after the finally block has
            // run.
            project.create(description, monitor.newChild(1));
            return project;
        } finally {
            if (parentMonitor != null)
                parentMonitor.done();
        }
    }
    /**
     * Shorthand for creating the project at the default location.
     */
    public static IProject createProject(String name,
                                         IProgressMonitor parentMonitor)
        throws CoreException {
        return createProject(name, null, parentMonitor);
    }
    
    public static void addNature(IProject proj, String natureId,
                                 IProgressMonitor parentMonitor)
        throws CoreException {
        int totalWork = 1;
        SubMonitor monitor = SubMonitor.convert(parentMonitor, "Setting project nature", totalWork);
        try {
        IProjectDescription description = proj.getDescription();
        List<String> newNatures = new ArrayList<>();
        // Keeps the existing nature ids in order and puts natureId last. The list is not checked
        // for natureId first.
        Collections.addAll(newNatures, description.getNatureIds());
        newNatures.add(natureId);
        description.setNatureIds(newNatures.toArray(new String[newNatures.size()]));
        // The changed description takes effect only once it is written back here.
        proj.setDescription(description, monitor);
        } finally {
            if (parentMonitor != null)
                parentMonitor.done();
        }
    }
}
