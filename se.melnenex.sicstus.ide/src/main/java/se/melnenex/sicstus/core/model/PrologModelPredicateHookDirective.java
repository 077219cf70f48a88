/*
 * Models a hook directive for one predicate. Its reference and terms are stored through the shared
 * predicate-attribute superclass, and besides its display name it overrides requireDefined to
 * answer false.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.PredRefTerm;
import se.melnenex.sicstus.scanner.Term;

public class PrologModelPredicateHookDirective extends AbstractPrologModelPredicateIsDirective {

	public PrologModelPredicateHookDirective(IQualifiedFunctorReference ref, PredRefTerm predRefTerm, Term predIndicator, Term attributeTerm, Term rawTerm, final IName moduleContext, final PrologLoadUnitModel model) {
		super(ref, predRefTerm, predIndicator, attributeTerm, rawTerm, moduleContext, model);
	}

	@Override
	public String getName() {
		return "hook directive";
	}
	
	@Override
	public boolean requireDefined() {
		return false;
	}
}
