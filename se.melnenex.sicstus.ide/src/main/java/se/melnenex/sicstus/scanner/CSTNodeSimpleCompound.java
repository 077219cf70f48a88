/*
 * Represents a compound term written as a functor atom followed by arguments, such as f(a, b). The
 * public constructor works out the node's span tokens from the functor, the optional parentheses
 * and the arguments. It then delegates to a private constructor that closes the functor's term
 * unless bit 2 of the bit set is set. makeTerm later combines the functor name and the argument
 * terms into this node's term, and the name region is taken from the functor alone.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.utils.BitSetUtils;
import se.melnenex.sicstus.utils.Utils;

public final class CSTNodeSimpleCompound extends CSTNodeCompound {


    private final CSTNodeAtom iFunctor;




    public CSTNodeSimpleCompound(CSTNodeAtom iFunctor_, CSTNodeTerm[] iArgs_,
                                 Token iOpenToken, Token iCloseToken,
                                 boolean isRecovered)
    {
        // Bit 1 of the bit set carries the recovered flag; bit 2 stays clear so the functor's term
        // is built here.
        this(iFunctor_,
             computeTokens(iFunctor_, iArgs_, iOpenToken, iCloseToken), iArgs_,
             isRecovered ? 1L : 0L);
    }


    private CSTNodeSimpleCompound(CSTNodeAtom iFunctor_, Token[] iTokens_,
                                  CSTNodeTerm[] iArgs_, long bitSet)
    {
        super(iTokens_, iArgs_, bitSet);

        // Skipped when bit 2 is set, which copy passes because it reuses a functor that an earlier
        // constructor already closed.
        if (!BitSetUtils.intersects(2L, bitSet)) {
            // close the functor
            closeTerm(iFunctor_);
        }

        iFunctor = iFunctor_;
        postInitialization();
    }


    @Override
    protected final CSTNodeSimpleCompound copy(int options) {
        // Keeps only the recovered bit of the options, then adds bit 2 so the shared functor is
        // not closed a second time.
        long bitSet = BitSetUtils.intersects(1L, options) ? 1L : 0L;
        return new CSTNodeSimpleCompound(getFunctor(), getTokens(),
                                         getChildren(),
                                         BitSetUtils.union(2L,
                                                           bitSet));
    }

    /**
     * Finds the leftmost and rightmost tokens by offset among the functor, the parentheses and
     * each argument's first and last tokens. For f(a), the closing parenthesis is the rightmost,
     * giving {f, )}. When one token is both minimum and maximum, a one-element array is returned
     * instead.
     */
    private static Token[] computeTokens(CSTNodeAtom iFunctor_,
                                         CSTNodeTerm[] iArgs_,
                                         Token iOpenToken,
                                         Token iCloseToken)
    {
        assert (iFunctor_ != null && iArgs_ != null);
        Token minToken = null;
        Token maxToken = null;

        minToken = iFunctor_.firstToken();
        maxToken = iFunctor_.lastToken();

        if (iOpenToken != null) {
            assert (iCloseToken != null);
            if (iOpenToken.getOffset() < minToken.getOffset()) {
                assert (false);
                minToken = iOpenToken;
            }
        }
        if (iCloseToken != null) {
            assert (iOpenToken != null);
            if (iCloseToken.getOffset() > maxToken.getOffset()) {
                maxToken = iCloseToken;
            } else {
                assert (false);
            }
        }

        for ( int a = 0 ; a < iArgs_.length ; ++a ) {
            Token first = iArgs_[a].firstToken();
            // Arguments whose first or last token is null are left out of the comparison rather
            // than compared.
            if (first != null && first.getOffset() < minToken.getOffset()) {
                minToken = first;
            }
            Token last = iArgs_[a].lastToken();
            if (last != null && last.getOffset() > maxToken.getOffset()) {
                maxToken = last;
            }
        }

        assert minToken != null && maxToken != null;
        final Token[] tokens;
        if ( minToken == maxToken ) {
            tokens = new Token[] {minToken};
        } else {
            tokens = new Token[] {minToken, maxToken};
        }
        return tokens;
    }


    @Override public String toString() {
	// Falls back to the generic type name when the functor or the children are missing.
	if (iFunctor != null && getChildren() != null) {
            return new StringBuilder().append("'")
                .append(getFunctorName().toString())
                .append("'(")
                .append(argsToString(getChildren()))
                .append(")")
                .toString();
	} else {
	    return super.toString();
	}
    }


    @Override
    void accept0(CSTVisitor visitor) {

        // Children are walked only when visit returns true; endVisit runs either way.
        if (visitor.visit(this)) {
            acceptChildren(visitor, getChildren());
        }

        visitor.endVisit(this);
    }

    @Override
    boolean accept0(NewCSTVisitor visitor) {
        NewCSTVisitor.Result r = visitor.visit(this);
        if (r == NewCSTVisitor.PROCESS_ABORT) return true;
        // A skip result omits both the children and leave. An abort from any child stops the whole
        // walk by returning true at once.
        if (r != NewCSTVisitor.PROCESS_SKIP) {
            if (acceptChildren(visitor, getChildren())) return true;
            r = visitor.leave(this);
        }
        if (r == NewCSTVisitor.PROCESS_ABORT) return true;

        return false;
    }


    /** Returns the i-th argument
     */
    @Override
    public CSTNodeTerm getArg(int i) {
        return getChild(i);
    }


    /** Returns Simple Compounds arity
     */
    @Override
    public int getArity() {
        return getChildren().length;
    }


    /** Returns Simple Compounds functor
     */
    @Override
    public CSTNodeAtom getFunctor() {
        return iFunctor;
    }


    @Override
    protected Term makeTerm(CSTNodeTerm cstNode) {
        // The node passed in must unbracket to this node, so it is either this node or a bracketed
        // term wrapping it; this node supplies the functor name and the arguments.
        assert(Utils.invariant(cstNode.unbracket() == this));
        return CompoundTerm.makeTerm(getFunctorName(),
                                     getTermChildren(),
                                     cstNode);
    }




    @Override
    public IRegion getNameRegion() {
        // The name region is the functor's region, not the span of the whole compound.
        return iFunctor.getNameRegion();
    }


    @Override
    public final int getRealTermType() {
        return getTermType();
    }


}
