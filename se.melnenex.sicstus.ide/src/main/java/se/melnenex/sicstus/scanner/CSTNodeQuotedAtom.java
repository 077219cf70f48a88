/*
 * Represents a quoted atom as a single-token node of the syntax tree, taking its name from that
 * token. A copy rebuilds the node from the same first token, with the recovered flag taken from
 * bit 1 of the options. Both visitor kinds visit it and then leave it, with no children to walk.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

import se.melnenex.sicstus.utils.BitSetUtils;

public final class CSTNodeQuotedAtom extends CSTNodeAtom {

    public CSTNodeQuotedAtom(Token iAtomToken, boolean isRecovered) {
        super(iAtomToken, isRecovered);
        postInitialization();
    }

    public CSTNodeQuotedAtom(Token iAtomToken) {
        this(iAtomToken, false);
    }


    @Override
    protected final CSTNodeQuotedAtom copy(int options) {
        return new CSTNodeQuotedAtom(firstToken(),
                                     BitSetUtils.intersects(1L, options));
    }


    @Override void accept0(CSTVisitor visitor) {
        visitor.visit(this);
        visitor.endVisit(this);
    }


    @Override boolean accept0(NewCSTVisitor visitor) {
        NewCSTVisitor.Result r = visitor.visit(this);
        if (r == NewCSTVisitor.PROCESS_ABORT) return true;
        if (r != NewCSTVisitor.PROCESS_SKIP) {
            r = visitor.leave(this);
        }
        if (r == NewCSTVisitor.PROCESS_ABORT) return true;

        return false;
    }


    /**
     * Wraps the token's name in single quotes, so a name that prints as foo renders as 'foo'.
     */
    @Override public String toString() {
        return "'" + getName().toString() + "'";
    }


    @Override
    public final IRegion getNameRegion() {
        return new Region(getOffset(), getTermLength());
    }


    @Override
    public final IName getName() {
        return firstToken().getName();
    }


}
