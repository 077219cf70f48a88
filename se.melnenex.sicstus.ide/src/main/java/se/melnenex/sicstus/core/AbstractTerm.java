/*
 * Supplies default type tests for terms, so subclasses override only a few hooks: isCallable,
 * getArity, getName, asIntegerTerm and asFloatTerm. The compound, atom, number and atomic tests
 * are all built on those hooks. A callable term with arity zero therefore counts as an atom, and
 * one with positive arity counts as a compound. toString renders the term through the Writer's
 * quoted form.
 */
package se.melnenex.sicstus.core;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.utils.Utils;

public abstract class AbstractTerm implements ITerm {

	public boolean isCompound() {
		if (isCallable() && getArity() > 0)
			return true;

		return false;
	}

	public boolean isCompound(IName name) {
		if (isCompound() && name != null && name.equals(getName()))
			return true;

		return false;
	}

	public boolean isCompound(IName name, int arity) {
		if (isCompound(arity) && name.equals(getName()))
			return true;

		return false;
	}

	/**
	 * The arity must be positive. Zero or a negative arity returns false even with asserts off, so
	 * callers test for arity zero with isAtom instead.
	 */
	public boolean isCompound(int arity) {
		assert(Utils.invariant(arity > 0));
		if (arity > 0 && getArity() == arity)
			return true;

		return false;
	}

	public int getArity() {
		return 0;
	}

	/**
	 * With the default arity of 0 there are no arguments to return; only subclasses with a
	 * positive arity override this.
	 */
	public ITerm getArg(int i) {
		throw new IllegalArgumentException("");
	}

	
	public boolean isAtom() {
		if (isCallable() && ! isCompound()) 
			return true;

		return false;
	}
	public boolean isAtom(IName name) {
		if (isAtom() && name.equals(getName()))
			return true;

		return false;
	}

	public boolean isFloat() {
		if (asFloatTerm() != null)
			return true;

		return false;
	}

	public boolean isInteger() {
		if (asIntegerTerm() != null)
			return true;

		return false;
	}

	public boolean isVariable() {
		return false;
	}

	public IFloatTerm asFloatTerm() {
		return null;
	}

	public IIntegerTerm asIntegerTerm() {
		return null;
	}

	public boolean isCallable() {
		return false;
	}

	/**
	 * Declared final, so number and atomic classification always follows from the asIntegerTerm
	 * and asFloatTerm hooks.
	 */
	public final boolean isNumber() {
		if (isInteger() || isFloat())
			return true;
		
		return false;
	}

	public final boolean isAtomic() {
		if (isAtom() || isNumber())
			return true;
		
		return false;
	}
	
	
	/**
	 * If writing the term throws, this falls back to Object's identity string, so a failing write
	 * does not propagate an exception out of toString.
	 */
	public String toString() {
		try {
			return new Writer().writeq(this);
		} catch (Exception e) {
			assert(Utils.tellme());
			return super.toString();
		}
	}

}
