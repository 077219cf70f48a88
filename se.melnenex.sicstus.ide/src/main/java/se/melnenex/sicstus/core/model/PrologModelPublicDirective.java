/*
 * Models a public directive over a list of predicate references and their indicator terms, kept by
 * the predicate-indicator superclass. It reports that it does not define the predicates it lists.
 */
package se.melnenex.sicstus.core.model;

import java.util.List;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;

public class PrologModelPublicDirective extends PrologModelPredicateIndicatorDirective {

	public PrologModelPublicDirective(final List<IQualifiedFunctorReference> preds, final List<Term> piList, final Term rawTerm, final IName moduleContext, final PrologLoadUnitModel model) {
		super(preds, piList, rawTerm, moduleContext, model);
	}

	@Override
	public String getName() {
		return "public";
	}

	@Override
	public final boolean isPredicateDefining() {
		return false;
	}
}
