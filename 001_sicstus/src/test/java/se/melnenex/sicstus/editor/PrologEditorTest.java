package se.melnenex.sicstus.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.ide.plugin.TestPlugin;

class PrologEditorTest {

    /** The scanner reads the plug-in's preferences: outside the workbench, an empty store. */
    @BeforeAll
    static void installPlugin() throws Exception {
        TestPlugin.install();
    }

    private static List<String> occurrences(Document document, int offset) {
        return PrologEditor.findVariableOccurrences(document, 0, document.getLength(), offset).stream()
                .map(r -> r.getOffset() + ":" + r.getLength())
                .collect(Collectors.toList());
    }

    @Test
    void marksTheOccurrencesOfTheVariableAtTheCaret() {
        final Document document = new Document("p(Xs, Y) :- q(Xs, _, 'Xs'), r(Y, Xs, _).");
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
    void toggleCommentsAddsThenRemovesThePercent() throws Exception {
        final Document document = new Document("a :-\n  b.\n\nc.\n");
        // the selection ends at the start of line 2, which is left alone
        PrologEditor.toggleLineComments(document, 1, 9);
        assertEquals("%a :-\n%  b.\n\nc.\n", document.get());
        PrologEditor.toggleLineComments(document, 0, 12);
        assertEquals("a :-\n  b.\n\nc.\n", document.get());
    }

    @Test
    void toggleCommentsCommentsAllWhenOneLineIsCode() throws Exception {
        final Document document = new Document("% a.\nb.\n");
        PrologEditor.toggleLineComments(document, 0, 7);
        assertEquals("%% a.\n%b.\n", document.get());
    }
}
