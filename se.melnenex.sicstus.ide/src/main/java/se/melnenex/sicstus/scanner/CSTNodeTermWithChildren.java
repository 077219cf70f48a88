/*
 * Base for terms that own an array of child terms and span one or two tokens, the first and the
 * last. The constructor merges every child's flags into its own. It closes each child's term
 * unless bit 2 of the bit set is set, and keeps the array itself, so getChildren returns the same
 * array on each call.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.utils.BitSetUtils;
import se.melnenex.sicstus.utils.Utils;

public abstract class CSTNodeTermWithChildren extends CSTNodeTerm {

    private final CSTNodeTerm[] children;
    private final Token secondTokenOrNull;

    /**
     * Bit 1 of the bit set is the recovered flag.
     */
    private static boolean isRecovered(long bitSet) {
        return BitSetUtils.intersects(1L, bitSet);
    }


    CSTNodeTermWithChildren(Token firstToken_,
                            Token secondTokenOrNull_,
                            CSTNodeTerm[] children_, long bitSet)
    {
        super(firstToken_, computeFlags(secondTokenOrNull_, children_,
                                        isRecovered(bitSet)));

        secondTokenOrNull = secondTokenOrNull_;
        // Skipping this when bit 2 is set lets a copy share children whose terms are already
        // attached.
        if (!BitSetUtils.intersects(2L, bitSet)) {
            // close the children
            closeTerms(children_);
        }

        children = children_;
    }


    CSTNodeTermWithChildren(Token[] tokens, CSTNodeTerm[] children_, long bitSet)
    {
        // Only the first and last tokens are kept, so a token array of at most two entries is
        // required; a single token leaves the second token null.
        this(tokens[0],
             tokens.length >= 2 ? tokens[tokens.length-1] : null,
             children_, bitSet);
        assert(Utils.invariant(tokens.length <= 2));
    }


    /**
     * ORs together every child's flags, so a recovered child marks this node as having recovered
     * subterms. With no children, only the recovered bit can be set. A recovered second token must
     * come with isRecovered true.
     */
    private static int computeFlags(Token secondTokenOrNull_,
                                    CSTNodeTerm[] children_,
                                    boolean isRecovered)
    {
        int flags = 0;
        if ( secondTokenOrNull_ != null && secondTokenOrNull_.isRecovered() ) {
            assert(Utils.invariant(isRecovered));
            flags |= FLAG_RECOVERED_SUBTERMS;
        }

        if ( isRecovered ) {
            flags |= FLAG_RECOVERED_SUBTERMS;
        }

        for ( CSTNodeTerm child : children_ ) {
            flags |= child.getFlags();
        }
        return flags;
    }


    void acceptChildren(CSTVisitor visitor) {
        acceptChildren(visitor, getChildren());
    }


    /** Returns possibly empty array of children.
     *  Will <em>not</em> change the return array.  Multiple calls guaranteed
     * to reference the same array object.
     */
    @Override public CSTNodeTerm[] getChildren() {
        return children;
    }


    /** Returns single child.
     */
    CSTNodeTerm getChild(int i) {
        return getChildren()[i];
    }


    @Override
    public final Token lastToken() {
        if (secondTokenOrNull != null) {
            return secondTokenOrNull;
        } else {
            return firstToken();
        }
    }


    /** Returns the first token, followed by the second token if any.
     *  A new array is returned on each call.
     */
    @Override public final Token[] getTokens() {
        final Token[] tokens;
        if (secondTokenOrNull == null) {
            tokens = new Token[]{firstToken()};
        } else {
            tokens = new Token[]{firstToken(), secondTokenOrNull};
        }
        return tokens;
    }



}
