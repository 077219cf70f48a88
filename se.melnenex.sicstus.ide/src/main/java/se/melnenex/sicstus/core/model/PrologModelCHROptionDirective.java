/*
 * Model element for a CHR option directive that keeps only the raw term, module context and model.
 * It is not predicate-defining and records no callees.
 */
package se.melnenex.sicstus.core.model;

import java.util.EnumSet;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Term;

public class PrologModelCHROptionDirective
	extends PrologModelDirective
{

	public PrologModelCHROptionDirective(final ITerm aOption,
										final ITerm aValue,
										final Term aRawTerm, 
										final IName aModuleContext, 
										final PrologLoadUnitModel aModel) {
		// The option and value terms are accepted but not stored, so they cannot be retrieved from
		// this object.
		super(aRawTerm, aModuleContext, aModel);
	}

	@Override
	public String getName() {
		return "CHR option directive";
	}

	@Override
	public final boolean isPredicateDefining() {
		return false;
	}

	@Override public void
	getCallees(
		final IProgressMonitor aProgressMonitor,
		final Recorder aRecorder,
		final EnumSet<CalleesOption> aOptions)
	{
	
	}

}
