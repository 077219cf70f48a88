/*
 * Represents a float literal, holding its value as a BigDecimal next to the number token and an
 * optional negation token. makeTerm wraps the value in a FloatTerm. negateImpl builds a new float
 * node with the value negated.
 */
package se.melnenex.sicstus.scanner;

import java.math.BigDecimal;

import se.melnenex.sicstus.utils.BitSetUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Concrete Syntax Tree Node class.
 * Represents a Prolog Float Term
 */
public final class CSTNodeFloat extends CSTNodeNumber {
    
    /**
     * May be null; negateImpl passes a null value through.
     */
    private final BigDecimal iBigDecimal;

    public CSTNodeFloat(Token token, Token negationToken, BigDecimal bigDecimal, boolean q) {
        super(token, negationToken, q);
        this.iBigDecimal = bigDecimal;
        postInitialization();
    }

    @Override
    protected final CSTNodeFloat copy(int options) {
        // Keeps the tokens and the value; bit 1 of options becomes the recovered flag.
        return new CSTNodeFloat(firstToken(), getNegationToken(), getBigDecimal(), BitSetUtils.intersects(1L, options));
    }

    public BigDecimal getBigDecimal() {
        return iBigDecimal;
    }

    @Override
    protected Term makeTerm(CSTNodeTerm cstNode) {
        assert Utils.invariant(cstNode.unbracket() == this);
        return new FloatTerm(iBigDecimal, cstNode);
    }

    @Override
    protected CSTNodeTerm negateImpl(Token negationToken) {
            // The new node is recovered if either this node or the negation token is.
            return new CSTNodeFloat(getNumberToken(),
                                    negationToken, 
                                    getBigDecimal() != null ? getBigDecimal().negate() : null, 
                                    isRecovered() || negationToken.isRecovered());
    }
}
