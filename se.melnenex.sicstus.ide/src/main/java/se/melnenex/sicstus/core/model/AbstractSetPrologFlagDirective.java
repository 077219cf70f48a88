/*
 * Base for set_prolog_flag directives: it fixes their display name and finds callees through the
 * generic element search.
 */
package se.melnenex.sicstus.core.model;

import java.util.EnumSet;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Term;

public abstract class AbstractSetPrologFlagDirective extends PrologModelDirective {

	public AbstractSetPrologFlagDirective(Term rawTerm, IName moduleContext, PrologLoadUnitModel model) {
        super(rawTerm,moduleContext, model);
	}

	@Override
	public String getName() {
		return "set_prolog_flag";
	}

	@Override
	public void getCallees(IProgressMonitor pm, Recorder recorder,
		    EnumSet<PrologModelTextElement.CalleesOption> options) {
	    // Uses the same generic callee search as load directives and applies the given options.
	    getGenericElementCallees(this, recorder, pm, options);
	}
}
