/*
 * Immutable, module-qualified name and arity for a predicate, which also acts as its own holder by
 * returning itself from getPredRef. Equality compares arity, module and name, where module and
 * name may be null. The hash over the same fields is computed on first use and cached.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.PrologCore;

public final class PredicateReference
implements
IPrologElement,
IQualifiedFunctorReference,
IQualifiedFunctorReferenceHaver
{
    /**
     * Zero marks a cache not yet filled; computeHashCode never returns it.
     */
    private static final int UNKNOWN_HASH_CODE_MARKER = 0;

    // Read without locking, assume tearing cannot occur.
    // Initialized with invalid value for good measure.
    private int iHashCode = UNKNOWN_HASH_CODE_MARKER;

    private final IName name;
    private final int arity;
    private final IName module;

    public PredicateReference(IName name, int arity, IName module)
    {
	assert (arity >= -1);
	this.arity = arity;
	this.module = module;
	this.name = name;
    }

    /**
     * Copies name and arity out of the functor once; later changes to the functor are not tracked.
     */
    public PredicateReference(IFunctorReference functor, IName module)
    {
	this(functor.getName(), functor.getArity(), module);
    }

    public PredicateReference(String string, int arity, IName module)
    {
	this(Name.makeName(string), arity, module);
    }

    public IName getModule()
    {
	return module;
    }

    public IName getName()
    {
	return name;
    }

    public int getArity()
    {
	return arity;
    }

    @Override
    public int hashCode()
    {
	// Reads the field once into a local, so the check and the return see the same value. Threads
	// that race here compute the same hash, so a duplicate computation only repeats work.
	int h = iHashCode;
	if (h != UNKNOWN_HASH_CODE_MARKER)
	    return h;
	return hashCodeSlowPath();
    }

    private int hashCodeSlowPath()
    {
	int result = computeHashCode();
	iHashCode = result;
	return result;
    }

    private int computeHashCode()
    {
	int result = 1;
	final int prime = 31;

	result = prime * result + arity;
	result = prime * result + ((module == null) ? 0 : module.hashCode());
	result = prime * result + ((name == null) ? 0 : name.hashCode());

	// A real hash of 0 is remapped to 1. Otherwise it would look like an empty cache and be
	// recomputed on every call.
	if (result == UNKNOWN_HASH_CODE_MARKER)
	    result = 1;
	return result;
    }

    @Override
    public boolean equals(Object obj)
    {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	PredicateReference other = (PredicateReference) obj;
	if (arity != other.arity)
	    return false;
	if (module == null)
	{
	    if (other.module != null)
		return false;
	}
	else if (!module.equals(other.module))
	    return false;
	if (name == null)
	{
	    if (other.name != null)
		return false;
	}
	else if (!name.equals(other.name))
	    return false;
	return true;
    }

    public String toString()
    {
	// Prints module:name/arity, dropping the module: prefix when the module is null and the number
	// when arity is -1.
	return ((module != null) ? (module + ":") : "") + name
		+ "/" + (arity > -1 ? Integer.toString(arity) : "");
    }

    public String getDocumentation()
    {
	// Passes this reference to PrologCore.getDocumentation and returns its result.
	return PrologCore.getDocumentation(this);
    }

    @Override
    public IQualifiedFunctorReference getPredRef()
    {
	return this;
    }

}
