/*
 * An atom is a callable term with no arguments. It reports type ATOM and, holding no variables,
 * always answers ground.
 */
package se.melnenex.sicstus.core;

import se.melnenex.sicstus.scanner.IName;

public final class AtomTerm extends CallableTerm {

	protected AtomTerm(IName name) {
		super(name);
	}
	public final Type getType() {
		return Type.ATOM;
	}

	public final boolean isDefinitelyGround() {
		return true;
	}

	public final boolean isDefinitelyNonGround() {
		return false;
	}

}
