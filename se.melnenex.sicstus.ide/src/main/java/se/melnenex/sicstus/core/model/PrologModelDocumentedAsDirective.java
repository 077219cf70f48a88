/*
 * Model element for a predicate attribute directive that may name a second predicate as the
 * documenter of the first. The documenter reference and its source term are appended as one extra
 * entry after the inherited indicators and references, so the index-paired arrays from
 * getIndicators and getPredRefs both include it. getCallees records every pair as a reference in
 * this model's unit. The documenter term is the single argument of an attribute that is a compound
 * with name Name.DOCUMENTED_AS and arity one; any other attribute yields no term.
 */
package se.melnenex.sicstus.core.model;

import java.util.EnumSet;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.PredRefTerm;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public final class PrologModelDocumentedAsDirective extends AbstractPrologModelPredicateAttributeDirective {

    /**
     * Reference to the documenting predicate; when null, the inherited indicators and references
     * are returned unchanged.
     */
    private final IQualifiedFunctorReference iDocumenterRef;
    public PrologModelDocumentedAsDirective(IQualifiedFunctorReference pred,
                                            PredRefTerm predRefTerm,
                                            Term pattern,
                                            IQualifiedFunctorReference documenterRef,
                                            Term attribute,
                                            Term term, 
                                            IName moduleContext,
                                            PrologLoadUnitModel model) {
        super(pred, predRefTerm, pattern, attribute, term, moduleContext,model);
        iDocumenterRef = documenterRef;
    }

    public final boolean isPredicateDefining() {
        return false;
    }

    public String getName() {
        return "documented as";
    }

    public IQualifiedFunctorReference getDocumenterRef() {
        return iDocumenterRef;
    }

    public Term[] getIndicators() {
        final Term[] indicatorTerms = super.getIndicators();
        if (iDocumenterRef == null)
            return indicatorTerms;
        final Term documenterRefTerm = getDocumenterRefTerm();
        if (documenterRefTerm == null)
            return indicatorTerms;
        // Copies the inherited indicators and puts the documenter term last, so two inherited
        // indicators give three entries with the documenter at index 2, the same index it takes in
        // getPredRefs.
        final Term[] result = new Term[indicatorTerms.length + 1];
        System.arraycopy(indicatorTerms, 0, result, 0, indicatorTerms.length);
        result[indicatorTerms.length] = documenterRefTerm;
        return result;
    }
    
    public IQualifiedFunctorReference[] getPredRefs() {
        final IQualifiedFunctorReference[] predRefs = super.getPredRefs();
        if (iDocumenterRef == null)
            return predRefs;
    
        final IQualifiedFunctorReference[] result = new IQualifiedFunctorReference[predRefs.length + 1];
        System.arraycopy(predRefs, 0, result, 0, predRefs.length);
        result[predRefs.length] = iDocumenterRef;
        return result;
    }
    
    public void getCallees(IProgressMonitor pm, Recorder recorder,
                           EnumSet<CalleesOption> options) {
        
        // Elements the recorder is not tracking contribute nothing; no check of whether callees
        // are recorded is made here, since every pair is stored through recordReference.
        if (!recorder.isRecordingElement(this))
            return;
        final Term[] indicatorTerms = getIndicators();
        if (indicatorTerms == null)
            return;
        final IQualifiedFunctorReference[] predRefs = getPredRefs();
        assert Utils
                .invariant(predRefs.length == indicatorTerms.length);
        for (int i = 0; i < indicatorTerms.length; i++) {
            final ITerm indicator = indicatorTerms[i];
            final IQualifiedFunctorReference ref = predRefs[i];
            // References from this directive are recorded without a visitor parent.
            final PrePostOrderPrologTextTermVisitor.Parent p = null;
            recorder.recordReference(ref, indicator, p, getModel().getUnit());
        }
    }
    
    public Term getDocumenterRefTerm() {
        return getDocumenterRefTerm(getAttribute());
    }
    
    private static Term getDocumenterRefTerm(Term attribute) {
        if (Term.isCompound(attribute,Name.DOCUMENTED_AS,1)) {
            return attribute.getArg(0);
        } else {
            return null;
        }
        
    }
}
