/*
 * Node for a bracketed comment token, exposing its two-character opening and closing delimiters as
 * regions. Both regions are computed from the node's offset and length. A negative offset yields
 * null instead of a region.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

import se.melnenex.sicstus.utils.BitSetUtils;
import se.melnenex.sicstus.utils.Utils;

public final class CSTNodeTokenBracketedComment extends CSTNodeTokenComment {


    public CSTNodeTokenBracketedComment(Token iComment, boolean iRecovery) {
        super(iComment, iRecovery);
    }


    @Override
    protected final CSTNodeTokenBracketedComment copy(int options) {
        return new CSTNodeTokenBracketedComment(firstToken(),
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


    @Override
    public IRegion getCommentStartRegion() {
        // Region of the first two characters. The assertion requires text of at least four
        // characters, leaving room for both a two-character opener and a two-character closer.
        int start = getOffset();

        if (start >= 0) {
            assert(Utils.invariant(firstToken().getText() != null
                                   && firstToken().getText().length() >= 4));
            final int len = 2;
            return new Region(start, len);
        }
        return null;
    }


    @Override
    public IRegion getCommentEndRegion() {
        int start = getOffset();
        int length = getLength();

        // Region of the last two characters: a comment at offset 10 with length 8 gives a region
        // starting at 16 with length 2. A length under four or an unlocated node gives null.
        if (start >= 0 && length >= 4) {
            assert(Utils.invariant(firstToken().getText() != null
                                   && firstToken().getText().length() >= 4));
            final int len = 2;
            return new Region(start + (length - len), len);
        }
        return null;
    }


}
