/*
 * Checks that Texinfo source parses into LibDoc markup trees. One test flattens the parsed list
 * with a small printer and compares it as a single string, so command styles, escapes, quotes,
 * comment lines and example blocks are all covered by one assertion. The other test reads a
 * table's definition list directly, through its indicator, rows, defined terms and columns.
 */
package se.melnenex.sicstus.texinfo.parser.antlr4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.texinfo.LibDoc;

class TexinfoTest {

    /** Text as is, styled markup as <style>...</style>, a paragraph break as |. */
    private static String show(List<? extends LibDoc.Markup> markup) {
        // Styled nodes recurse into their contents, so nesting prints as nested tags; for example
        // @code{f(@var{Y})} prints as <code>f(<var>Y</var>)</code>.
        final StringBuilder sb = new StringBuilder();
        for (LibDoc.Markup m : markup) {
            if (m instanceof LibDoc.Text) {
                sb.append(((LibDoc.Text) m).getText());
            } else if (m instanceof LibDoc.Styled) {
                final String style = ((LibDoc.Styled) m).getStyle();
                sb.append('<').append(style).append('>').append(show(((LibDoc.Styled) m).getContents())).append("</").append(style).append('>');
            } else if (m instanceof LibDoc.Paragraph) {
                sb.append('|');
            } else {
                // Any other node kind prints its simple class name, so an unexpected node shows up
                // in a failed comparison instead of silently vanishing.
                sb.append(m.getClass().getSimpleName());
            }
        }
        return sb.toString();
    }

    @Test
    void commandsBracesCommentsAndExampleBecomeLibDoc() {
        final String texinfo = "Unifies @var{X} with @code{f(@var{Y})}, like @samp{a@@b}.\n"
                + "@c a comment line leaves no empty line\n"
                + "Then ``q'' @{b@}.\n"
                + "\n"
                + "@example\n"
                + "| ?- foo(X).\n"
                + "@end example\n"
                + "After.\n";
        // The expected string shows that @@ becomes @, @{ and @} become braces, ``q'' becomes
        // curly quotes, the @c line leaves nothing, the blank line becomes |, and the example is a
        // preformatted node without its final newline.
        assertEquals("Unifies <var>X</var> with <code>f(<var>Y</var>)</code>, like <samp>a@b</samp>.\n"
                + "Then \u201cq\u201d {b}.\n"
                + "|<preformatted>| ?- foo(X).</preformatted>\nAfter.\n",
                show(Texinfo.texinfoToLibDoc(texinfo)));
    }

    @Test
    void tableItemsBecomeDefinitionList() {
        final List<LibDoc.Markup> markup = Texinfo.texinfoToLibDoc("@table @code\n@item foo\nThe @emph{foo} option.\n@end table\n");
        // The cast holds only if the table is the first node parsed, so nothing may precede @table
        // in the input.
        final LibDoc.DefinitionList list = (LibDoc.DefinitionList) markup.get(0);
        assertEquals(1, list.getRows().size());
        assertEquals("code", list.getIndicator());
        assertEquals("foo", show(list.getRows().get(0).getDefined().get(0)));
        // The defined term holds the text of the @item line, and column 0 holds the body text that
        // follows it.
        assertEquals("The <emph>foo</emph> option.", show(list.getRows().get(0).getColumn(0)));
    }
}
