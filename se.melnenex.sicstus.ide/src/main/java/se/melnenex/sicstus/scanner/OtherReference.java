/*
 * Abstract name-and-arity reference that subclasses complete with a getDocumentation text.
 * Equality and hashing use both fields and also require the exact same runtime class.
 */
package se.melnenex.sicstus.scanner;

public abstract class OtherReference implements IFunctorReference
{
    private final IName iName;
    private final int iArity;
    
    protected OtherReference(IName name, int arity)
    {
	// Arity -1 is allowed; toString prints it as name/ with no number.
	assert (arity >= -1);
	this.iArity = arity;
	this.iName = name;
    }

    protected OtherReference(String string, int arity)
    {
	this(Name.makeName(string), arity);
    }

    public IName getName()
    {
	return iName;
    }

    public int getArity()
    {
	return iArity;
    }

    @Override
    public int hashCode()
    {
	final int prime = 31;
	int result = 1;
	result = prime * result + iArity;
	result = prime * result + ((iName == null) ? 0 : iName.hashCode());
	return result;
    }

    @Override
    public boolean equals(Object obj)
    {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	// Because getClass() is compared, two different subclasses never compare equal, even with the
	// same name and arity.
	if (getClass() != obj.getClass())
	    return false;
	OtherReference other = (OtherReference) obj;
	if (iArity != other.iArity)
	    return false;
	if (iName == null)
	{
	    if (other.iName != null)
		return false;
	}
	else if (!iName.equals(other.iName))
	{
	    return false;
	}
	return true;
    }

    public String toString()
    {
	return iName + "/" + (iArity > -1 ? Integer.toString(iArity) : "");
    }

    public abstract String getDocumentation();
}
