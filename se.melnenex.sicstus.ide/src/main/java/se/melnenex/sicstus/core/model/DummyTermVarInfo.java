/*
 * A variable-info object that answers every per-term query with false. Only getVariables returns
 * real data: the distinct variables of the outer term it was given.
 */
package se.melnenex.sicstus.core.model;

import java.util.HashSet;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.scanner.Term;

final class DummyTermVarInfo extends AbstractContextTermVarInfo {

	private final Term iOuterTerm;

	DummyTermVarInfo(Term outerTerm) {
		iOuterTerm = outerTerm;
	}

	@Override
	public boolean isSingleton(ITerm term) {
		// No variable is ever reported as a singleton or as a first occurrence.
		return false;
	}

	@Override
	public boolean isSingleton(IVariableTerm variable) {
		return false;
	}

	@Override
	public boolean isFirstOccurrence(ITerm term) {
		return false;
	}

	@Override
	public boolean isFirstOccurrence(IVariableTerm variable) {
		return false;
	}

	@Override
	public IVariableTerm[] getVariables() {
		// the distinct variables of the outer term
		final HashSet<IVariableTerm> vars = new HashSet<IVariableTerm>();
		// The set removes repeated occurrences, so the array order follows the HashSet rather than
		// the order of the variables in the term.
		for (IVariableTerm v : iOuterTerm.variables()) {
			vars.add(v);
		}
		return vars.toArray(new IVariableTerm[vars.size()]);
	}

	@Override
	public boolean isDefinitelyVariableAtRuntime(ITerm term) {
		// Neither runtime check claims anything, so no variable or nonvariable status is ever
		// asserted.
		return false;
	}

	@Override
	public boolean isDefinitelyNonVariableAtRuntime(ITerm term) {
		return false;
	}

}
