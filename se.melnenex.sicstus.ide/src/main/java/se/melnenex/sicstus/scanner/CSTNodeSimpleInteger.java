/*
 * Integer node built in one of three ways: from its source tokens plus a radix, from tokens with a
 * ready BigInteger value, or from a plain long. Copies and negations reuse the tokens and pass the
 * existing value along. They also carry the recovered state.
 */
package se.melnenex.sicstus.scanner;

import java.math.BigInteger;

import se.melnenex.sicstus.utils.BitSetUtils;

public final class CSTNodeSimpleInteger extends CSTNodeInteger {
    /**
     * Construct from a number token and an optional negation token.
     */
    public CSTNodeSimpleInteger(Token iNumberToken, Token iNegToken,
                                int radix, String skipOver,
                                boolean isRecovered)
        throws NumberFormatException
    {
        super(iNumberToken, iNegToken, radix, skipOver, isRecovered);
        postInitialization();
    }


    public CSTNodeSimpleInteger(Token iNumberToken, Token iNegToken,
                                BigInteger value, boolean isRecovered)
    {
        super(iNumberToken, iNegToken, value, isRecovered);
        postInitialization();
    }


    public CSTNodeSimpleInteger(long iValue, boolean isRecovered) {
        super(iValue);
        postInitialization();
    }


    public CSTNodeSimpleInteger(long iValue) {
        this(iValue, false);
    }


    @Override
    protected final CSTNodeSimpleInteger copy(int options) {
        return new CSTNodeSimpleInteger(getNumberToken(), getNegationToken(),
                                        getValue(),
                                        BitSetUtils.intersects(1L, options));
    }


    @Override
    protected CSTNodeTerm negateImpl(Token negation) {

        // A null value stays null; otherwise it is negated, so 5 becomes -5. The result counts as
        // recovered if this node or the negation token is recovered.
        return new CSTNodeSimpleInteger(getNumberToken(), negation,
                getValue() != null ? getValue().negate() : null,
                        isRecovered() || negation.isRecovered());
    }


}
