/*
 * Checks the project that NewPrologProjectWizard creates. The wizard's private main page is
 * replaced, through reflection, by a page that only returns a fixed name and the workspace
 * location; then createProject is called directly. The project must be open, have the Prolog
 * nature as its only nature, and contain src/README.
 */
package se.melnenex.sicstus.wizards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.osgitest.InWorkspace;

/** The project that the new-Prolog-project wizard creates on Finish. */
@InWorkspace
class NewPrologProjectWizardTest {

    @Test
    void createsProjectWithPrologNatureAndSourceFolderReadme() throws Exception {
        // In automated mode, JFace error dialogs do not block, so an error reported during
        // creation cannot stall the headless run.
        ErrorDialog.AUTOMATED_MODE = true;
        NewPrologProjectWizard wizard = new NewPrologProjectWizard();
        // The page's controls need a workbench, which the test run lacks: the page stands filled in
        // with a name and the default location.
        Field mainPage = NewPrologProjectWizard.class.getDeclaredField("mainPage");
        mainPage.setAccessible(true);
        mainPage.set(wizard, new WizardNewProjectCreationPage("projectWizardPage") {
            @Override
            public String getProjectName() {
                return "newprologprojecttest";
            }

            @Override
            public IPath getLocationPath() {
                // The workspace root's location, which is the default location for a new project.
                return Platform.getLocation();
            }
        });
        wizard.createProject(new NullProgressMonitor());

        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("newprologprojecttest");
        assertTrue(project.isOpen());
        // The array must hold exactly one nature, so any extra nature added by the wizard fails
        // this check.
        assertArrayEquals(new String[] { "se.melnenex.sicstus.ide.prologNature" }, project.getDescription().getNatureIds());
        assertTrue(project.getFile("src/README").exists());
    }
}
