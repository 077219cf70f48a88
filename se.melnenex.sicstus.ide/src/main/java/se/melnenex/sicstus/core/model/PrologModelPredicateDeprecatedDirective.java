/*
 * Models a deprecated directive for a single predicate. The qualified reference, reference term,
 * indicator, attribute term, raw term, module context and model are stored by the superclass, and
 * only the display name is defined here.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.PredRefTerm;
import se.melnenex.sicstus.scanner.Term;

public class PrologModelPredicateDeprecatedDirective extends AbstractPrologModelPredicateIsDirective {

	public PrologModelPredicateDeprecatedDirective(final IQualifiedFunctorReference ref, PredRefTerm predRefTerm, Term predIndicator, Term attributeTerm, Term rawTerm, final IName moduleContext, final PrologLoadUnitModel model) {
		super(ref, predRefTerm, predIndicator, attributeTerm, rawTerm, moduleContext, model);
	}

	@Override
	public String getName() {
		return "deprecated directive";
	}
}
