/*
 * Variable for a subterm inside a value, with no stack frame and never marked heuristic.
 */
package se.melnenex.sicstus.debug.core.model;

import se.melnenex.sicstus.scanner.Term;

public class SubVariable extends PrologVariable {

	protected SubVariable(PrologDebugTarget debugTarget, String name, Term valueTerm) {
		super(debugTarget, name, valueTerm, false);
	}
}
