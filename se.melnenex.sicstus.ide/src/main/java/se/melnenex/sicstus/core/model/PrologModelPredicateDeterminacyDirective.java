/*
 * A concrete determinacy directive for one predicate that adds nothing of its own. Its constructor
 * forwards the reference, reference term, indicator, attribute term, raw term, module context and
 * model to the abstract determinacy superclass.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.PredRefTerm;
import se.melnenex.sicstus.scanner.Term;

/**
 * Represents a determinacy directive.
 */
public class PrologModelPredicateDeterminacyDirective extends AbstractPrologModelPredicateDeterminacyDirective {

	public PrologModelPredicateDeterminacyDirective(final IQualifiedFunctorReference ref, PredRefTerm predRefTerm, Term predIndicator, Term attributeTerm, Term rawTerm, final IName moduleContext, final PrologLoadUnitModel model) {
		super(ref, predRefTerm, predIndicator, attributeTerm, rawTerm, moduleContext, model);
	}
}
