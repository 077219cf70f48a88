/*
 * Tests the Prolog indenter against a PreferenceStore filled with defaults. It goes through a
 * helper that re-indents every line of a text, through the newline edit, and through the region
 * search behind element selection. Each line's indentation is computed from a safe region that
 * begins at the start of the clause holding the line. The line's leading whitespace is then
 * replaced by the computed indent string. The expected texts encode the layout: goals at column 8,
 * if-then-else branches two past the parenthesis, and arguments aligned after the open parenthesis
 * of their term.
 */
package se.melnenex.sicstus.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.ide.plugin.TestPlugin;
import se.melnenex.sicstus.scanner.Operators;

class PrologIndenterTest {

    /** Outside the workbench the plug-in gets an in-memory store with the defaults. */
    @BeforeAll
    static void installPlugin() throws Exception {
        TestPlugin.install();
    }

    /** The preferences' defaults, as the preference initializer sets them. */
    private static PrologIndenter indenter(Document document, boolean spacesForTabs) {
        final PreferenceStore store = new PreferenceStore();
        store.setDefault("tabWidth", 8);
        store.setDefault("spacesForTabs", spacesForTabs);
        store.setDefault("P_DEFAULT_INDENT", 8);
        store.setDefault("P_INDENT_AFTER_OPEN", 4);
        store.setDefault("P_COMMENT_COLUMN", 32);
        // Only defaults are set, so reading any of these keys returns the default value.
        return new PrologIndenter(document, store, null, null);
    }

    /** Re-indents each line of text, as the Indent command does. */
    private static String indent(String text, boolean spacesForTabs) throws Exception {
        final Document document = new Document(text);
        final PrologIndenter indenter = indenter(document, spacesForTabs);
        final PortraySyntax syntax = new PortraySyntax(indenter, "\n", new Operators(1), false, false);
        // Line information is read again on each pass, because earlier replacements shift the
        // offsets of later lines.
        for (int line = 0; line < document.getNumberOfLines(); line++) {
            final IRegion info = document.getLineInformation(line);
            final IRegion safe = PrologIndenter.getSafeBOLRegion(info.getOffset(), document, 0, false);
            final int column = indenter.computeIndentation(info.getOffset(), document, syntax, null, new NullProgressMonitor(), safe);
            int end = info.getOffset();
            // Only leading whitespace inside the line is skipped. getLineInformation excludes the
            // delimiter, so the newline is kept.
            while (end < info.getOffset() + info.getLength() && Character.isWhitespace(document.getChar(end))) {
                end++;
            }
            // A negative column leaves the line unchanged.
            if (column >= 0) {
                document.replace(info.getOffset(), end - info.getOffset(), indenter.indentString(column));
            }
        }
        return document.get();
    }

    private static String newline(String text) throws Exception {
        final Document document = new Document(text);
        final PrologIndenter.ISmartEditDescription edit =
            indenter(document, true).computeEditAfterNewline(text.length(), null, new NullProgressMonitor());
        // A negative flag means there is no edit, which the helper reports as null.
        return edit.getFlag() < 0 ? null : edit.getReplacementString();
    }

    @Test
    void indentsBodiesIfThenElseAndArguments() throws Exception {
        // Trace: bar goes to 8 and the "( X > 0 ->" line to 8. baz goes to 10, the parenthesis at
        // 8 plus two. The "; qux(1," line goes to 8, and "2)" goes to 14, since qux is at 10 and
        // "qux(" is four wide. The two spaces before the second foo are removed.
        assertEquals("foo(X) :-\n"
                     + "        bar(X),\n"
                     + "        ( X > 0 ->\n"
                     + "          baz\n"
                     + "        ; qux(1,\n"
                     + "              2)\n"
                     + "        ).\n"
                     + "\n"
                     + "foo :- a.\n",
                     indent("foo(X) :-\nbar(X),\n   ( X > 0 ->\nbaz\n; qux(1,\n2)\n).\n\n  foo :- a.\n", true));
    }

    @Test
    void indentsWithTabsWhenSpacesAreNotWanted() throws Exception {
        // Column 8 becomes one tab at width 8. The b at column 10 becomes a tab and two spaces.
        assertEquals("p :-\n\tq(a,\n\t  b).\n", indent("p :-\nq(a,\nb).\n", false));
    }

    @Test
    void clauseBoundariesIgnoreFullStopsInCommentsAndQuotes() throws Exception {
        final Document document = new Document("a :- b.\n/* x.\ny. */ c :- 'd.\ne'.\n");
        // The line "y. */ c :-" is inside the comment that starts the clause on line 1
        final IRegion safe = PrologIndenter.getSafeBOLRegion(document.getLineOffset(2), document, 0, false);
        assertEquals(document.getLineOffset(1), safe.getOffset());
        assertEquals(document.getLength(), safe.getOffset() + safe.getLength());
    }

    @Test
    void newlineIndentsTheNextGoalOfTheClauseBeingWritten() throws Exception {
        // After ":-" the next goal goes to 8, and after a goal ending in a comma it stays at 8.
        // After "( b ->", with the parenthesis at 8, the branch goes to 10. After "bar(a,", with
        // bar at 8, the next argument goes to 12. After a full stop the new line gets no indent.
        assertEquals("\n        ", newline("foo(X) :-"));
        assertEquals("\n        ", newline("foo(X) :-\n        bar,"));
        assertEquals("\n          ", newline("foo :- a,\n        ( b ->"));
        assertEquals("\n            ", newline("foo :-\n        bar(a,"));
        assertEquals("\n", newline("foo :- a."));
    }

    @Test
    void newlineInsideAClauseIndentsTheEmptyLineAsAGoal() throws Exception {
        final Document document = new Document("foo :-\n        bar.\n");
        // Offset 6 is the end of "foo :-", before the existing newline. The edit therefore opens a
        // goal line at 8 inside the finished clause.
        assertEquals("\n        ",
            indenter(document, true).computeEditAfterNewline(6, null, new NullProgressMonitor()).getReplacementString());
    }

    @Test
    void elementsTakeTheirCommentLinesAndWhatFollowsTheirFullStop() throws Exception {
        final Document document = new Document("% head\nfoo :- a. % t\n\nbar. baz.\nqux :- ");
        // Offset 10 is inside foo. The clause with its heading spans 0 to 21, taking the "% head"
        // line before it and the rest of its own line, including the comment and the newline. The
        // clause proper is just "foo :- a.", at 7 with length 9.
        final RegionInfo foo = SelectElementHandler.getRegionInfo(document, null, new Region(10, 0), 0, true);
        assertEquals(new Region(0, 21), foo.getClauseAndHeadingRegionOrNull());
        assertEquals(new Region(7, 9), foo.getClauseProperRegionOrNull());
        final RegionInfo baz = SelectElementHandler.getRegionInfo(document, null, new Region(28, 0), 0, true);
        // Offset 28 is inside baz, which shares its line with "bar." and is still found alone, at
        // 27 with length 4.
        assertEquals(new Region(27, 4), baz.getClauseProperRegionOrNull());
        // No full stop after qux
        final RegionInfo qux = SelectElementHandler.getRegionInfo(document, null, new Region(34, 0), 0, true);
        // Offset 34 is inside qux.
        assertEquals(2, qux.getStrayTokens().size());
    }
}
