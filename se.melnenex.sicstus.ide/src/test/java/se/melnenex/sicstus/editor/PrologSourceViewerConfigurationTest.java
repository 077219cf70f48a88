/*
 * Tests the quick fix that creates a missing predicate, run through the quick assist processor
 * that PrologSourceViewerConfiguration gives the editor. The helper builds a file, its model and a
 * text file buffer, and shows the buffer's document in a bare SourceViewer with a
 * PrologAnnotationModel. It lets the model push its late problems into those annotations, asks for
 * proposals at a point inside the call of helper, applies the one named "Create a new predicate"
 * and returns the edited text. The two tests check where the new clause lands, with and without a
 * final line end.
 */
package se.melnenex.sicstus.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.TextInvocationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.osgitest.InWorkspace;
import se.melnenex.sicstus.scanner.Operators;

/** The quick fixes of the problem annotations of a file, as the editor's viewer offers them. */
@InWorkspace
class PrologSourceViewerConfigurationTest {

    @Test
    void undefinedCallOffersCreatePredicateWhichAddsIt() throws Exception {
        final String source = "p :- helper(1).\n";
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("quickfixtest");
        project.create(null);
        project.open(null);
        String text = afterCreatePredicate(project, "q.pl", source);
        // The new predicate follows its caller.
        assertTrue(text.startsWith(source) && text.contains("\nhelper("), text);
    }

    /** The text after the quick fix "Create a new predicate" on the call of helper in source. */
    private static String afterCreatePredicate(IProject project, String name, String source) throws Exception {
        IFile file = project.getFile(name);
        file.create(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)), true, null);
        // The model comes from the file as just written, with a fresh LoadContext over new
        // Operators. Its problems are what the quick fix is later offered for.
        PrologLoadUnitModel model = PrologCore.create(file).getModel(new LoadContext(new Operators(1)), new NullProgressMonitor());
        ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
        // Connecting makes the manager hold a buffer for the file, and the document edited below
        // is that buffer's. Each connect is paired with the disconnect in the finally block.
        manager.connect(file.getFullPath(), LocationKind.IFILE, null);
        Shell shell = new Shell();
        try {
            IDocument document = manager.getTextFileBuffer(file.getFullPath(), LocationKind.IFILE).getDocument();
            // The problems of the model become the annotations of the viewer.
            PrologAnnotationModel annotations = new PrologAnnotationModel();
            SourceViewer viewer = new SourceViewer(shell, null, SWT.NONE);
            viewer.setDocument(document, annotations);
            // Runs once the viewer holds both the document and the annotation model, so the
            // problems land in the model that the quick assist processor is asked about below.
            model.propagateLateProblems(annotations, new NullProgressMonitor());
            ICompletionProposal[] proposals = new PrologSourceViewerConfiguration(null, new PreferenceStore(), null)
                .getQuickAssistAssistant(viewer).getQuickAssistProcessor()
                .computeQuickAssistProposals(new TextInvocationContext(viewer, source.indexOf("helper") + 1, 0));
            // orElseThrow fails the test when no proposal has that display string. Applying writes
            // the new predicate into the buffer's document, which is what is returned.
            Arrays.stream(proposals).filter(p -> "Create a new predicate".equals(p.getDisplayString()))
                .findFirst().orElseThrow().apply(document);
            return document.get();
        } finally {
            shell.dispose();
            // Releases the buffer connected above, after the document has been read and also when
            // a step throws.
            manager.disconnect(file.getFullPath(), LocationKind.IFILE, null);
        }
    }

    @Test
    void predicateCreatedAfterLastLineWithoutLineEndFollowsOneEmptyLine() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("quickfixendtest");
        project.create(null);
        project.open(null);
        // Three endings are tried: the last clause with no line end after earlier clauses, the
        // call alone, and an empty line already between clauses. Each must gain one line end, one
        // empty line, then the new predicate.
        for (String source : new String[] { "a.\nb.\np :- helper(1).", "p :- helper(1).", "a.\n\np :- helper(1)." }) {
            // File names come from the source lengths, 21, 15 and 19, so each case gets a file of
            // its own in the one project.
            String text = afterCreatePredicate(project, "q" + source.length() + ".pl", source);
            assertTrue(text.startsWith(source + "\n\nhelper("), text);
        }
    }
}
