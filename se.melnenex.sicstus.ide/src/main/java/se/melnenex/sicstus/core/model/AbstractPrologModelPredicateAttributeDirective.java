/*
 * Base for directives that attach one attribute to one predicate. The single reference and
 * indicator are wrapped in one-element lists for the superclass, and the indicator is also kept as
 * the key alongside the attribute term and the PredRefTerm.
 */
package se.melnenex.sicstus.core.model;

import java.util.Collections;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.PredRefTerm;
import se.melnenex.sicstus.scanner.Term;

public abstract class AbstractPrologModelPredicateAttributeDirective extends
        PrologModelPredicateIndicatorDirective {

    private final Term attribute;
    private final Term key;
    private final PredRefTerm iPredRefTerm;

    public AbstractPrologModelPredicateAttributeDirective(
            IQualifiedFunctorReference ref, PredRefTerm predRefTerm,
            Term predIndicator, Term attribute, Term rawTerm,
            IName moduleContext, PrologLoadUnitModel model) {
        super(Collections.<IQualifiedFunctorReference> singletonList(ref),
                Collections.singletonList(predIndicator), rawTerm,
                moduleContext, model);
	// Checked after super, so a null reference has already been put into the list handed to the
	// superclass.
	assert ref != null;
        key = predIndicator;
        this.attribute = attribute;
        assert predRefTerm != null;
        this.iPredRefTerm = predRefTerm;
    }

    public final Term getAttribute() {
        return attribute;
    }

    public Term getKey() {
        return key;
    }

    /**
     * Not final, so subclasses may relax the requirement that the predicate be defined.
     */
    public boolean requireDefined() {
        return true;
    }

    public final IQualifiedFunctorReference getPredRef() {
        // Reads index 0, as the constructor hands the superclass exactly one reference.
        return super.getPredRefs()[0];
    }

    public PredRefTerm getPredRefTerm() {
        return iPredRefTerm;
    }
}
