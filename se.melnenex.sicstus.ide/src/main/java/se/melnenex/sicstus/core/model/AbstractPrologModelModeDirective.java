/*
 * Base for mode-style directives: it keeps the given meta predicate indicators as an array and
 * gives the superclass their predicate references in the same order, so reference i belongs to
 * indicator i.
 */
package se.melnenex.sicstus.core.model;

import java.util.ArrayList;
import java.util.List;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;

public abstract class AbstractPrologModelModeDirective extends PrologModelPredicateIndicatorDirective {

	private final MetaPredicateIndicator[] modeIndicators;

	public AbstractPrologModelModeDirective(List<MetaPredicateIndicator> preds, List<Term> piList,
			Term rawTerm, IName moduleContext, PrologLoadUnitModel model) {
		// getPredRefs is static because it is called within the super(...) arguments, before the
		// instance exists.
		super(getPredRefs(preds), piList, rawTerm, moduleContext, model);
		modeIndicators = preds.toArray(new MetaPredicateIndicator[preds.size()]);
	}

	private static List<IQualifiedFunctorReference> getPredRefs(List<MetaPredicateIndicator> preds) {
		// Presized to the indicator count, so the reference list matches the indicator list one to
		// one.
		List<IQualifiedFunctorReference> predRefs = new ArrayList<IQualifiedFunctorReference>(preds.size());
		for(MetaPredicateIndicator p : preds) {
			predRefs.add(p.getPredRef());
		}
		return predRefs;
	}
	
	public MetaPredicateIndicator[] getModeIndicators() {
		return modeIndicators;
	}
}
