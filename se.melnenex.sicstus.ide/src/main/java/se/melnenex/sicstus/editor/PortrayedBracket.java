/*
 * Wraps a single scanner token as an immutable bracket value.
 */
package se.melnenex.sicstus.editor;

import se.melnenex.sicstus.scanner.Token;

public class PortrayedBracket {
    private final Token iToken;
    public PortrayedBracket(Token token) {
        iToken = token;
    }
    public Token getToken() {
        return iToken;
    }
}
