/*
 * Models a flag-setting directive that holds one boolean, fixed at construction and read through
 * isOn. The superclass keeps the raw term, the module context and the owning model.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Term;

public class PrologModelLegacyCharClassificationDirective extends AbstractSetPrologFlagDirective {

	private final boolean on;
	
	public  PrologModelLegacyCharClassificationDirective(final boolean on, final Term rawTerm, final IName moduleContext, final PrologLoadUnitModel model) {
		super(rawTerm, moduleContext, model);
		this.on = on;
	}
	
	public boolean isOn() {
		return on;
	}
}
