/*
 * Base for attribute directives written with is/2. They get a fixed display name and never define
 * a predicate, and subclasses cannot change the latter.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.PredRefTerm;
import se.melnenex.sicstus.scanner.Term;

public abstract class AbstractPrologModelPredicateIsDirective extends AbstractPrologModelPredicateAttributeDirective {

    public AbstractPrologModelPredicateIsDirective(
            IQualifiedFunctorReference ref, PredRefTerm predRefTerm,
            Term predIndicator, Term attributeTerm, Term rawTerm,
            IName moduleContext, PrologLoadUnitModel model) {
        super(ref, predRefTerm, predIndicator, attributeTerm, rawTerm, moduleContext, model);
    }

    @Override
    public final boolean isPredicateDefining() {
	return false;
    }

    @Override
    public String getName() {
	// Not final, so subclasses may replace this display name.
	return "is/2 directive";
    }
}
