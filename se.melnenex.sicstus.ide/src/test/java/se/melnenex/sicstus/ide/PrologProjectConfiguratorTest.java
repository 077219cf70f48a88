/*
 * Runs PrologProjectConfigurator as the smart import does. First it is asked which folders under a
 * root it can configure. Then a project is made at the found folder and configured, after which
 * the project must carry the Prolog nature.
 */
package se.melnenex.sicstus.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.melnenex.sicstus.osgitest.InWorkspace;

/** Smart import: a folder with Prolog sources is found and becomes a Prolog project. */
@InWorkspace
class PrologProjectConfiguratorTest {

    @Test
    void folderWithPrologSourceIsFoundAndGetsTheNature(@TempDir Path root, @TempDir Path noProlog) throws Exception {
        // The only Prolog source sits one level down in src, next to a plain text file at the top.
        Files.writeString(Files.createDirectories(root.resolve("src")).resolve("x.pl"), "p :- true.\n");
        Files.writeString(root.resolve("notes.txt"), "text\n");
        PrologProjectConfigurator configurator = new PrologProjectConfigurator();
        // The root itself is reported, once, not the src folder that holds x.pl.
        assertEquals(Set.of(root.toFile()), configurator.findConfigurableLocations(root.toFile(), new NullProgressMonitor()));
        // A second, empty temporary folder has no Prolog source and so yields no location.
        assertEquals(Set.of(), configurator.findConfigurableLocations(noProlog.toFile(), new NullProgressMonitor()));

        // As the import wizard makes the project at the found location, then configures it.
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IProject project = workspace.getRoot().getProject("smartimporttest");
        IProjectDescription description = workspace.newProjectDescription(project.getName());
        // The project's location is the temporary root, so its files are the ones written above
        // rather than a new folder in the workspace.
        description.setLocation(IPath.fromFile(root.toFile()));
        project.create(description, null);
        project.open(null);
        // An empty set is passed as the second argument to both canConfigure and configure.
        assertTrue(configurator.canConfigure(project, Set.of(), new NullProgressMonitor()));
        configurator.configure(project, Set.of(), new NullProgressMonitor());
        assertTrue(project.hasNature(PrologNature.ID));
    }
}
