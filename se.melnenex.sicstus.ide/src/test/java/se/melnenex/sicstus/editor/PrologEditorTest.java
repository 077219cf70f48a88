/*
 * Covers the editor's static helpers for marking variable occurrences, toggling line comments and
 * marking predicate occurrences. The top-level tests run on bare Documents once the plug-in is
 * installed. The nested class needs a display for its SourceViewer and a workspace model for
 * predicate occurrences. Regions are turned into "offset:length" strings so that lists compare as
 * text.
 */
package se.melnenex.sicstus.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.ide.plugin.TestPlugin;
import se.melnenex.sicstus.indexer.WorkspaceIndexing;
import se.melnenex.sicstus.osgitest.InWorkspace;
import se.melnenex.sicstus.scanner.Operators;

class PrologEditorTest {

    /** The scanner reads the plug-in's preferences: outside the workbench, an empty store. */
    @BeforeAll
    static void installPlugin() throws Exception {
        TestPlugin.install();
    }

    /**
     * Searches the whole document, from offset 0 to its length, for occurrences of the variable
     * under offset.
     */
    private static List<String> occurrences(Document document, int offset) {
        return PrologEditor.findVariableOccurrences(document, 0, document.getLength(), offset).stream()
                .map(r -> r.getOffset() + ":" + r.getLength())
                .collect(Collectors.toList());
    }

    @Test
    void marksTheOccurrencesOfTheVariableAtTheCaret() {
        final Document document = new Document("p(Xs, Y) :- q(Xs, _, 'Xs'), r(Y, Xs, _).");
        // Offset 3 is inside the first Xs, whose occurrences start at 2, 14 and 33. Offset 30 is
        // the Y in r(Y, ...), matched with the head's Y at 6. The anonymous _ and the quoted 'Xs'
        // are not counted.
        assertEquals(List.of("2:2", "14:2", "33:2"), occurrences(document, 3));
        assertEquals(List.of("6:1", "30:1"), occurrences(document, 30));
    }

    @Test
    void marksNothingOffAVariableOrOnAnonymous() {
        final Document document = new Document("p(Xs, Y) :- q(Xs, _, 'Xs'), r(Y, Xs, _).");
        assertTrue(occurrences(document, 0).isEmpty());   // on p
        assertTrue(occurrences(document, 18).isEmpty());  // on _
        assertTrue(occurrences(document, 23).isEmpty());  // in the quoted atom
    }

    @Test
    void toggleCommentsCommentsAllWhenOneLineIsCode() throws Exception {
        final Document document = new Document("% a.\nb.\n");
        // The range 0 to 7 touches both lines. Because "b." is code, both lines get a %, even the
        // one already commented.
        PrologEditor.toggleLineComments(document, 0, 7);
        assertEquals("%% a.\n%b.\n", document.get());
    }

    /** In the workbench's display, on a viewer and a model of a workspace file. */
    @Nested
    @InWorkspace
    class InWorkspaceTests {

        @Test
        void toggleCommentsTwiceThroughTheSelectionRestoresTheLines() throws Exception {
            final Shell shell = new Shell();
            try {
                final SourceViewer viewer = new SourceViewer(shell, null, SWT.NONE);
                viewer.setDocument(new Document("a :-\n  b.\n\nc.\n"));
                // the selection ends at the start of line 2, which is left alone
                viewer.setSelectedRange(1, 9);
                PrologEditor.toggleLineComments(viewer);
                assertEquals("%a :-\n%  b.\n\nc.\n", viewer.getDocument().get());
                // The second toggle finds every selected line commented and removes one % from
                // each.
                PrologEditor.toggleLineComments(viewer);
                assertEquals("a :-\n  b.\n\nc.\n", viewer.getDocument().get());
            } finally {
                shell.dispose();
            }
        }

        @Test
        void marksTheHeadsAndCallsOfThePredicateAtTheCaret() throws Exception {
            final String source = "p :- helper(1), q(helper).\n\nhelper(X) :- X > 0, helper(0).\nhelper(_).\n";
            final IFile file = WorkspaceIndexing.createPrologProject("occurrencestest", "o.pl", source).getFile("o.pl");
            final PrologLoadUnitModel model = PrologCore.create(file).getModel(new LoadContext(new Operators(1)), new NullProgressMonitor());
            // from a call and from a clause head: both heads and both calls, not the atom in q(helper)
            for (int caret : new int[] { 7, 60 }) {
                // Sorted by offset, because the order in which findPredicateOccurrences returns
                // regions is not part of the check.
                assertEquals(List.of("5:6", "28:6", "48:6", "59:6"), PrologEditor.findPredicateOccurrences(model, caret).stream()
                        .sorted(Comparator.comparingInt(IRegion::getOffset)).map(r -> r.getOffset() + ":" + r.getLength())
                        .collect(Collectors.toList()));
            }
        }
    }
}
