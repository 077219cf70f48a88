/*
 * Model element for a directive that binds a predicate to an external symbol made of a name and a
 * language. The constructor asserts the name is non-null and wraps both in an
 * ExternalSymbolReference, which the name and language getters read back. getCallees first records
 * what the attribute directive base records, then adds the external symbol as an extra entry
 * located at the attribute's first argument.
 */
package se.melnenex.sicstus.core.model;

import java.util.EnumSet;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.ExternalSymbolReference;
import se.melnenex.sicstus.scanner.IExternalSymbolReference;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.PredRefTerm;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public final class PrologModelExternalDirective extends AbstractPrologModelPredicateAttributeDirective {

    private final IExternalSymbolReference iExternalSymbol;

    public PrologModelExternalDirective(IQualifiedFunctorReference pred,
                                        PredRefTerm predRefTerm,
                                        Term predIndicator,
                                        IName externalName,
                                        IName externalLanguage,
                                        Term attribute,
                                        Term term, 
                                        IName moduleContext,
                                        PrologLoadUnitModel model) {
        super(pred, predRefTerm, predIndicator, attribute, term, moduleContext, model);
        assert Utils.invariant(externalName != null);
        iExternalSymbol = new ExternalSymbolReference(externalName,externalLanguage);
    }

    public final boolean isPredicateDefining() {
        return false;
    }

    public String getName() {
        return "external";
    }

    public IExternalSymbolReference getExternalSymbol() {
        return iExternalSymbol;
    }
    public IName getExternalName() {
        return getExternalSymbol().getName();
    }
    public IName getExternalLanguage() {
        return getExternalSymbol().getLanguage();
    }
    
    public void getCallees(IProgressMonitor pm, Recorder recorder,
                           EnumSet<CalleesOption> options) {
        super.getCallees(pm, recorder, options);
        // The base call runs regardless; only the extra external symbol entry depends on the
        // recorder tracking this element.
        if (!recorder.isRecordingElement(this))
            return;
        final Term attribute = getAttribute();
        // Only a compound attribute has an argument to locate the symbol; a new reference with the
        // stored name and language is then recorded through recordOther, with no visitor parent,
        // in this model's unit.
        if (Term.isCompound(attribute)) {
            final ITerm externalNameTerm = attribute.getArg(0);
            if (externalNameTerm != null) {
                final IPrologElement element = new ExternalSymbolReference(getExternalName(),getExternalLanguage());
                recorder.recordOther(element, externalNameTerm, null, getModel().getUnit());
            }
                
        }
    }
}
