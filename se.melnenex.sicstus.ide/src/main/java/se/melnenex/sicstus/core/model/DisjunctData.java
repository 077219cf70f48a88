/*
 * Holds the analysis states of a two-branch disjunction. It stores the entry state through the
 * superclass and a copy of it without nested counts for the branches. The result state of each
 * branch is written once and asserted to be set before it is read.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.utils.Utils;

class DisjunctData<TVarInfoState extends VarInfoState<TVarInfoState,TVarDomain>, TVarDomain extends VarDomain<TVarDomain>> extends PreStateData<TVarInfoState,TVarDomain> {

	private TVarInfoState iAState;
	private TVarInfoState iBState;
	private final TVarInfoState iBranchPreState;

	public DisjunctData(final TVarInfoState state) {
		super(state);
		// Computed once here, so both branches read the same stripped state object.
		iBranchPreState = state.withOutNestedCounts();
		iAState = null;
		iBState = null;
	}

	public void setAState(final TVarInfoState state) {
		// A second call is asserted against; each branch state is set once only.
		assert Utils.expect(iAState == null);
		iAState = state;
	}

	public void setBState(final TVarInfoState state) {
		assert Utils.expect(iBState == null);
		iBState = state;
	}

	public TVarInfoState getAState() {
		// Must be called only after setAState; when assertions are off, it returns null before
		// then.
		assert Utils.expect(iAState != null);
		return iAState;
	}

	public TVarInfoState getBState() {
		assert Utils.expect(iBState != null);
		return iBState;
	}

	public TVarInfoState getBranchPreState() {
		return iBranchPreState;
	}

}
