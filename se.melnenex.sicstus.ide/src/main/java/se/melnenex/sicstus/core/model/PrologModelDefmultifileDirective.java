/*
 * Model element for a defmultifile directive, holding predicate references alongside their
 * indicator terms in the predicate-indicator superclass. It is predicate-defining. When collecting
 * callees it records each indicator as a reference to its predicate, not as a call.
 */
package se.melnenex.sicstus.core.model;

import java.util.EnumSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class PrologModelDefmultifileDirective
	extends PrologModelPredicateIndicatorDirective
{


	public PrologModelDefmultifileDirective(final List<IQualifiedFunctorReference> predRefs,
											final List<Term> predicateIndicators,
									   final Term aRawTerm, final IName moduleContext, final PrologLoadUnitModel model)
	{
		super(predRefs, predicateIndicators, aRawTerm, moduleContext, model);
	}

    @Override
    public String getName() {
		return null;
	}

    @Override
	public final boolean isPredicateDefining() {
		return true;
	}

    @Override
	public void getCallees(final IProgressMonitor pm, final Recorder recorder, final EnumSet<CalleesOption> options)
	{

		// Only when the recorder wants both this element and callees; otherwise nothing is
		// recorded.
		if (recorder.isRecordingElement(this) && recorder.isRecordingCallees()) {
			final Term[] indicators = getIndicators();
			if (indicators != null) {
				final IQualifiedFunctorReference[] predRefs = getPredRefs();
				// Exactly one indicator is expected, and the reference and indicator arrays must
				// be parallel, with entry i of each describing the same predicate.
				assert Utils.expect(indicators.length == 1);
				assert Utils.invariant(predRefs.length == indicators.length);
				for (int i = 0; i < indicators.length; i++) {
					final ITerm indicator = indicators[i];
					final IQualifiedFunctorReference predRef = predRefs[i];
					// Each indicator is recorded against its matching reference with no parent
					// term and with the model's unit as its location.
					final PrePostOrderPrologTextTermVisitor.Parent parent = null;
					recorder.recordReference(predRef, indicator, parent, getModel().getUnit());				}
			}
		}
	}
}
