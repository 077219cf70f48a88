/*
 * Debug-view variable that pairs a display name with a Prolog term, tied to a stack frame or, for
 * subterms, to none. Its value object is created on the first getValue and reused afterwards: a
 * list cell becomes a PrologListValue and any other term a PrologValue. Variables are read-only:
 * both setValue overloads throw and both verifyValue overloads return false.
 */
package se.melnenex.sicstus.debug.core.model;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;

public class PrologVariable extends PrologTargetDebugElement implements IVariable {

	protected static final boolean HEURISTIC = true;

    private final String iName;

	/**
	 * Null for variables built from the target alone, such as subterms.
	 */
	private StackFrame fFrame;

	/**
	 * Null until the value is first built.
	 */
	private AbstractPrologValue cachedValue;

    private Term valueTerm;

	/**
	 * Only stored and reported by isHeuristic; SubVariable always passes false.
	 */
	private final boolean heuristic;

	public PrologVariable(StackFrame frame, IName name, Term valueTerm, boolean heuristic) {
	    this(frame, nameString(name), valueTerm, heuristic);
	}

	/**
	 * Takes the debug target from the frame, so the frame must not be null.
	 */
	public PrologVariable(StackFrame frame, String name, Term valueTerm, boolean heuristic) {
	    this(frame.getPrologDebugTarget(), frame, name, valueTerm, heuristic);
	}

	/* Constructor for variables without a stack frame, such as subterms */
	public PrologVariable(PrologDebugTarget debugTarget, String name, Term valueTerm, boolean heuristic) {
	    this(debugTarget, null, name, valueTerm, heuristic);
    }

	protected PrologVariable(PrologDebugTarget debugTarget, StackFrame frame, String name, Term valueTerm, boolean heuristic) {
		super(debugTarget);
		this.fFrame = frame;
		this.iName = name;
		this.valueTerm = valueTerm;
		this.heuristic = heuristic;
	}

	public IValue getValue() throws DebugException {
		AbstractPrologValue value = cachedValue;
		if (value == null) {
			return getValueSlowPath();
		} else {
			return value;
		}
	}

	/**
	 * This is public and builds a new value on each call, replacing any cached one.
	 */
	public AbstractPrologValue getValueSlowPath() {
		AbstractPrologValue value;
		// Only a Name.FULL_STOP cell of arity 2 counts as a list; the empty-list atom and other
		// atoms get a PrologValue.
		if (Term.isCompound(valueTerm, Name.FULL_STOP, 2)) {
			value = new PrologListValue(getPrologDebugTarget(), valueTerm);
		} else {
			value = new PrologValue(getPrologDebugTarget(), valueTerm);
		}
		cachedValue = value;
		return value;
	}

	public String getName() throws DebugException {
		return iName;
	}

	/**
	 * Falls back to toString when the name has no string form.
	 */
	private static String nameString(IName name) {
	    String sName = name.getString();
	    if (sName != null) return sName;
	    return name.toString();
	}

	public String getReferenceTypeName() throws DebugException {
		return "term";
	}

	public boolean hasValueChanged() throws DebugException {
		return false;
	}

	/**
	 * Both overloads throw a DebugException with an ERROR status under the plugin's identifier,
	 * matching supportsValueModification returning false.
	 */
	public void setValue(String expression) throws DebugException {
		throw new DebugException(new Status(IStatus.ERROR, Plugin.getUniqueIdentifier(), 5011,
		        "Cannot set value", null));
	}

	public void setValue(IValue value) throws DebugException {
		throw new DebugException(new Status(IStatus.ERROR, Plugin.getUniqueIdentifier(), 5011,
		        "Cannot set value", null));
	}

	public boolean supportsValueModification() {
		return false;
	}

	public boolean verifyValue(String expression) throws DebugException {
		return false;
	}

	public boolean verifyValue(IValue value) throws DebugException {
		return false;
	}

	protected StackFrame getStackFrame() {
		return fFrame;
	}

	public boolean isHeuristic() {
		return heuristic;
	}

	public String toString() {
	    String n = iName;
	    if (n != null && n != null)
	        return "Var [" + n + "]";
	    else
	        return super.toString();
	}

}
