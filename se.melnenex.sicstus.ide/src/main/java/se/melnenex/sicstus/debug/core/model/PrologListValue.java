/*
 * Shows a Prolog list as indexed children by walking its chain of Name.FULL_STOP cells of arity 2,
 * with one child per element named by its position. A tail that is not the empty-list atom gets an
 * extra child named "|".
 */
package se.melnenex.sicstus.debug.core.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;

import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;

public class PrologListValue extends IndexedValue {

	public PrologListValue(PrologDebugTarget target, Term value) {
		super(target, value);
	}

	@Override
	public IVariable getVariable(int offset) throws DebugException {
	    return getVariables()[offset];
	}

	@Override
	protected IVariable[] getVariablesSlowPath() throws DebugException {
		List<IVariable> variables = new ArrayList<IVariable>();
		Term tmp = getValue();
		int i = 0;
		// Example: [a,b|T] yields [0]=a and [1]=b, then the loop stops at T, which becomes the "|"
		// child. [a,b] yields only two children because its tail is the empty list.
		while (Term.isCompound(tmp, Name.FULL_STOP, 2)) {
			variables.add(new SubVariable(getPrologDebugTarget(), getVariableName(i), tmp.getArg(0)));
			tmp = tmp.getArg(1);
			i++;
		}
		if (!Term.isAtom(tmp, Name.EMPTY_LIST)) {
			variables.add(new SubVariable(getPrologDebugTarget(), "|", tmp));
		}
		return variables.toArray(NO_VARIABLES);
	}

	private String getVariableName(int offset) throws DebugException {
		return "[" + (getInitialOffset()+offset) + "]";
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.debug.core.model.IValue#hasVariables()
	 */
	public boolean hasVariables() throws DebugException {
		// A one-element proper list has size 1, so it is still shown with children.
		return getSize() >= 1;
	}

}
