/*
 * Unquoted atom node for a single token, whose name is read from that token. Copy rebuilds it from
 * the same token, taking the recovered flag from bit 1.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.utils.BitSetUtils;

public final class CSTNodeTokenAtom extends CSTNodeSimpleAtom {


    CSTNodeTokenAtom(Token iAtomToken, boolean isRecovered) {
        super(iAtomToken, isRecovered);
        postInitialization();
    }


    CSTNodeTokenAtom(Token iAtomToken) {
        this(iAtomToken, false);
    }


    @Override
    protected final CSTNodeTokenAtom copy(int options) {
        return new CSTNodeTokenAtom(firstToken(),
                                    BitSetUtils.intersects(1L, options));
    }




    @Override
    public final IName getName() {
        return firstToken().getName();
    }


}
