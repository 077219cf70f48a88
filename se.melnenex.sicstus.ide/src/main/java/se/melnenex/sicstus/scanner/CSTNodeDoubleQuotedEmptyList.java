/*
 * Represents the empty double-quoted string "" as an atom node on a single token. Its name is the
 * empty-list name, and its name region covers the whole term. makeTerm builds an empty-list atom
 * term. With no children, visitors only visit this node and then end or leave it.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

import se.melnenex.sicstus.utils.BitSetUtils;

/**
 * Concrete Syntax Tree Node class.
 * Represents an empty double-quoted list ("").
 */
public final class CSTNodeDoubleQuotedEmptyList extends CSTNodeAtom {

    /**
     * q marks the node as recovered.
     */
    public CSTNodeDoubleQuotedEmptyList(Token token, boolean q) {
        super(token,
        		q);
        postInitialization();
    }

    public CSTNodeDoubleQuotedEmptyList(Token token) {
        this(token, false);
    }

    @Override
    protected final CSTNodeDoubleQuotedEmptyList copy(int options) {
        // Reuses the token; bit 1 of options becomes the recovered flag.
        return new CSTNodeDoubleQuotedEmptyList(firstToken(), BitSetUtils.intersects(1L, options));
    }

    @Override
    void accept0(final CSTVisitor visitor) {
        visitor.visit(this);
        visitor.endVisit(this);
    }

    @Override
    boolean accept0(NewCSTVisitor visitor) {
        // ABORT from visit or leave returns true; SKIP bypasses leave.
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
    public String toString() {
        return "\"\"";
    }

    @Override
    public final IRegion getNameRegion() {
        // The region starts at the node offset and spans the term's full length.
        return new Region(getOffset(), getTermLength());
    }
    
    @Override
    public final IName getName() {
        return Name.EMPTY_LIST;
    }
    
    /**
     * Builds the empty-list atom term with this node as its origin.
     */
    protected final Term makeTerm() {
        return AtomTerm.makeEmptyList(this);
    }
}
