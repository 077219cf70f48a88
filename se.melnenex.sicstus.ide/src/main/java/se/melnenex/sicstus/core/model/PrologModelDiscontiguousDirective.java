/*
 * Model element for a discontiguous directive: it keeps the predicate references and indicator
 * terms passed to its parent and always counts as defining those predicates.
 */
package se.melnenex.sicstus.core.model;

import java.util.List;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;

public class PrologModelDiscontiguousDirective extends
        PrologModelPredicateIndicatorDirective {

    public PrologModelDiscontiguousDirective(
            List<IQualifiedFunctorReference> preds, List<Term> piList,
            Term term, IName moduleContext, PrologLoadUnitModel model) {
        super(preds, piList, term, moduleContext, model);
    }

    public String getName() {
        return "discontiguous";
    }

    public final boolean isPredicateDefining() {
        return true;
    }
}
