/*
 * Callable term with one or more arguments, stored in a private copy of the argument array.
 * Groundness is summarised once in the constructor from each argument's definitely-ground and
 * definitely-non-ground answers. The two groundness queries are then single bit tests rather than
 * walks over the subterms.
 */
package se.melnenex.sicstus.core;

import se.melnenex.sicstus.scanner.IName;

public final class CompoundTerm extends CallableTerm {

	/**
	 * These are two independent bits: one means some argument is definitely ground, the other
	 * means some argument is definitely non-ground. An argument that answers neither sets no bit.
	 */
	private final static int FLAG_GROUND_SUBTERMS   = 4;
	private final static int FLAG_NON_GROUND_SUBTERMS = 8;

	private final int       iFlags;
	private final ITerm[]   iArgs;

	protected CompoundTerm(IName name, ITerm[] args) {
		super(name);

		iArgs    = args.clone();

		int flags =0;
		for (ITerm arg : args) {
			flags |= arg.isDefinitelyNonGround()?FLAG_NON_GROUND_SUBTERMS:0;
			flags |= arg.isDefinitelyGround()?FLAG_GROUND_SUBTERMS:0;
		}
		iFlags    = flags;
	}

	@Override
	public int getArity() {
		return iArgs.length;
	}

	@Override
	public ITerm getArg(int i) {
		return iArgs[i];
	}

	@Override
	public final Type getType() {
		return Type.COMPOUND;
	}

	/**
	 * Requires the ground bit to be set and the non-ground bit to be clear. Example: f(a, b) with
	 * two atom arguments sets only the ground bit, so the result is true.
	 */
	@Override
	public boolean isDefinitelyGround() {
		if (hasGroundSubTerms() && ! hasNonGroundSubTerms())
			return true;

		return false;
	}

	@Override
	public boolean isDefinitelyNonGround() {
		return hasNonGroundSubTerms();
	}

	private boolean hasGroundSubTerms() {
		if ((iFlags & FLAG_GROUND_SUBTERMS) != 0)
			return true;

		return false;
	}

	private boolean hasNonGroundSubTerms() {
		if ((iFlags & FLAG_NON_GROUND_SUBTERMS) != 0)
			return true;

		return false;
	}

}
