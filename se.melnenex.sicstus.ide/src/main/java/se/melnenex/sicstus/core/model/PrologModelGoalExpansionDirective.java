/*
 * Model element for a goal expansion directive that names one predicate through one indicator
 * term; its getName returns null and it never counts as defining that predicate. getCallees runs
 * only when the recorder tracks both this element and callees, and records the single indicator
 * through recordCallee in this model's unit, so the predicate is entered as called rather than as
 * referenced.
 */
package se.melnenex.sicstus.core.model;

import java.util.Collections;
import java.util.EnumSet;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class PrologModelGoalExpansionDirective extends
        PrologModelPredicateIndicatorDirective {

    public PrologModelGoalExpansionDirective(IQualifiedFunctorReference pred,
                                             Term predicateIndicatorTerm, 
                                             Term term, IName moduleContext,
                                             PrologLoadUnitModel model) {
        super(Collections.singletonList(pred), 
              Collections.singletonList(predicateIndicatorTerm),
            term, moduleContext,model);
    }

    public String getName() {
	    return null;
    }

    public final boolean isPredicateDefining() {
        return false;
    }

    public void getCallees(IProgressMonitor pm, Recorder recorder,
                           EnumSet<CalleesOption> options) {
        if (!(recorder.isRecordingElement(this) && recorder.isRecordingCallees()))
            return;
        final Term[] indicatorTerms = getIndicators();
        if (indicatorTerms == null) 
            return;
        
        final IQualifiedFunctorReference[] predRefs = getPredRefs();
        // Exactly one indicator is expected, matching the single-element lists given to the parent
        // constructor, and the reference array must have the same length.
        assert Utils.expect(indicatorTerms.length == 1);
        assert Utils
                .invariant(predRefs.length == indicatorTerms.length);
        for (int i = 0; i < indicatorTerms.length; i++) {
            final Term indicator = indicatorTerms[i];
            final IQualifiedFunctorReference ref = predRefs[i];
            final PrePostOrderPrologTextTermVisitor.Parent p = null;
            recorder.recordCallee(ref, indicator, p, getModel().getUnit());
        }
    }    
}
