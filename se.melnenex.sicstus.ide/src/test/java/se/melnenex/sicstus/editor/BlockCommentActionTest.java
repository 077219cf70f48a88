/*
 * Runs the add and remove block comment actions on a plain Document outside the workbench. The
 * editor, its document provider and its selection provider are dynamic proxies that answer only
 * the few calls the actions make. Each test can therefore check exactly how the text changes for a
 * given selection.
 */
package se.melnenex.sicstus.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.ide.plugin.TestPlugin;

class BlockCommentActionTest {

    /**
     * A bundle with no entries, passed to the actions' constructors.
     */
    private static final ResourceBundle EMPTY_BUNDLE = new ListResourceBundle() {
        @Override
        protected Object[][] getContents() {
            return new Object[0][];
        }
    };

    /** Outside the workbench the plug-in gets an in-memory store with the defaults. */
    @BeforeAll
    static void installPlugin() throws Exception {
        TestPlugin.install();
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answers) {
        // Every method of the interface goes through the answers function, keyed only by the
        // method's name.
        return (T)Proxy.newProxyInstance(BlockCommentActionTest.class.getClassLoader(), new Class<?>[] { type },
            (p, m, a) -> {
                final Object answer = answers.apply(m.getName());
                // A boolean method with no answer returns false, because a null could not be
                // unboxed to boolean.
                return answer != null || m.getReturnType() != boolean.class ? answer : Boolean.FALSE;
            });
    }

    /** An editor on document whose selection is offset+length. */
    private static ITextEditor editor(IDocument document, int offset, int length) {
        final IDocumentProvider provider = proxy(IDocumentProvider.class, m -> m.equals("getDocument") ? document : null);
        final ISelectionProvider selection = proxy(ISelectionProvider.class,
            m -> m.equals("getSelection") ? new TextSelection(document, offset, length) : null);
        // Reports the editor as editable and hands out the two proxies built above.
        return proxy(ITextEditor.class, m -> {
            switch (m) {
            case "getDocumentProvider": return provider;
            case "getSelectionProvider": return selection;
            case "isEditable": return Boolean.TRUE;
            default: return null;
            }
        });
    }

    @Test
    void removesTheMarkersOfEachBlockCommentTheSelectionTouches() {
        final Document document = new Document("a :- /* x */ b, /* y */ c. /* z */\n");
        new RemoveBlockCommentAction(EMPTY_BUNDLE, "Remove.", editor(document, 8, 10)).run();
        assertEquals("a :-  x  b,  y  c. /* z */\n", document.get());
    }

    @Test
    void addsMarkersAroundTheSelection() {
        final Document document = new Document("a :- b, c.\n");
        new AddBlockCommentAction(EMPTY_BUNDLE, "Add.", editor(document, 5, 4)).run();
        // Offset 5 with length 4 selects b, c, and the markers go directly around it with no added
        // spaces.
        assertEquals("a :- /*b, c*/.\n", document.get());
    }
}
