package se.melnenex.sicstus.core;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.utils.BitSetUtils;

public interface ITerm {

    /**
     * Constants before UNKNOWN are data types, each with one bit. UNKNOWN and later constants are
     * sets whose bits are unions of those. A new data type has to be added to UNKNOWN_BITS and to
     * every set that should contain it.
     */
    public static enum Type {
	// Type bits
	VAR, ATOM, FLOAT, INTEGER, COMPOUND,
	/**
	 * Not a distinct datatype but the union of the above types.
	 */
	UNKNOWN {
	    @Override
	    public long bits() {
		return Type.UNKNOWN_BITS;
	    }
	},
	// Set bits
	NONE {
	    @Override
	    public long bits() {
		return 0L;
	    }
	}, ATOMIC {
	    @Override
	    public long bits() {
		return Type.ATOMIC_BITS;
	    }
	}, CALLABLE {
	    @Override
	    public long bits() {
		return Type.CALLABLE_BITS;
	    }
	}, NUMBER {
	    @Override
	    public long bits() {
		return Type.NUMBER_BITS;
	    }
	}, NONVAR {
	    @Override
	    public long bits() {
		return Type.NONVAR_BITS;
	    }
	};

	/**
	 * A plain data type gets a single bit chosen by its ordinal. The set constants override this
	 * to return their unions, so reordering constants changes every bit value.
	 */
	public long bits() {
	    return BitSetUtils.singleton(ordinal());
	}
	
	public final long nonBits() {
	    return BitSetUtils.complement(bits());
	}

	/**
	 * The static fields of an enum are initialized only after all of its constants. These unions
	 * can therefore call bits() on the constants, but a set's bits() read before this point would
	 * return 0.
	 */
	private static final long UNKNOWN_BITS;
	static {
	    UNKNOWN_BITS = VAR.bits() | ATOM.bits() | FLOAT.bits() | INTEGER.bits() | COMPOUND.bits(); 
	}
	
	private static final long ATOMIC_BITS = 
		ATOM.bits() | FLOAT.bits() | INTEGER.bits();
	
	private static final long CALLABLE_BITS = ATOM.bits() | COMPOUND.bits();
	
	private static final long NUMBER_BITS = INTEGER.bits() | FLOAT.bits();
	
	/**
	 * Built as the complement of VAR instead of as a union, unlike the other sets.
	 */
	private static final long NONVAR_BITS = 
		Type.VAR.nonBits();

    }

    /**
     * Returns the type of this ITerm.
     * 
     * @return The type of this ITerm.
     */
    Type getType();

    boolean isCompound();

    boolean isCompound(final IName qname);

    boolean isCompound(final IName qname, final int arity);

    boolean isCompound(final int arity);

    IName getName();

    /**
     * Returns the arity of this term.
     */
    int getArity();

    ITerm getArg(final int argn);

    boolean isAtom();

    /**
     * Convenience method equivalent to <tt>isAtom() && getName().equals(qname)
     * </tt>.
     */
    boolean isAtom(final IName qname);

    boolean isAtomic();

    boolean isNumber();

    boolean isFloat();

    boolean isInteger();

    boolean isVariable();

    IFloatTerm asFloatTerm();

    IIntegerTerm asIntegerTerm();

    boolean isCallable();
    
    /**
     * Returns true when it is known that this is a {@code ground} Term.
     * 
     * May be expensive since it may have to traverse this in order to return a
     * result.
     */
    boolean isDefinitelyGround();

    /**
     * Returns true when it is known that this is a
     * {@code non ground} Term. In other words returns true if the ground state
     * of this can be known <b>without</b> having to traverse this completely.
     */
    boolean isDefinitelyNonGround();
}
