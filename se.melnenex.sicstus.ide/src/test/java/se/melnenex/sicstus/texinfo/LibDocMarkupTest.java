package se.melnenex.sicstus.texinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.osgitest.InWorkspace;

@InWorkspace
class LibDocMarkupTest {

    /**
     * Text is quoted by PrologCore, whose class needs the workspace, so this needs the started
     * plug-in. TexinfoTest covers the parse itself.
     */
    @Test
    void texinfoBecomesHoverHtml() {
        assumeTrue(Plugin.getDefault(true) != null, "needs the started plug-in");
        final String texinfo = "Unifies @var{X} with @code{f(@var{Y})} & <tags>.\n"
                + "\n"
                + "@example\n"
                + "| ?- foo(X).\n"
                + "@end example\n";
        assertEquals("Unifies <i>X</i> with <tt>f(<i>Y</i>)</tt> &amp; &lt;tags&gt;.\n<p>\n<pre>\t| ?- foo(X).</pre><p>\n\n",
                LibDocMarkup.texinfoToHTML(texinfo).toString());
    }
}
