package se.melnenex.sicstus.ide;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The Prolog project nature, se.melnenex.sicstus.ide.prologNature. It marks a project as a Prolog
 * project and installs no builder.
 */
public class PrologNature implements IProjectNature {

    public static final String ID = "se.melnenex.sicstus.ide.prologNature";

    private IProject iProject;

    @Override
    public void configure() {
        // nothing to install
    }

    @Override
    public void deconfigure() {
        // nothing to remove
    }

    @Override
    public IProject getProject() {
        return iProject;
    }

    @Override
    public void setProject(IProject project) {
        iProject = project;
    }
}
