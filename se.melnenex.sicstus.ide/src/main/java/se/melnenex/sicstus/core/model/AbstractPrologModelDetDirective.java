/*
 * Base for directives that list predicates and mark them determinate or nondeterminate; subclasses
 * only answer isDeterminate.
 */
package se.melnenex.sicstus.core.model;

import java.util.List;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;

public abstract class AbstractPrologModelDetDirective extends PrologModelPredicateIndicatorDirective {

    public AbstractPrologModelDetDirective(List<IQualifiedFunctorReference> preds, List<Term> piList,
            Term rawTerm, IName moduleContext, PrologLoadUnitModel model) {
        super(preds, piList, rawTerm, moduleContext, model);
    }

    @Override
    public final String getName() {
	// The name is derived from isDeterminate on each call, so a single subclass can report either
	// det or nondet.
	return isDeterminate() ? "det" : "nondet";
    }

    @Override
    public final boolean isPredicateDefining() {
        return false;
    }

    public abstract boolean isDeterminate();

}
