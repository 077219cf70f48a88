package se.melnenex.sicstus.texinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LibDocMarkupTest {

    @Test
    void texinfoWithCommandsBracesAndExampleBecomesHtml() {
        final String texinfo = "Unifies @var{X} with @code{foo(@var{Y})}, like @samp{a@@b}.\n"
                + "@c a comment\n"
                + "Then ``quoted'' @{braces@} & <tags>.\n"
                + "\n"
                + "@example\n"
                + "| ?- foo(X).\n"
                + "@end example\n"
                + "After.\n";
        final String html = LibDocMarkup.texinfoToHTML(texinfo).toString();
        assertTrue(html.startsWith("Unifies <i>X</i> with <tt>foo(<i>Y</i>)</tt>, like \u2018<samp>a@b</samp>\u2019.\n<p>\n"), html);
        assertTrue(html.contains("Then \u201cquoted\u201d {braces} &amp; &lt;tags&gt;."), html);
        assertTrue(html.contains("<pre>\t| ?- foo(X).</pre>"), html);
        assertTrue(html.contains("After."), html);
        assertTrue(!html.contains("comment"), html);
    }

    @Test
    void tableItemsBecomeDefinitionList() {
        final String html = LibDocMarkup.texinfoToHTML("@table @code\n@item foo\nThe @emph{foo} option.\n@end table\n").toString();
        assertEquals("<dl><dt><tt>foo</tt></dt>\n<dd>The <i>foo</i> option.</dd>\n</dl>", html.trim());
    }

    @Test
    void unbalancedBraceIsNoParse() {
        assertEquals(null, LibDocMarkup.texinfoToHTML("@code{x\n"));
    }
}
