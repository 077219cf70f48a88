/*
 * Model element for a conditional-compilation directive that keeps its test term and which branch
 * keyword it is. Callee collection goes through the generic element walk, with this directive as
 * the element.
 */
package se.melnenex.sicstus.core.model;

import java.util.EnumSet;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Term;

public class PrologModelConditionalDirective
	extends PrologModelDirective
{
    /**
     * Identifies the conditional branch directive. Only the IF and ELIF kinds are expected to
     * carry a meaningful test term, but the code does not enforce this.
     */
    public enum ConditionalDirectiveType {
		IF, ELSE, ENDIF, ELIF;
	}

	private final Term test;
	private final ConditionalDirectiveType iType;
	
	public PrologModelConditionalDirective(final Term aTest,
										   final Term aRawTerm, 
										   final IName aModuleContext,
										   final ConditionalDirectiveType aType,
										   final PrologLoadUnitModel aModel)
	{
		super(aRawTerm, aModuleContext, aModel);
		test = aTest;
		iType = aType;
	}

	public Term getTest() {
 		return test;
	}

	public ConditionalDirectiveType getType() {return iType;}

    @Override
    public String getName() {
    	return "conditional";
    }

	@Override
	public void getCallees(final IProgressMonitor aProgressMonitor, final Recorder aRecorder,
			final EnumSet<CalleesOption> aCalleesOptions) {
		// Delegates to the shared generic callee collection, passing this directive, the recorder,
		// the monitor and the options.
		getGenericElementCallees(this, aRecorder, aProgressMonitor, aCalleesOptions);
	}	
}
