package se.melnenex.sicstus.scanner;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

import se.melnenex.sicstus.utils.Utils;

/**
 * Base for number terms: a number token plus an optional preceding negation token, which becomes
 * the node's first token.
 */
public abstract class CSTNodeNumber extends CSTNodeTerm {

    private static final int DEFAULT_FLAGS = FLAG_GROUND_SUBTERMS;

    // -----------------------------------------------------------------

    private final Token negToken;

    private final Token numberToken;

    CSTNodeNumber(Token iNumberToken, Token iNegToken, boolean isRecovered) {
        // The node starts at the sign when there is one, so the term offset and length cover "-"
        // and the digits.
        super((iNegToken != null) ? iNegToken : iNumberToken,
              DEFAULT_FLAGS | (isRecovered ? FLAG_RECOVERED_SUBTERMS : 0));

        negToken = iNegToken;
        numberToken = iNumberToken;
    }


    CSTNodeNumber(Token iNumberToken, boolean isRecovered) {
        this(iNumberToken, null, isRecovered);
    }


    @Override public String toString() {
        return (negToken != null ? "-" : "")
            + numberToken.getText();
    }


    @Override void accept0(CSTVisitor visitor) {
        visitor.visit(this);
        visitor.endVisit(this);
    }


    /**
     * Returns true only on abort, so callers stop the whole walk; a skip still returns false and
     * the walk goes on.
     */
    @Override boolean accept0(NewCSTVisitor visitor) {
        NewCSTVisitor.Result r = visitor.visit(this);
        if (r == NewCSTVisitor.PROCESS_ABORT) return true;
        if (r != NewCSTVisitor.PROCESS_SKIP) {
            r = visitor.leave(this);
        }
        if (r == NewCSTVisitor.PROCESS_ABORT) return true;

        return false;
    }


    /** Returns optional negation token or null.
     */
    public final Token getNegationToken() {
        return negToken;
    }


    /** Returns number token.
     */
    public final Token getNumberToken() {
	return numberToken;
    }


    @Override
    public IRegion getNameRegion() {

        // With no sign the whole term is the name region.
        if ( negToken == null ) {
            // No negation token: the whole term
            return new Region(getOffset(), getTermLength());

        } else if ((negToken.getOffset() + negToken.getLength())
                   == numberToken.getOffset() ) {

            // Adjacent sign and number: the whole term
            final int len = negToken.getLength() + numberToken.getLength();
            // Sign and digits touch, so their summed lengths must equal the term length, e.g. "-"
            // (1) at 10 and "42" (2) at 11 give length 3.
            assert(Utils.invariant(len == getTermLength()));
            return new Region(getOffset(), len);

        } else {
            // Sign separated from the number: no region
            return null;
        }

    }


    /**
     * The number token is always last, whether or not a sign precedes it.
     */
    @Override public final Token lastToken() {
        return numberToken;
    }


    /** Returns the number token, preceded by the negation token if any.
     *  A new array is returned on each call.
     */
    @Override public final Token[] getTokens() {
        if (negToken != null) {
            return new Token[]{negToken, numberToken};
        } else {
            return new Token[]{numberToken};
        }
    }


    @Override public final int getTermType() {
	return CSTNodeTerm.TERM_TYPE_NUMBER;
    }


    @Override public final int getRealTermType() {
        return getTermType();
    }


    /** Convert the number to 'negated' number.
     *  @param tokens negation sign token, must not be {@code null}
     */
    public CSTNodeTerm negate(Token[] tokens) {
        // Only an unsigned number may be negated, and exactly one sign token is expected.
        assert(Utils.invariant(getNegationToken() == null));
        assert(Utils.invariant((tokens != null) && (tokens.length == 1)));

        return negateImpl(tokens[0]);
    }


    @Override
    public final IName getName() {
        // no functor name
        return null;
    }


    /** Negates the number.
     *  @param negation token with sign of the result
     */
    protected abstract CSTNodeTerm negateImpl(Token negation);


}
