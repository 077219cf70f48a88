/*
 * Tests content assist on a workspace file. The helper shownAtEnd creates the file and builds its
 * model. It then opens the file's buffer document in a SourceViewer and collects the display
 * strings of the proposals computed at the end of the text. Each test creates and opens its own
 * project first, then checks those strings. The shell and the buffer connection are released in
 * finally.
 */
package se.melnenex.sicstus.editor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.osgitest.InWorkspace;
import se.melnenex.sicstus.scanner.Operators;

/** Content assist in the document of a workspace file whose model is built. */
@InWorkspace
class PrologCompletionProcessorTest {

    @Test
    void predicateOfTheFileIsProposedForItsPrefix() throws Exception {
        // The text ends partway through a goal, right after the prefix "mem", which is where
        // proposals are computed.
        final String source = "member_of(X, [X|_]).\nt :- mem";
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("completiontest");
        project.create(null);
        project.open(null);
        List<String> shown = shownAtEnd(project, "c.pl", source);
        // Only a prefix is matched, so the display string may carry more after the name.
        assertTrue(shown.stream().anyMatch(s -> s.startsWith("member_of")), shown.toString());
    }

    /** The display strings of the proposals at the end of source, in a new file of project. */
    private static List<String> shownAtEnd(IProject project, String name, String source) throws Exception {
        IFile file = project.getFile(name);
        file.create(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)), true, null);
        // The returned model is not kept. The call is made so the model exists before proposals
        // are asked for.
        PrologCore.create(file).getModel(new LoadContext(new Operators(1)), new NullProgressMonitor());
        // The document of the file, as the editor opens it.
        ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
        manager.connect(file.getFullPath(), LocationKind.IFILE, null);
        Shell shell = new Shell();
        try {
            SourceViewer viewer = new SourceViewer(shell, null, SWT.NONE);
            viewer.setDocument(manager.getTextFileBuffer(file.getFullPath(), LocationKind.IFILE).getDocument());
            List<String> shown = new ArrayList<>();
            // The offset is the end of source, just after the partial name being completed.
            for (ICompletionProposal p : new PrologCompletionProcessor().computeCompletionProposals(viewer, source.length())) {
                shown.add(p.getDisplayString());
            }
            return shown;
        } finally {
            shell.dispose();
            manager.disconnect(file.getFullPath(), LocationKind.IFILE, null);
        }
    }

    @Test
    void inGrammarRuleBodyPlainPredicateThroughItsModuleStaysPlain() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("dcgcompletiontest");
        project.create(null);
        project.open(null);
        // The file is module m exporting say/1, and the grammar-rule body ends in the
        // module-qualified prefix "m:sa".
        List<String> shown = shownAtEnd(project, "d.pl", ":- module(m, [say/1]).\nsay(_).\ns --> m:sa");
        // The list must contain exactly "m:say/1", keeping the qualifier and the arity the file
        // defines.
        assertTrue(shown.contains("m:say/1"), shown.toString());
    }
}
