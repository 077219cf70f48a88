/*
 * Immutable pairing of a qualified predicate reference with a term and two flags; name, arity and
 * module are all read through the reference.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.core.ITerm;

public class PredRefTerm
{
    private final IQualifiedFunctorReference iPredRef;
    private final ITerm iTerm;
    private final boolean iIsTemplate;
    private final boolean iIsWildcard;

    /**
     * Private, so instances come only from create.
     */
    private PredRefTerm(IQualifiedFunctorReference predRef, ITerm term, boolean isTemplate, boolean isWildcard)
    {
	this.iPredRef = predRef;
	this.iTerm = term;
	this.iIsTemplate = isTemplate;
	this.iIsWildcard = isWildcard;
    }

    public static PredRefTerm create(IQualifiedFunctorReference predRef, ITerm term, boolean isTemplate, boolean isWildcard)
    {
	return new PredRefTerm(predRef, term, isTemplate, isWildcard);
    }

    public IQualifiedFunctorReference getPredRef()
    {
	return iPredRef;
    }

    public ITerm getTerm()
    {
	return iTerm;
    }

    /**
     * Shows only the reference and the term, not the template or wildcard flags.
     */
    public String toString()
    {
	return new StringBuilder("PredRefTerm [iPredRef=").append(iPredRef).append(", iTerm=").append(iTerm).append("]").toString();
    }

    public boolean isTemplate()
    {
	return iIsTemplate;
    }

    public boolean isWildcard()
    {
	return iIsWildcard;
    }

    /**
     * Delegates to the reference, so a PredRefTerm built with a null predRef throws
     * NullPointerException here and in getArity and getModule.
     */
    public IName getName()
    {
	return getPredRef().getName();
}

    public int getArity()
{
	return getPredRef().getArity();
}

    public IName getModule()
    {
	return getPredRef().getModule();
}
}
