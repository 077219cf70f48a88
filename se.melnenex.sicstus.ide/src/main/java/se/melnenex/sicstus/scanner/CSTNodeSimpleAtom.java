package se.melnenex.sicstus.scanner;

/**
 * Atom made from exactly one token, which is both first and last.
 */
public abstract class CSTNodeSimpleAtom extends CSTNodeAbstractSimpleAtom {


    /** Construct from one Token. This Token will be first and last.
     *  @param iAtomToken the {@code Token}, must not be null.
     */
    public CSTNodeSimpleAtom(Token iAtomToken, boolean isRecovered) {
        super(iAtomToken, isRecovered);
    }


    public CSTNodeSimpleAtom(Token iAtomToken) {
        this(iAtomToken, false);
    }


}
