/*
 * Represents a non-empty double-quoted string read as a list of character codes. The text comes
 * from the name of its single token, and makeTerm turns those codes into a list term. The node is
 * always flagged ground and reports the compound term type. Its name is taken from the built Term,
 * so the Term must exist before getName is called.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.utils.BitSetUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Represents a non-empty Prolog double-quoted list (a code list).
 */
public final class CSTNodeDoubleQuotedList extends CSTNodeTerm {

    public CSTNodeDoubleQuotedList(Token token, boolean q) {
        // FLAG_RECOVERED_SUBTERMS marks a recovered node; FLAG_GROUND_SUBTERMS is always set for this kind.
        super(token, DEFAULT_FLAGS | (q ? FLAG_RECOVERED_SUBTERMS : 0));
        // A node that is not recovered must have non-empty contents.
        assert isRecovered() || !getContents().isEmpty();
        postInitialization();
    }

    public CSTNodeDoubleQuotedList(Token token) {
        this(token, false);
    }

    /**
     * Static, so it is set before any constructor runs despite appearing after one.
     */
    private static final int DEFAULT_FLAGS = FLAG_GROUND_SUBTERMS;

    @Override
    protected final CSTNodeDoubleQuotedList copy(int options) {
        // Reuses the same token; bit 1 of options becomes the recovered flag.
        return new CSTNodeDoubleQuotedList(firstToken(), BitSetUtils.intersects(1L, options));
    }

    @Override
    public String toString() {
        if (getContents() != null) {
            return "\""+getContents()+"\"";
        } else {
            return super.toString();
        }
    }

    @Override
    void accept0(final CSTVisitor visitor) {
        visitor.visit(this);
        visitor.endVisit(this);
    }

    @Override
    boolean accept0(NewCSTVisitor visitor) {
        NewCSTVisitor.Result result = visitor.visit(this);
        if (result == NewCSTVisitor.PROCESS_ABORT) {
            return true;
        } else if (result != NewCSTVisitor.PROCESS_SKIP) {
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
        // The token name's codes become the list elements in order, with cstNode as the origin.
        return CompoundTerm.makeCodeList(getContents().getCodes(), cstNode);
    }
    @Override
    public IRegion getNameRegion() {
        return null;
    }

    /**
     * Read from the first token on each call rather than stored.
     */
    IName getContents() {
        return firstToken().getName();
    }

    @Override
    public final int getTermType() {
        // A non-empty Prolog list is a compound term; getRealTermType keeps the double-quoted
        // kind.
        return CSTNodeTerm.TERM_TYPE_COMPOUND;
    }
    @Override
    public final int getRealTermType() {
        return CSTNodeTerm.TERM_REAL_TYPE_DOUBLE_QUOTED_LIST;
    }
    /**
     * Gets the name of the term built from this Double Quoted list.
     * 
     * @return the name of this Double Quoted list
     */
    @Override
    public IName getName() {
        assert Utils.happens();
        // Requires getTerm to be set, for example after the term is closed; a null name fails the
        // assertion.
        IName name = getTerm().getName();
        assert name != null;
        return name;
    }
}
