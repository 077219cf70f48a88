package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.utils.BitSetUtils;

/**
 * Concrete Syntax Tree Node class.
 * Represents an 0'c character code.
 */
public final class CSTNodeCharCode extends CSTNodeInteger {

    /**
     * Normal CSTNodeCharCode constructor.
     * 
     * @param i the character code
     * @param q true if the CSTNodeCharCode is recovered, false otherwise
     */
    public CSTNodeCharCode(int i, boolean q) {
        super(i, q);
        postInitialization();
    }

    /**
     * Creates a non-recovered CSTNodeCharCode.
     * 
     * @param i the character code
     */
    public CSTNodeCharCode(int i) {
        this(i, false);
    }

    @Override
    protected final CSTNodeCharCode copy(int options) {
        // The copy is rebuilt from the numeric value alone and carries no token.
        return new CSTNodeCharCode(getValue().intValue(), BitSetUtils.intersects(1L, options));
    }

    /**
     * Negating a char code yields a plain integer node, since a negative value such as -97 is no
     * longer written as 0'c. A null value stays null.
     */
    @Override
    protected CSTNodeTerm negateImpl(Token negationToken) {
        return new CSTNodeSimpleInteger(getNumberToken(),
                                        negationToken, 
                                        getValue() != null ? getValue().negate() : null, 
                                        isRecovered() || negationToken.isRecovered());
    }
}
