/*
 * Models a pseudo meta-predicate directive whose indicators are kept by the mode-directive
 * superclass and are exposed again through getMetaIndicators. Unlike the meta-predicate directive,
 * it reports that it does not define its predicates.
 */
package se.melnenex.sicstus.core.model;

import java.util.List;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Term;

public final class PrologModelPseudoMetaPredicateDirective extends AbstractPrologModelModeDirective {

	public PrologModelPseudoMetaPredicateDirective(final List<MetaPredicateIndicator> preds, final List<Term> piList, final Term rawTerm, final IName moduleContext, final PrologLoadUnitModel model) {
		super(preds, piList, rawTerm, moduleContext, model);
	}

	@Override
	public String getName() {
		return "pseudo meta predicate";
	}
	
	@Override
	public final boolean isPredicateDefining() {
		return false;
	}

	public MetaPredicateIndicator[] getMetaIndicators() {
		return getModeIndicators();
	}
}
