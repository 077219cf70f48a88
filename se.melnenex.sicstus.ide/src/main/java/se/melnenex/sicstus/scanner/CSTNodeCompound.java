/*
 * Abstract base for compound terms made of a functor atom and argument children. Its name is the
 * functor's name, and its term type is always compound. getTermChildren collects the already-built
 * Term of each child in child order, for subclasses that build a CompoundTerm.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.utils.Utils;

/**
 * Concrete Syntax Tree Node class.
 * Represents a Prolog Compound Term.
 */
public abstract class CSTNodeCompound extends CSTNodeTermWithChildren
        implements IFunctorReference {

    CSTNodeCompound(Token startToken, Token endToken, CSTNodeTerm[] children, long options) {
        super(startToken, endToken, children, options);
    }

    CSTNodeCompound(Token[] tokens, CSTNodeTerm[] children, long options) {
        super(tokens, children, options);
        // A compound takes at most two tokens, such as an open and a close bracket.
        assert tokens.length <= 2;
    }
    public abstract CSTNodeTerm getArg(int i);
    public abstract int getArity();
    public abstract CSTNodeAtom getFunctor();
    @Override
    public final IName getName() {
        return getFunctorName();
    }
    public IName getFunctorName() {
        // A missing functor trips an assertion and yields a null name.
        CSTNodeAtom functor = getFunctor();
        if (functor != null) {
            assert Utils.expect(functor.getName() != null);
            return functor.getName();
        } else {
            assert Utils.unexpected();
            return null;
        }
    }
    @Override
    public final int getTermType() {
        return CSTNodeTerm.TERM_TYPE_COMPOUND;
    }
    /**
     * Each child must already have its Term set. The result has the same length and order as
     * getChildren.
     */
    protected Term[] getTermChildren() {
        final CSTNodeTerm[] children = getChildren();
        final Term[] childTerms = new Term[children.length];
        int i = 0;
        for (CSTNodeTerm child : children) {
            childTerms[i++] = child.getTerm();
        }
        return childTerms;
    }
}
