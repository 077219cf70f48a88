/*
 * Immutable pair of a pre bracket and a post bracket; the constructor checks neither, so either
 * may be null.
 */
package se.melnenex.sicstus.editor;

public class PortrayedBracketPair {
    private final PortrayedBracket iPreBracket;
    private final PortrayedBracket iPostBracket;
    public PortrayedBracketPair(PortrayedBracket preBracket,
			  PortrayedBracket postBracket) {
        iPreBracket = preBracket;
        iPostBracket = postBracket;
    }
    public PortrayedBracket getPreBracket() {
        return iPreBracket;
    }
    public PortrayedBracket getPostBracket() {
        return iPostBracket;
    }
}
