package se.melnenex.sicstus.core.model;

import java.util.EnumSet;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Operator;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * Keeps both the operators this directive adds and a snapshot of those in force before it, so the
 * text before it can be read with the earlier operator table.
 */
public class PrologModelOperatorDirective extends PrologModelDirective {

	private final Operators iOperatorsBefore;
	private final Operator[] iOperators;

	/**
	 * Represents an operator directive.
	 * 
	 * @param rawTerm
	 *            the term representing the directive
	 * @param moduleContext
	 *            the module this directive is loaded in
	 * @param operators
	 *            the array with the operator definitions added by the directive
	 * @param operatorsBefore
	 *            all operators defined before this directive
	 * @param model
	 *            the model this directive is loaded in
	 */
	public PrologModelOperatorDirective(final Term rawTerm, IName moduleContext, Operator[] operators, final Operators operatorsBefore, final PrologLoadUnitModel model) {
		super(rawTerm, moduleContext, model);

		iOperatorsBefore = operatorsBefore;

		// A null array is rejected only when assertions are on; otherwise getOperators may return
		// null.
		assert Utils.invariant(operators != null);
		iOperators = operators;
	}

	@Override
	public String getName() {
		return "operator directive";
	}

	@Override
	public void getCallees(final IProgressMonitor pm, final Recorder recorder, final EnumSet<CalleesOption> options) {
		getGenericElementCallees(this, recorder, pm, options);
	}

	/**
	 * Returns the {@link Operators} object containing all defined operators before this operator
	 * directive.
	 * 
	 * @return the {@link Operators} object containing all defined operators before this operator
	 *         directive.
	 */ 
	public Operators getOperatorsBefore() {
		// Returns a fresh copy on each call, taken while holding the shared table's lock so it is
		// not read mid-update.
		synchronized (iOperatorsBefore) {
			return new Operators(iOperatorsBefore, false);
		}
	}

	public Operator[] getOperators() {
		// The stored array is returned as is; changes made by callers show through.
		return iOperators;
	}
}
