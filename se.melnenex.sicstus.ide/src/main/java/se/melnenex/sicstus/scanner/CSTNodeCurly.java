/*
 * Represents a curly-brace term {A}: a compound of arity 1 with a functor atom and the open and
 * close curly tokens. Unless bit 2 is set in options, the constructor closes the term with the
 * functor at once. copy always sets bit 2, so the copied node skips that step. makeTerm builds a
 * CompoundTerm from the functor name and the child Terms, and visitors descend into the single
 * child.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.utils.BitSetUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Concrete Syntax Tree Node class.
 * Represents a Prolog Compound Term {A}.
 */
public final class CSTNodeCurly extends CSTNodeCompound {

    /**
     * Set once in the constructor and never reassigned here.
     */
    private CSTNodeAtom iFunctor;
    private Token openToken;		// the left curly
    private Token closeToken;		// the right curly

    public CSTNodeCurly(CSTNodeAtom functor, CSTNodeTerm arg,
            Token openToken, Token closeToken,
            long options) {
        // The single argument becomes the only child.
        super(openToken, closeToken, new CSTNodeTerm[] {arg}, options);
        assert functor != null && arg != null && openToken != null && closeToken != null;
        // closeTerm runs before the fields below are assigned, so the functor is passed to it
        // directly.
        if (!BitSetUtils.intersects(2L, options)) {
            closeTerm(functor);
        }
        iFunctor = functor;
        this.openToken = openToken;
        this.closeToken = closeToken;
        postInitialization();
    }

    @Override
    protected final CSTNodeCurly copy(int options) {
        // The argument node and tokens are reused, not copied. Bit 1 of options carries over and
        // bit 2 is always set.
        return new CSTNodeCurly(getFunctor(), getArg(0),
                getOpenToken(), getCloseToken(),
                BitSetUtils.union(2L,
                                  BitSetUtils.intersects(1L, options)?1L:0L));
    }


    @Override
    public CSTNodeTerm getArg(int i) {
        // Only index 0 exists because the arity is 1.
        assert i == 0;
        return getChild(i);
    }
    @Override
    public int getArity() {
        return 1;
    }
    @Override
    public CSTNodeAtom getFunctor() {
        return iFunctor;
    }

    @Override
    public String toString() {
        // Prints {arg} when exactly one child exists, otherwise the superclass form.
        if (getChildren() != null && getChildren().length==1) {
            return "{"+getChildren()[0]+"}";
        } else {
            return super.toString();
        }
    }

    @Override
    void accept0(final CSTVisitor visitor) {
        boolean visitChildren = visitor.visit(this);
        if (visitChildren) {
            acceptChildren(visitor, getChildren());
        }
        visitor.endVisit(this);
    }

    @Override
    boolean accept0(NewCSTVisitor visitor) {
        // ABORT from visit or leave returns true. SKIP bypasses the children and leave. An abort
        // inside a child returns true before leave runs.
        NewCSTVisitor.Result result = visitor.visit(this);
        if (result == NewCSTVisitor.PROCESS_ABORT) {
            return true;
        } else if (result != NewCSTVisitor.PROCESS_SKIP) {
            if (acceptChildren(visitor, getChildren())) {
                return true;
            }
            result = visitor.leave(this);
        }
        if (result == NewCSTVisitor.PROCESS_ABORT) {
            return true;
        }
        return false;
    }

    public Token getOpenToken() {
        return openToken;
    }

    public Token getCloseToken() {
        return closeToken;
    }

    @Override
    protected Term makeTerm(CSTNodeTerm cstNode) {
        // cstNode is the outermost node, possibly bracketed, that unbrackets to this one; it
        // becomes the Term's origin.
        assert Utils.invariant(cstNode.unbracket() == this);
        return CompoundTerm.makeTerm(getFunctorName(), getTermChildren(), cstNode);
    }
    @Override
    public IRegion getNameRegion() {
        return null;
    }

    @Override
    public final int getRealTermType() {
        return CSTNodeTerm.TERM_REAL_TYPE_CURLY;
    }
}
