package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.utils.BitSetUtils;

/**
 * Concrete Syntax Tree Node class.
 * Represents the head-tail separator token used as an atom.
 */
public final class CSTNodeHTSepOperatorAtom extends CSTNodeAbstractSimpleAtom {

    public CSTNodeHTSepOperatorAtom(Token htSepToken, boolean q) {
        super(htSepToken, q);
        postInitialization();
    }
    public CSTNodeHTSepOperatorAtom(Token htSepToken) {
        this(htSepToken, false);
    }

    @Override
    protected final CSTNodeHTSepOperatorAtom copy(int options) {
        return new CSTNodeHTSepOperatorAtom(firstToken(), BitSetUtils.intersects(1L, options));
    }
    @Override
    public final IName getName() {
        // Despite the token's name, the atom name reported here is Name.SEMICOLON.
        return Name.SEMICOLON;
    }
}
