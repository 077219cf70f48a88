/*
 * Represents a single-line comment token as a leaf of the concrete syntax tree. The node can copy
 * itself, send itself to both visitor kinds, and report where the comment starts. The comment
 * marker is taken to be the first character of the token text. There is no end region because the
 * comment simply stops at the end of the line.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.utils.BitSetUtils;
import se.melnenex.sicstus.utils.Utils;

public final class CSTNodeTokenSingleLineComment extends
        CSTNodeTokenComment
{
    public CSTNodeTokenSingleLineComment(Token token, boolean recovery)
    {
        super(token, recovery);
    }

    @Override
    final protected CSTNodeTokenSingleLineComment copy(int copyFlags)
    {
        // The copy reuses the same token. The recovery flag is set when copyFlags has bit 0 set
        // (it is tested against mask 1L).
        return new CSTNodeTokenSingleLineComment(firstToken(),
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
        NewCSTVisitor.Result res = visitor.visit(this);
        // Returning true tells the caller to abort. A PROCESS_SKIP result from visit also skips
        // leave, and the method then returns false.
        if (res == NewCSTVisitor.PROCESS_ABORT)
            return true;
        if (res != NewCSTVisitor.PROCESS_SKIP)
            res = visitor.leave(this);
        if (res == NewCSTVisitor.PROCESS_ABORT)
            return true;
        return false;
    }

    /**
     * The returned region is always one character long.
     */
    @Override
    public org.eclipse.jface.text.IRegion getCommentStartRegion()
    {
        int offset = getOffset();
        // A negative offset means the node has no position, so no region is returned.
        if (offset >= 0) {
            assert(Utils.invariant(firstToken().getText() != null &&
                                   firstToken().getText().length() >= 1));
            // The region covers only the first character of the token, which the invariant
            // requires to exist.
            return new org.eclipse.jface.text.Region(offset, 1);
        } else
            return null;
    }

    /**
     * Always returns null, since there is no well-defined end of a
     * single-line comment.
     */
    @Override
    public org.eclipse.jface.text.IRegion getCommentEndRegion()
    {
        return null;
    }
}
