/*
 * Models a meta-predicate directive whose indicators and indicator terms are kept by the
 * mode-directive superclass, and marks it as predicate-defining. getRealMetaIndicators narrows
 * those indicators to the ones that fit a called predicate and declare at least one meta argument.
 * It compares the name and the arity of each indicator's reference with the called predicate and
 * collects the survivors into a list. The list is then returned as an array.
 */
package se.melnenex.sicstus.core.model;

import java.util.ArrayList;
import java.util.List;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;

public final class PrologModelMetaPredicateDirective extends AbstractPrologModelModeDirective {

	/**
	 * Passed to toArray so the result is typed MetaPredicateIndicator[]; when nothing matches,
	 * ArrayList returns this shared zero-length array itself.
	 */
	private static final MetaPredicateIndicator[] EMPTY_INDICATORS_ARRAY = {};
	
	public PrologModelMetaPredicateDirective(final List<MetaPredicateIndicator> preds, final List<Term> piList, final Term rawTerm, final IName moduleContext, final PrologLoadUnitModel model) {
		super(preds, piList, rawTerm, moduleContext, model);
	}

	@Override
	public String getName() {
		return "meta predicate";
	}
	
	@Override
	public final boolean isPredicateDefining() {
		return true;
	}
	
	public MetaPredicateIndicator[] getMetaIndicators() {
		return getModeIndicators();
	}
	
	/**
	 * Returns the indicators matching the called predicate's name and arity
	 * that have at least one meta argument.
	 * 
	 * @param calledPred
	 *            the called predicate
	 * @return the matching meta indicators
	 */
	public MetaPredicateIndicator[] getRealMetaIndicators(final PrologModelPredicate calledPred) {
		final PrologModelMetaPredicateDirective metaPredicateDirective = this;
	    final ArrayList<MetaPredicateIndicator> metaIndicatorsList = new ArrayList<>();
	    for (final MetaPredicateIndicator indicator : metaPredicateDirective.getMetaIndicators()) {
	        final IQualifiedFunctorReference indicatorRef = indicator.getPredRef();

	        // Name and arity must both match, so an indicator for foo/2 is skipped when the called
	        // predicate is foo/3.
	        if (calledPred.getPredRef().getName().equals(indicatorRef.getName()) &&
	                calledPred.getArity() == indicatorRef.getArity()) {
	            for (final MetaInfo argIndicator : indicator.getArgIndicators()) {
	                // The break adds a matching indicator once, however many of its arguments are
	                // meta.
	                if (argIndicator.isMeta()) {
	                    metaIndicatorsList.add(indicator);
	                    break;
	                }
	            }
	        }
	    }

	    return metaIndicatorsList.toArray(EMPTY_INDICATORS_ARRAY);
	}
}
