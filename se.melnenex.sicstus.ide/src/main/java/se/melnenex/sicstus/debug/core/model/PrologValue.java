/*
 * Shows a compound term's arguments as indexed children named "[0]", "[1]" and so on;
 * PrologVariable uses it for every term that is not a list cell. The children are SubVariables,
 * built once through IndexedValue's cache.
 */
package se.melnenex.sicstus.debug.core.model;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;

import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class PrologValue extends IndexedValue {

    public PrologValue(PrologDebugTarget target, Term value) {
        super(target, value);
    }

    public IVariable getVariable(int offset) throws DebugException {
        return getVariables()[offset];
    }

    @Override
    protected IVariable[] getVariablesSlowPath() throws DebugException {
        Term term = getValue();
        // f(x,y) gives [0]=x and [1]=y. A non-compound term falls to the else branch, which wraps
        // the term itself as a single "[0]" child.
        if (Term.isCompound(term)) {
            int arity = term.getArity();
            IVariable[] variables = new IVariable[arity];
            for (int i = 0; i < arity; i++) {
                Term arg = term.getArg(i);
                variables[i] = new SubVariable(getPrologDebugTarget(), getVariableName(i), arg);
            }
            return variables;
        } else {
            assert Utils.unexpected();
            return new IVariable[] { new SubVariable(getPrologDebugTarget(), getVariableName(0), term) };
        }
    }

    public boolean hasVariables() throws DebugException {
        // Terms without arguments, such as atoms, are shown without children.
        if (Term.isCompound(getValue()) && getValue().getArity() >= 1)
            return true;
        else
            return false;
    }

    private String getVariableName(int offset) throws DebugException {
        return "[" + (getInitialOffset()+offset) + "]";
    }

}
