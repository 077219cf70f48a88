/*
 * Leaf node for the token that ends a clause, with isEND answering true. The assertion admits only
 * the end token id, and recovery sets the recovered-subterms flag.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.utils.BitSetUtils;

/**
 * Node for the token that ends a clause; only Scanner.TokenIDEnd is accepted.
 */
public final class CSTNodeTokenEnd extends CSTNode {


    public CSTNodeTokenEnd(Token iEnd, boolean iRecovery) {
        super(iEnd, iRecovery ? FLAG_RECOVERED_SUBTERMS : 0);
        assert ( (iEnd != null && iEnd.getTokenId() == Scanner.TokenIDEnd ) );
    }


    @Override
    protected final CSTNodeTokenEnd copy(int options) {
        return new CSTNodeTokenEnd(firstToken(),
                                   BitSetUtils.intersects(1L, options));
    }


    @Override void accept0(CSTVisitor visitor) {
        visitor.visit(this);
        visitor.endVisit(this);
    }


    @Override boolean accept0(NewCSTVisitor visitor) {
        // With either visitor kind the node is visited and then left, with nothing in between.
        // Skip omits leave, and abort returns true to stop the caller's walk.
        NewCSTVisitor.Result r = visitor.visit(this);
        if (r == NewCSTVisitor.PROCESS_ABORT) return true;

        if (r != NewCSTVisitor.PROCESS_SKIP) {
            r = visitor.leave(this);
        }

        if (r == NewCSTVisitor.PROCESS_ABORT) return true;

        return false;
    }


    @Override
    public final boolean isEND() {
        return true;
    }


}
