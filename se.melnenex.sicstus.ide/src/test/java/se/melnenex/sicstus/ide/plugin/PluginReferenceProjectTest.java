/*
 * Checks Plugin.createNewReferenceProject. The library path variable points at a temporary folder
 * holding lists.pl. The new project must link that folder as library, have the model manager count
 * its files as reference-project files, and carry the Prolog nature alone.
 */
package se.melnenex.sicstus.ide.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.osgitest.InWorkspace;

/** The reference project that the new-reference-project wizard has the plug-in create. */
@InWorkspace
class PluginReferenceProjectTest {

    @Test
    void linksLibraryThroughSpLibraryDirAndMarksProjectAsReference(@TempDir Path library) throws Exception {
        Files.writeString(library.resolve("lists.pl"), ":- module(lists, []).\n");
        IPathVariableManager variables = ResourcesPlugin.getWorkspace().getPathVariableManager();
        // Set before the project is created, so the link made through the variable resolves to
        // this folder.
        variables.setURIValue(Plugin.PATH_VARIABLE_SP_LIBRARY_DIR, library.toUri());

        Plugin.createNewReferenceProject("referenceprojecttest", new NullProgressMonitor());

        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("referenceprojecttest");
        IFolder folder = project.getFolder("library");
        assertTrue(folder.isLinked());
        // The file was written into the temporary folder, so it is reached here by way of the
        // linked folder.
        assertTrue(folder.getFile("lists.pl").exists());
        assertTrue(PrologModelManager.getPrologModelManager().isInReferenceProject(folder.getFile("lists.pl")));
        // Exactly one nature, given by its id string.
        assertArrayEquals(new String[] { "se.melnenex.sicstus.ide.prologNature" }, project.getDescription().getNatureIds());
    }
}
