/*
 * Base for named, callable terms, holding a non-null name. The static create factories choose the
 * concrete class from the argument count: no arguments gives an AtomTerm, and one or more gives a
 * CompoundTerm. The String forms first convert the name through Name.makeName.
 */
package se.melnenex.sicstus.core;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.utils.Utils;

public abstract class CallableTerm extends AbstractTerm {

    private final IName iName;

    protected CallableTerm(IName name) {
	    assert(Utils.invariant(name != null));
	
	    iName = name;
    }

    public IName getName() {
    	return iName;
    }

	public boolean isCallable() {
		return true;
	}


	public static CallableTerm create(IName name) {
		return new AtomTerm(name);
	}
	
	public static CallableTerm create(String name) {
		return create(Name.makeName(name));
	}
	
	/**
	 * Example: create(f) with an empty varargs array yields an atom, while create(f, X) yields a
	 * compound of arity 1.
	 */
	public static CallableTerm create(IName name, ITerm... args) {
		if (args.length == 0)
			return create(name);
		
		return new CompoundTerm(name, args);
	}
	
	public static CallableTerm create(String name, ITerm... args) {
		return create(Name.makeName(name), args);
	}

}
