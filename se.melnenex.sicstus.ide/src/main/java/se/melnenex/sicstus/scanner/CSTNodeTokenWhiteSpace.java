/*
 * Represents a whitespace layout token as a leaf of the concrete syntax tree. The node can copy
 * itself, be visited by both visitor kinds, and answer true to isWhiteSpace.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.utils.BitSetUtils;

public final class CSTNodeTokenWhiteSpace extends
        CSTNodeTokenLayout
{
    public CSTNodeTokenWhiteSpace(Token token, boolean recovery)
    {
        super(token, recovery);
    }

    @Override
    final protected CSTNodeTokenWhiteSpace copy(int copyFlags)
    {
        // The copy shares the token. Its recovery flag comes from bit 0 of copyFlags.
        return new CSTNodeTokenWhiteSpace(firstToken(),
                BitSetUtils.intersects(1L, copyFlags));
    }

    @Override
    void accept0(CSTVisitor visitor)
    {
        visitor.visit(this);
        visitor.endVisit(this);
    }

    @Override
    boolean accept0(NewCSTVisitor visitor)
    {
        // The method returns true only when visit or leave answers PROCESS_ABORT. If visit answers
        // PROCESS_SKIP, leave is not called.
        NewCSTVisitor.Result res = visitor.visit(this);
        if (res == NewCSTVisitor.PROCESS_ABORT)
            return true;
        if (res != NewCSTVisitor.PROCESS_SKIP)
            res = visitor.leave(this);
        if (res == NewCSTVisitor.PROCESS_ABORT)
            return true;
        return false;
    }

    @Override
    public final boolean isWhiteSpace() {
        // This is final, so every whitespace node is reported as whitespace.
        return true;
    }
}
