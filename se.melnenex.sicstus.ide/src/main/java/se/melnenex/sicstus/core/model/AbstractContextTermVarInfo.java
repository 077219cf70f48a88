/*
 * Supplies the context-taking queries of a term variable info extension by ignoring the traversal
 * Context and forwarding to the matching one-argument query. Those one-argument queries stay
 * abstract here for subclasses to implement. A subclass whose answer does depend on where the term
 * sits in a traversal must override the context variant itself.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;

/**
 * Context dependant methods ignore the context and call the non-context dependant method.
 */
public abstract class AbstractContextTermVarInfo implements ITermVarInfoExtension {

    @Override
    public boolean isSingleton(IVariableTerm variable, AbstractPrologTextTermVisitor.Context context) {
	// The context is never read, so a null context gives the same answer as any other.
	return isSingleton(variable);
    }

    @Override
    public boolean isSingleton(ITerm term, AbstractPrologTextTermVisitor.Context context) {
	return isSingleton(term);
    }

    @Override
    public boolean isFirstOccurrence(IVariableTerm variable, AbstractPrologTextTermVisitor.Context context) {
	return isFirstOccurrence(variable);
    }

    @Override
    public boolean isFirstOccurrence(ITerm term, AbstractPrologTextTermVisitor.Context context) {
	return isFirstOccurrence(term);
    }

    @Override
    public boolean isDefinitelyVariableAtRuntime(ITerm term, AbstractPrologTextTermVisitor.Context context) {
	return isDefinitelyVariableAtRuntime(term);
    }

    @Override
    public boolean isDefinitelyNonVariableAtRuntime(ITerm term, AbstractPrologTextTermVisitor.Context context) {
	return isDefinitelyNonVariableAtRuntime(term);
    }
    
}
