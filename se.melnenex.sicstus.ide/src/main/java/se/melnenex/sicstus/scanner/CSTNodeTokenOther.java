package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.utils.BitSetUtils;

/**
 * Leaf node for any token other than a clause end, a comment or whitespace, as the assertions
 * require. Copy rebuilds it from the same token, taking the recovered flag from bit 1 of the
 * options.
 */
public final class CSTNodeTokenOther extends CSTNode {


    public CSTNodeTokenOther(Token iToken, boolean iRecovery) {
        super(iToken, iRecovery ? FLAG_RECOVERED_SUBTERMS : 0);
        assert (iToken.getTokenId() != Scanner.TokenIDEnd);
        assert (iToken.getTokenId() != Scanner.TokenIDSingleLineComment);
        assert (iToken.getTokenId() != Scanner.TokenIDBracketedComment);
        assert (iToken.getTokenId() != Scanner.TokenIDWhitespace);
    }


    @Override
    protected final CSTNodeTokenOther copy(int options) {
        return new CSTNodeTokenOther(firstToken(),
                                     BitSetUtils.intersects(1L, options));
    }


    @Override void accept0(CSTVisitor visitor) {
        visitor.visit(this);
        visitor.endVisit(this);
    }


    /**
     * Returns true only on an abort result, which tells the caller to stop walking. Skip still
     * returns false, but without calling leave.
     */
    @Override boolean accept0(NewCSTVisitor visitor) {
        NewCSTVisitor.Result r = visitor.visit(this);
        if (r == NewCSTVisitor.PROCESS_ABORT) return true;
        if (r != NewCSTVisitor.PROCESS_SKIP) {
            r = visitor.leave(this);
        }
        if (r == NewCSTVisitor.PROCESS_ABORT) return true;

        return false;
    }



}
