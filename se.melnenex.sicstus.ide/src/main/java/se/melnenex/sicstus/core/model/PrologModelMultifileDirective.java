/*
 * Models a multifile directive over a list of predicate references and their indicator terms, all
 * kept by the predicate-indicator superclass. It adds a display name and marks the directive as
 * predicate-defining.
 */
package se.melnenex.sicstus.core.model;

import java.util.List;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;

public class PrologModelMultifileDirective extends PrologModelPredicateIndicatorDirective {

	public PrologModelMultifileDirective(final List<IQualifiedFunctorReference> preds, final List<Term> piList, Term rawTerm, final IName moduleContext, final PrologLoadUnitModel model) {
		super(preds, piList, rawTerm, moduleContext, model);
	}
	
	@Override
	public String getName() {
		return "multifile";
	}
	
	@Override
	public final boolean isPredicateDefining() {
		return true;
	}
}
