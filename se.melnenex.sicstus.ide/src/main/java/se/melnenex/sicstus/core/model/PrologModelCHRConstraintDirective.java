/*
 * Model element for a CHR constraint directive, kept with its predicate references and indicator
 * terms in the predicate-indicator superclass. It counts as predicate-defining.
 */
package se.melnenex.sicstus.core.model;

import java.util.EnumSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;

public class PrologModelCHRConstraintDirective
extends
	PrologModelPredicateIndicatorDirective
{

	public PrologModelCHRConstraintDirective(final List<IQualifiedFunctorReference> preds,
									 final List<Term> piList, 
									 final Term rawTerm, final IName moduleContext, final PrologLoadUnitModel model)
	{
		super(preds, piList, rawTerm, moduleContext, model);
	}


	@Override
	public String getName() {
		return "CHR constraint directive";
	}


	@Override
	public final boolean isPredicateDefining() {
		return true;
	}

	/**
	 * Overrides callee collection with an empty body, so this directive never records callees or
	 * references, whatever the recorder or options.
	 */
	@Override public void
	getCallees(
		final IProgressMonitor pm,
		final Recorder recorder,
		final EnumSet<CalleesOption> options)
	{

	}
}
