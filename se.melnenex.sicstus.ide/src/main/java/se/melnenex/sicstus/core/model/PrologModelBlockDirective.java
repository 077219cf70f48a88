/*
 * Model element for a block directive, with its indicator lists, raw term, module context and
 * model handled by the mode-directive superclass. It always reports itself as predicate-defining.
 */
package se.melnenex.sicstus.core.model;

import java.util.List;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Term;

public final class PrologModelBlockDirective
	extends AbstractPrologModelModeDirective {

	public PrologModelBlockDirective(List<MetaPredicateIndicator> predRefs, List<Term> piList, Term aRawTerm, IName moduleContext, PrologLoadUnitModel model) {
		super(predRefs, piList, aRawTerm, moduleContext, model);
	}

	@Override
	public String getName() {
		return "block";
	}

	@Override
	public final boolean isPredicateDefining() {
		return true;
	}

	/**
	 * Returns the same array as getModeIndicators; block indicators are simply the mode
	 * indicators.
	 */
	public MetaPredicateIndicator[] getBlockIndicators() {
		return getModeIndicators();
	}
}
