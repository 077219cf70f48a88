/*
 * Builds a fake install in a temporary directory that holds only lib/library and lib/doc/manp.zip,
 * with one Texinfo page for is/2. It registers this as the only verified install and asks the
 * hover for its HTML on the "is" of a small clause. The previous install list is saved first and
 * restored in finally. The test then waits for the background jobs the install change starts. It
 * also deletes the reference project if that project appeared during the test, so later tests see
 * the workspace as before.
 */
package se.melnenex.sicstus.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.indexer.WorkspaceIndexing;
import se.melnenex.sicstus.osgitest.InWorkspace;
import se.melnenex.sicstus.preferences.IVMInstall;
import se.melnenex.sicstus.preferences.VMInstall;
import se.melnenex.sicstus.preferences.VMInstalls;
import se.melnenex.sicstus.scanner.Operators;

/** The hover of a built-in shows its page of the manual in the install's doc/manp.zip. */
@InWorkspace
class PredicateReferenceTextHoverTest {

    @Test
    void builtinHoverShowsItsManualPage(@TempDir Path install) throws Exception {
        Files.createDirectories(install.resolve("lib/library"));
        Files.createDirectories(install.resolve("lib/doc"));
        try (OutputStream out = Files.newOutputStream(install.resolve("lib/doc/manp.zip"));
                ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("manp/is.texi"));
            // The page is written in ISO-8859-1 and uses @var, which the assertion expects to come
            // out as <i>...</i> in the HTML.
            zip.write(("@subsection @code{is/2}\n@PLXindex {is/2 (built-in)}\n\n"
                + "Test page: @var{V} is the value of @var{E}.\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        // The executable path under bin is never created on disk. Only the library directory and
        // the zip beside it exist.
        IVMInstall vm = new VMInstall("hovertest", new File(install.toFile(), "bin/sicstus"),
            install.resolve("lib/library").toFile(), null, true, true);
        VMInstalls before = Plugin.getDefault().getVerifiedVMs();
        // Recorded before the install change, so the cleanup deletes the reference project only
        // when it was not there before.
        boolean hadReference = ResourcesPlugin.getWorkspace().getRoot().getProject("Prolog Reference").exists();
        Plugin.getDefault().setVerifiedVMs(new VMInstalls(new IVMInstall[] { vm }, vm));
        try {
            final String source = "p(X) :- X is 1+2.\n";
            IFile file = WorkspaceIndexing.createPrologProject("hovertest", "h.pl", source).getFile("h.pl");
            PrologLoadUnitModel model = PrologCore.create(file).getModel(new LoadContext(new Operators(1)), new NullProgressMonitor());
            // One character past the start of "is", so the offset falls inside the token and the
            // reference found is the is/2 call.
            Object is = model.getReferenceAt(source.indexOf("is") + 1, new NullProgressMonitor());
            String html = new PredicateReferenceTextHover(null).getObjectDescriptionHTML(is, model, new NullProgressMonitor());
            assertTrue(html != null && html.contains("Test page: <i>V</i> is the value of <i>E</i>."), html);
        } finally {
            Plugin.getDefault().setVerifiedVMs(before);
            // The install change sets SP_LIBRARY_DIR and may add the reference project: wait for
            // those jobs, then drop the project, which would overlap the next link to the library.
            for (Job job; (job = Arrays.stream(Job.getJobManager().find(null))
                    .filter(j -> j.getName().matches("(Processing|Notifying|Update) Prolog .*")).findFirst().orElse(null)) != null;) {
                job.join();
            }
            IProject reference = ResourcesPlugin.getWorkspace().getRoot().getProject("Prolog Reference");
            if (!hadReference && reference.exists()) {
                reference.delete(true, true, null);
            }
        }
    }
}
