package se.melnenex.sicstus.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IRegion;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.scanner.Operators;

class PrologIndenterTest {

    private static final PreferenceStore STORE = new PreferenceStore();

    /** Outside the workbench the plug-in gets an in-memory store with the defaults. */
    @BeforeAll
    static void installPlugin() throws Exception {
        STORE.setDefault("tabWidth", 8);
        STORE.setDefault("spacesForTabs", true);
        STORE.setDefault("P_DEFAULT_INDENT", 8);
        STORE.setDefault("P_INDENT_AFTER_OPEN", 4);
        STORE.setDefault("P_COMMENT_COLUMN", 32);
        if (Plugin.getDefault(true) != null) {
            return;
        }
        final Plugin plugin = new Plugin() {
            @Override
            public IPreferenceStore getPreferenceStore() {
                return STORE;
            }

            @Override
            public IPreferenceStore getCombinedPreferenceStore() {
                return STORE;
            }
        };
        java.lang.reflect.Field field = Plugin.class.getDeclaredField("plugin");
        field.setAccessible(true);
        field.set(null, plugin);
    }

    private static String indentAll(String text) throws Exception {
        final Document document = new Document(text);
        final PrologIndenter indenter = new PrologIndenter(document, STORE, null, null);
        final PortraySyntax syntax = new PortraySyntax(indenter, "\n", new Operators(1), false, false);
        final StringBuilder sb = new StringBuilder();
        for (int line = 0; line < document.getNumberOfLines(); line++) {
            final IRegion info = document.getLineInformation(line);
            final IRegion safe = PrologIndenter.getSafeBOLRegion(info.getOffset(), document, 0, false);
            final int column = indenter.computeIndentation(info.getOffset(), document, syntax, null, new NullProgressMonitor(), safe);
            sb.append(column).append(' ').append(safe.getOffset()).append('+').append(safe.getLength()).append('\n');
        }
        return sb.toString();
    }

    @Test
    void explore() throws Exception {
        System.out.println(indentAll("foo(X) :-\nbar(X),\n( X > 0 ->\nbaz\n;   qux(1,\n2)\n).\n\nfoo :- a.\n"));
        final Document document = new Document("p :-\n        q.\nfoo(X) :- bar,\n");
        final PrologIndenter indenter = new PrologIndenter(document, STORE, null, null);
        System.out.println(indenter.computeEditAfterNewline(document.getLength() - 1, null, new NullProgressMonitor()));
        System.out.println(indenter.computeEditAfterNewline(4, null, new NullProgressMonitor()));
    }
}
