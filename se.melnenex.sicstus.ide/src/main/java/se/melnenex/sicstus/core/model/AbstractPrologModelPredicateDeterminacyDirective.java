/*
 * Base for attribute directives that state a predicate's determinacy. isPredicateDefining is final
 * and returns false, so no subclass can make such a directive define a predicate.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.PredRefTerm;
import se.melnenex.sicstus.scanner.Term;

public abstract class AbstractPrologModelPredicateDeterminacyDirective extends AbstractPrologModelPredicateAttributeDirective {

    public AbstractPrologModelPredicateDeterminacyDirective(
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
	// Left overridable, so a subclass may report a more specific name.
	return "determinacy attribute";
    }
}
