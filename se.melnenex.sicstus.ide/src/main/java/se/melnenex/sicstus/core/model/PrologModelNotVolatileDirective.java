/*
 * Models a not-volatile directive for one predicate. The reference, its reference term, indicator,
 * attribute term, raw term, module context and model all go to the shared predicate-attribute
 * superclass, and this class supplies only the display name.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.PredRefTerm;
import se.melnenex.sicstus.scanner.Term;

/**
 * Represents a not volatile directive.
 * 
 */
public final class PrologModelNotVolatileDirective extends AbstractPrologModelPredicateIsDirective {

	public PrologModelNotVolatileDirective(final IQualifiedFunctorReference ref, PredRefTerm predRefTerm, Term predIndicator, Term attributeTerm, Term rawTerm, final IName moduleContext, final PrologLoadUnitModel model) {
		super(ref, predRefTerm, predIndicator, attributeTerm, rawTerm, moduleContext, model);
	}

	@Override
	public final String getName() {
		return "not volatile directive";
	}
}
