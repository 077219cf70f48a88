/*
 * Drives Open Declaration the way the editor does. The file's model is built, its text is shown in
 * a SourceViewer through a connected file buffer, and the link detector is asked for links at a
 * caret inside the call. The link's element reference is then resolved through the load-unit model
 * manager, as opening the link does. The found predicate is checked by name, by arity and by the
 * offset of its first clause. The shell and the buffer connection are released in the finally
 * block, whether or not an assertion fails.
 */
package se.melnenex.sicstus.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.osgitest.InWorkspace;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Operators;

/** Open declaration: the link on a call leads to the predicate that the file defines. */
@InWorkspace
class ElementReferenceLinkDetectorTest {

    @Test
    void callLinksToItsDefiningPredicate() throws Exception {
        final String source = "p :- helper(1).\n\nhelper(X) :- X > 0.\n";
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("opendeclarationtest");
        project.create(null);
        project.open(null);
        IFile file = project.getFile("d.pl");
        file.create(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)), true, null);
        PrologLoadUnitModel model = PrologCore.create(file).getModel(new LoadContext(new Operators(1)), new NullProgressMonitor());
        ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
        // Connecting makes the manager hand out the document of the file's buffer. This connect is
        // matched by the disconnect in finally.
        manager.connect(file.getFullPath(), LocationKind.IFILE, null);
        Shell shell = new Shell();
        try {
            SourceViewer viewer = new SourceViewer(shell, null, SWT.NONE);
            viewer.setDocument(manager.getTextFileBuffer(file.getFullPath(), LocationKind.IFILE).getDocument());
            int call = source.indexOf("helper");
            // The caret is an empty region two characters into "helper", as when the user clicks
            // inside a name.
            IHyperlink[] links = new ElementReferenceLinkDetector().detectHyperlinks(viewer, new Region(call + 2, 0), false);
            assertNotNull(links);
            ElementReferenceHyperlink<?> link = (ElementReferenceHyperlink<?>) links[0];
            // The link region starts at the call's first character rather than at the caret, so
            // the link spans the whole name. The region's text is the failure message.
            assertEquals(call, link.getHyperlinkRegion().getOffset(), String.valueOf(link.getHyperlinkRegion()));
            // What opening the link looks up.
            PrologModelPredicate target = PrologLoadUnitModelManager.getPredicate(
                (IQualifiedFunctorReference) link.getElementRef(), model, new NullProgressMonitor());
            assertNotNull(target, String.valueOf(link.getElementRef()));
            assertEquals("helper/1", target.getName() + "/" + target.getArity());
            // The first clause starts at the last "helper" in the source. That is the head of the
            // definition, not the call in p.
            assertEquals(source.lastIndexOf("helper"), target.getClauses()[0].getOffset());
        } finally {
            shell.dispose();
            manager.disconnect(file.getFullPath(), LocationKind.IFILE, null);
        }
    }
}
