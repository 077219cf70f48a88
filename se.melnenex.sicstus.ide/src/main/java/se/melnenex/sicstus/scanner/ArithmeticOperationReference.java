/*
 * Names an arithmetic operation by name and arity, built from an IName or a String, and takes its
 * documentation from PrologCore.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.core.PrologCore;

public final class ArithmeticOperationReference extends OtherReference implements IArithmeticOperationReference {
    public ArithmeticOperationReference(IName name, int arity) {
        super(name, arity);
    }

    public ArithmeticOperationReference(String name, int arity) {
	super(name, arity);
    }

    @Override
    public String getDocumentation() {
        // Passes this reference itself to the documentation lookup.
        return PrologCore.getDocumentation(this);
    }
}
