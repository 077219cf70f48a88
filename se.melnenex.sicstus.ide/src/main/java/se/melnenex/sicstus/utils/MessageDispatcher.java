/*
 * Line dispatcher whose unquote decodes each line: NUL becomes a newline, and the pairs \1\1, \1\2
 * and \1\3 become \1, NUL and CR.
 */
package se.melnenex.sicstus.utils;

import java.io.BufferedReader;
import java.io.InputStream;

public class MessageDispatcher extends LineDispatcher {

    public MessageDispatcher(InputStream in) {
        super(in);
    }

    public MessageDispatcher(BufferedReader reader) {
        super(reader);
    }

    @Override
    protected String unquote(String string) {
        if (string.indexOf("\0")==-1 && string.indexOf("\1")==-1)
            return string;

        // TODO: inefficient.
        // NUL encodes a newline; \1 escapes \1, NUL and CR.
        StringBuilder buf = new StringBuilder(string);
        // NUL is replaced before escapes are decoded, so a NUL produced from \1\2 stays a NUL.
        for (int i = buf.indexOf("\0"); i >= 0; i = buf.indexOf("\0", i))
            buf.replace(i, i+1, "\n");
        // The search resumes after the decoded character, so a \1 produced from \1\1 does not
        // start a new escape. A trailing \1, or one followed by any other character, is left
        // unchanged.
        for (int i = buf.indexOf("\1"); i >= 0; i = buf.indexOf("\1", i+1))
            if (i+1 < buf.length())
                switch (buf.charAt(i+1)) {
                    case 1:
                        buf.replace(i, i+2, "\1");
                        break;
                    case 2:
                        buf.replace(i, i+2, "\0");
                        break;
                    case 3:
                        buf.replace(i, i+2, "\r");
                        break;
                }
        return buf.toString();
    }

}
