package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.utils.BitSetUtils;

/**
 * Concrete Syntax Tree Node class.
 * Represents a Prolog atom with an explicitly given name.
 * 
 * @see CSTNodeSimpleAtom
 * @see CSTNodeAtom 
 */
public final class CSTNodeNamedSimpleAtom extends CSTNodeSimpleAtom {

    private final IName name;

    /**
     * Creates a non-recovered atom.
     */
    CSTNodeNamedSimpleAtom(IName name, Token token) {
        this(name, token, false);
    }

    public CSTNodeNamedSimpleAtom(IName name, Token token, boolean q) {
        super(token, q);
        // The name is given explicitly rather than read from the token, and must not be null.
        assert name != null;
        this.name = name;
        postInitialization();
    }

    @Override
    protected final CSTNodeNamedSimpleAtom copy(int options) {
        return new CSTNodeNamedSimpleAtom(getName(), firstToken(), BitSetUtils.intersects(1L, options));
    }
    @Override
    public final IName getName() {
        return name;
    }
}
