package se.melnenex.sicstus.text.html;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.eclipse.jface.text.TextPresentation;

/**
 * Reads HTML as plain text, with the platform's HTML to text conversion.
 */
public class HTML2TextReader extends org.eclipse.jface.internal.text.html.HTML2TextReader {

    public HTML2TextReader(Reader reader, TextPresentation presentation) {
        super(reader, presentation);
    }

    /**
     * The plain text of html, as a hover shows it. Used to check that generated HTML converts.
     */
    public static String testHtmlToText(String html) {
        final StringBuilder text = new StringBuilder(html.length());
        try (HTML2TextReader reader = new HTML2TextReader(new StringReader(html), new TextPresentation())) {
            for (int c = reader.read(); c != -1; c = reader.read()) {
                text.append((char)c);
            }
        } catch (IOException e) {
            // A StringReader does not fail
            throw new IllegalStateException(e);
        }
        return text.toString();
    }
}
