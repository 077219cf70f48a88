/*
 * Model element for a det directive that keeps predicate references and indicator terms in the
 * det-directive superclass. It differs from related directives only by reporting itself as
 * determinate.
 */
package se.melnenex.sicstus.core.model;

import java.util.List;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;

public final class PrologModelDetDirective
	extends AbstractPrologModelDetDirective {

	public PrologModelDetDirective(final List<IQualifiedFunctorReference> predRefs,
								   final List<Term> piList, 
								   final Term aRawTerm, 
								   final IName moduleContext, 
								   final PrologLoadUnitModel model) {
		super(predRefs, piList, aRawTerm, moduleContext, model);
	}

	/**
	 * Always true, the only behaviour this class adds to the superclass.
	 */
	@Override
	public final boolean isDeterminate() {
		return true;
	}

}
