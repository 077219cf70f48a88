/*
 * Models a mode directive whose indicators and terms are kept by the shared mode-directive
 * superclass. Unlike the meta-predicate variant, it reports that it does not define the predicates
 * it names.
 */
package se.melnenex.sicstus.core.model;

import java.util.List;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Term;

/**
 * Represents a mode directive.
 */
public final class PrologModelModeDirective extends AbstractPrologModelModeDirective {

	public PrologModelModeDirective(final List<MetaPredicateIndicator> preds, final List<Term> piList, Term rawTerm,
			final IName moduleContext, final PrologLoadUnitModel model) {
		super(preds, piList, rawTerm, moduleContext, model);
	}

	@Override
	public String getName() {
		return "mode";
	}

	@Override
	public final boolean isPredicateDefining() {
		return false;
	}
}
