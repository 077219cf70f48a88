/*
 * Model element for a CHR type directive that stores only the raw term, module context and model.
 * It is not predicate-defining and records no callees.
 */
package se.melnenex.sicstus.core.model;

import java.util.EnumSet;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Term;

public class PrologModelCHRTypeDirective
	extends PrologModelDirective
{

	public PrologModelCHRTypeDirective(final ITerm aTypeDecl,
									   final Term aRawTerm, 
									   final IName aModuleContext, 
									   final PrologLoadUnitModel aModel)
	{
		// The type declaration term is accepted but dropped; only the three superclass arguments
		// are kept.
		super(aRawTerm, aModuleContext, aModel);
	}

	@Override
	public String getName() {
		return "CHR type directive";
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
