/*
 * Base for integer literal nodes, storing the value as a BigInteger. One constructor parses the
 * token text in a given radix. It first drops everything up to the last prefix separator, then
 * negates the value when a negation token exists. Other constructors take a ready value, or a long
 * with no tokens. makeTerm wraps the value in an IntegerTerm.
 */
package se.melnenex.sicstus.scanner;

import java.math.BigInteger;

import se.melnenex.sicstus.utils.Utils;

/**
 * Concrete Syntax Tree Node class.
 * Represents a Prolog Integer Term
 */
public abstract class CSTNodeInteger extends CSTNodeNumber {

    /**
     * Null when parsing failed or the token had no string.
     */
    private final BigInteger value;

    /**
     * Despite the throws clause, a NumberFormatException is caught inside, flagged by an
     * assertion, and turned into a null result.
     */
    private static BigInteger parseInteger(IName iName, boolean hasNegationToken, int radix, String prefixSeparators)
    throws NumberFormatException
    {
        BigInteger result = null;
        try {
            String contentsString = iName.getString();
            if (contentsString != null) {
                if (prefixSeparators != null) {
                    // Skip past the last occurrence of any separator character
                    int fromIndex = -1;
                    for (int i=0 ; i < prefixSeparators.length() ; i++) {
                        fromIndex = Math.max(fromIndex,
                                contentsString.lastIndexOf(prefixSeparators.charAt(i)));
                    }
                    // If no separator occurs, fromIndex stays -1 and the text is left whole.
                    if (fromIndex >= 0) {
                        contentsString = contentsString.substring(fromIndex+1);
                    }

                }
                BigInteger big;
                // At this size the long cannot overflow when negated. Longer text, or a radix
                // above 16, goes through BigInteger instead.
                if (radix <= 16 && contentsString.length() <= 15) {
                    // Fast parsing. 15 chars of hex is max 2^60 and fits in a long
                    long l = Long.parseLong(contentsString, radix);
                    big = BigInteger.valueOf(hasNegationToken ? -l : l);
                } else {
                    big = new BigInteger(contentsString, radix);
                    if (hasNegationToken) {
                        big = big.negate();
                    }
                }
                result = big;
            }
        } catch (NumberFormatException e) {
            assert Utils.unexpected();
        }
        return result;
    }

    CSTNodeInteger(Token token, Token negationToken, int radix, String prefixSeparators, boolean q) throws NumberFormatException 
    {
        // parseInteger runs before the superclass constructor; a non-null negation token makes the
        // value negative.
        this(token, negationToken,
                parseInteger(token.getName(), negationToken != null, radix, prefixSeparators),
                q);
    }

    CSTNodeInteger(Token token, Token negationToken, BigInteger value, boolean q) 
    {
        super(token, negationToken, q);
        this.value = value;
    }

    CSTNodeInteger(long val, boolean q) {
        // No tokens; the value comes straight from the long.
        this(null, null, BigInteger.valueOf(val), q);
    }
    CSTNodeInteger(long val) {
        this(val, false);
    }
    public BigInteger getValue() {
        return value;
    }

    @Override
    protected Term makeTerm(CSTNodeTerm cstNode) {
        assert Utils.invariant(cstNode.unbracket() == this);
        return new IntegerTerm(this.value, cstNode);
    }
}
