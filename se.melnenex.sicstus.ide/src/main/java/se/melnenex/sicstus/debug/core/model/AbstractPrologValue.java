/*
 * Base class for debug values that wrap a Prolog term and show it as text in the variables view;
 * subclasses supply the child variables.
 */
package se.melnenex.sicstus.debug.core.model;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jface.preference.IPreferenceStore;

import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.scanner.Term;

public abstract class AbstractPrologValue extends PrologTargetDebugElement implements IValue {

	protected static final IVariable[] NO_VARIABLES = new IVariable[0];

	private final Term iValue;

	public AbstractPrologValue(PrologDebugTarget target, Term value) {
		super(target);
		this.iValue = value;
	}

	public String getReferenceTypeName() throws DebugException {
		return "term";
	}

	/**
	 * A null term is shown as "...". Otherwise the plugin preference is read on each call, so
	 * switching between toString and quoted writeq output takes effect on the next refresh.
	 */
	public String getValueString() throws DebugException {
	    Term term = getValue();
		if (term == null) {
			return "...";
		}
		IPreferenceStore preferenceStore = Plugin.getDefault().getPreferenceStore();
		if (preferenceStore.getBoolean("P_FORCE_USE_TERM_TO_STRING")) {
			return term.toString();
		}
		return term.writeq();
	}

	public boolean isAllocated() throws DebugException {
		return true;
	}

	public Term getValue() {
		return iValue;
	}
}
