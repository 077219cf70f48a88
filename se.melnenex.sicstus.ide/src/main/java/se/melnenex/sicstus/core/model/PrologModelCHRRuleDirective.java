/*
 * Model element for a CHR rule directive that stores only the raw term, module context and model.
 * It is not predicate-defining and records no callees.
 */
package se.melnenex.sicstus.core.model;

import java.util.EnumSet;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Term;

public class PrologModelCHRRuleDirective
	extends PrologModelDirective
{

	public PrologModelCHRRuleDirective(final Term name,
									   final Term actualRule,
									   final Term pragma,
									   final Term aRawTerm, 
									   final IName aModuleContext, 
									   final PrologLoadUnitModel aModel) {
		super(aRawTerm, aModuleContext, aModel);
	}

	@Override
	public String getName() {
		return "CHR rule directive";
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
