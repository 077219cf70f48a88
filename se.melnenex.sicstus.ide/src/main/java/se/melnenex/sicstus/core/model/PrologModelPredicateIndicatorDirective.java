/*
 * Base for directives that name a list of predicates. The constructor turns the reference list
 * into an array and, when both lists are given, keeps a parallel array of indicator terms.
 * getPredRefIndicators walks the references and gathers the indicator term at every position whose
 * reference equals the one asked for, so a predicate listed twice yields two terms. Subclasses
 * decide whether the directive defines its predicates, and callee collection goes through the
 * shared generic routine.
 */
package se.melnenex.sicstus.core.model;

import java.util.EnumSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.PredicateReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public abstract class PrologModelPredicateIndicatorDirective extends PrologModelDirective implements IPrologModelPredicateIndicatorDirective {

    private static final PredicateReference[] NO_PREDREFS = {};
    private final Term[] indicatorTerms;
    private final PredicateReference[] predRefs;

    /**
     * Constructs a {@link PrologModelPredicateIndicatorDirective}.
     * 
     * @param predRefs
     *            predicate references, may be <code>null</code>
     * @param piList
     *            predicate indicator terms, one per predicate reference; ignored if predRefs is <code>null</code>
     * @param rawTerm
     *            corresponding raw term
     * @param moduleContext
     *            module context
     * @param model
     *            containing model
     */
    public PrologModelPredicateIndicatorDirective(List<IQualifiedFunctorReference> predRefs, List<Term> piList, Term rawTerm, final IName moduleContext, final PrologLoadUnitModel model) {
        super(rawTerm, moduleContext, model);

        // A null reference list becomes the shared empty array, so getPredRefs never returns null.
        this.predRefs = predRefs != null ? predRefs.toArray(new PredicateReference[predRefs.size()]) : NO_PREDREFS;
        // Indicator terms are kept only when references were given too, so index i of both arrays
        // refers to the same predicate.
        this.indicatorTerms = (piList != null && predRefs != null) ? piList.toArray(new Term[piList.size()]) : null;

        assert (indicatorTerms == null || this.predRefs.length == this.indicatorTerms.length);
        assert Utils.expect(Utils.containsNull(this.predRefs) == false);
    }

    @Override
    public Term[] getIndicators() {
        // Returns a copy, so changes a caller makes to the array do not reach the stored terms;
        // returns null when no terms were kept.
        return (indicatorTerms != null) ? indicatorTerms.clone() : null;
    }

    @Override
    public IQualifiedFunctorReference[] getPredRefs() {
        return predRefs;
    }

    @Override
    public abstract boolean isPredicateDefining();

    @Override
    public Term[] getPredRefIndicators(final IQualifiedFunctorReference predRef) {
        IQualifiedFunctorReference[] directiveRefs = getPredRefs();

        Term lastIndiciator = null;
        Term[] pis = null;

        for (int i = 0; i < directiveRefs.length; ++i) {
            IQualifiedFunctorReference directiveRef = directiveRefs[i];
            IQualifiedFunctorReference resolvedRef = directiveRef;
            // Matches use equals; for references [a/1, b/2, a/1] queried with a/1, the terms at
            // indices 0 and 2 are collected in that order.
            if (resolvedRef.equals(predRef)) {
                Term pi = indicatorTerms[i];

                if (lastIndiciator == null) {
                    lastIndiciator = pi;
                } else if (pis == null) {
                    pis = new Term[] { lastIndiciator, pi };
                } else {
                    pis = Utils.append(pis, pi);
                    lastIndiciator = pi;
                }
            }
        }

        if (lastIndiciator == null) {
            assert Utils.unexpected();
            return null; // bad usage
        } else {
            // A single match is wrapped in a one-element array, while two or more return the array
            // built up in the loop.
            return (pis != null) ? pis : new Term[] { lastIndiciator };
        }
    }

    @Override
    public void getCallees(final IProgressMonitor pm, final Recorder recorder, final EnumSet<CalleesOption> options) {
        getGenericElementCallees(this, recorder, pm, options);
    }
}
