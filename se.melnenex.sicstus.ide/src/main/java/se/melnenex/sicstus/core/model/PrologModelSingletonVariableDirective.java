/*
 * Models a flag-setting directive carrying one boolean, fixed at construction and read through
 * isOn. The superclass holds the raw term, module context and model.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Term;

public class PrologModelSingletonVariableDirective extends AbstractSetPrologFlagDirective {

	private final boolean on;
	
	public  PrologModelSingletonVariableDirective(final boolean on, final Term rawTerm, final IName moduleContext, final PrologLoadUnitModel model) {
		super(rawTerm, moduleContext, model);
		this.on = on;
	}
	
	public boolean isOn() {
		return on;
	}
}
