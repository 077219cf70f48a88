/*
 * Represents a bracketed Prolog list such as [A, B | T], with its open, close and optional
 * head-tail separator tokens. The element nodes and, when present, the tail node are stored
 * together as children, with the tail last. makeTerm builds the list term from the children's
 * Terms, ending it with the tail's Term when a tail exists. Visitors see every child, including
 * the tail.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.utils.BitSetUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Concrete Syntax Tree Node class.
 * Represents a Prolog List
 */

public final class CSTNodeList extends CSTNodeAbstractList {

    /**
     * Null for a list written without a tail.
     */
    private final CSTNodeTerm lastTail;
    final Token openToken;	// the left square bracket
    final Token closeToken;	// the right square bracket
    /**
     * Null when no vertical bar was written.
     */
    final Token htSepToken;   // the vertical bar (if present)

    /**
     * mergeInLastTail appends the tail to the elements, so [a, b | T] yields three children.
     */
    public CSTNodeList(CSTNodeTerm[] theTerms, CSTNodeTerm lastTail, Token iOpenToken, Token iCloseToken, Token htSepToken, long options) {
        super(iOpenToken,
                iCloseToken,
                mergeInLastTail(theTerms, lastTail),
                options);
        this.lastTail = lastTail;
        this.openToken = iOpenToken;
        this.closeToken = iCloseToken;
        this.htSepToken = htSepToken;
        postInitialization();
    }
    
    /**
     * Takes children that already include the tail, so it does not append the tail again.
     */
    private CSTNodeList(Token openToken2, Token closeToken2, Token htSepToken2, CSTNodeTerm[] children, CSTNodeTerm lastTail, long options) 
    {
        super(openToken2, closeToken2, children, options);
        this.lastTail = lastTail;
        this.openToken = openToken2;
        this.closeToken = closeToken2;
        this.htSepToken = htSepToken2;
        postInitialization();
    }

    @Override
    protected final CSTNodeList copy(int options) {
        // The children array from getChildren is passed as is; bit 2 is always set and bit 1 of
        // options carries over.
        return new CSTNodeList(getOpenToken(), getCloseToken(), getHTSepToken(),
                               getChildren(), getLastTail(),
                               BitSetUtils.union(2L,
                                                 BitSetUtils.intersects(1L, options)?1L:0L));
    }

    private static CSTNodeTerm[] mergeInLastTail(CSTNodeTerm[] theTerms, CSTNodeTerm lastTail) {
        if (lastTail == null) {
            return theTerms;
        } else {
            return Utils.append(theTerms, lastTail);
        }
    }
    
    public Token getOpenToken() {
        return openToken;
    }

    public Token getCloseToken() {
        return closeToken;
    }

    public Token getHTSepToken() {
        return htSepToken;
    }

    public CSTNodeTerm getLastTail() {
        return lastTail;
    }


    @Override
    public CSTNodeTerm getArg(int i) {
        // Only index 0 returns a node, the first child; any other index returns null.
        if (i == 0) {
            return getChild(i);
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        if (getChildren() != null) {
            // Example: with children a, b, T and a tail, argsToString gets a count of 2, so only a
            // and b go in the comma part, then " | T" is added.
            return ("["+
                    argsToString(getChildren(), getLastTail() != null ? getChildren().length - 1 : getChildren().length)+
                    (getLastTail() != null ? " | "+ getLastTail() : "")+
                    "]");
        } else return super.toString();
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
        NewCSTVisitor.Result result = visitor.visit(this);
        if (result == NewCSTVisitor.PROCESS_ABORT) {
            return true;
        } else if (result != NewCSTVisitor.PROCESS_SKIP) {
            // An abort inside a child returns true before leave runs.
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

    @Override
    protected Term makeTerm(CSTNodeTerm cstNode) {
        assert Utils.invariant(cstNode.unbracket() == this);
        Term[] children = getTermChildren();
        assert children != null;
        if (getLastTail() == null) {
            // A list without a tail needs at least one element.
            assert children.length >= 1;
            return CompoundTerm.makeList(children, cstNode);
        } else {
            // With a tail there must be at least one element plus the tail, so more than one
            // child.
            assert children.length > 1;
            assert Utils.expect(children[children.length - 1].getCST() == getLastTail().unbracket());
            assert children[children.length - 1].getCST() == getLastTail().unbracket();
            // Example: for [a, b | T] the child Terms are a, b and T. makeList takes indices 0 to
            // 1 as elements and ends the list with the tail node's own Term.
            return CompoundTerm.makeList(children, 0, children.length - 1, getLastTail().getTerm(), cstNode);
        }
    }
    @Override
    public IRegion getNameRegion() {
        return null;
    }

    @Override
    public final int getRealTermType() {
        return CSTNodeTerm.TERM_REAL_TYPE_LIST;
    }
}
