/*
 * Models the nondeterminate form of the determinacy directives: references and indicator terms go
 * to the shared superclass, and the only behaviour added here is isDeterminate returning false.
 */
package se.melnenex.sicstus.core.model;

import java.util.List;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;

public final class PrologModelNonDetDirective extends AbstractPrologModelDetDirective {

	public PrologModelNonDetDirective(final List<IQualifiedFunctorReference> preds, final List<Term> piList, Term rawTerm, final IName moduleContext, final PrologLoadUnitModel model) {
		super(preds, piList, rawTerm, moduleContext, model);
	}

	@Override
	public final boolean isDeterminate() {
		return false;
	}
}
