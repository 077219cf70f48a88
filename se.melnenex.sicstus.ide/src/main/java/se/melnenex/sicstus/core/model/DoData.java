/*
 * Holds the analysis data for a single do-loop. It keeps the loop term, whether the loop appears
 * in a meta context, and three insertion-ordered lists of terms marked local, global and shared.
 * It also keeps three states: before the loop, before the body and after the body. Each state is
 * set once, and its getter asserts that the state has been set, so every setter must run before
 * its getter.
 */
package se.melnenex.sicstus.core.model;

import java.util.Collection;
import java.util.LinkedList;

import se.melnenex.sicstus.core.ITerm;

class DoData<TVarInfoState extends VarInfoState<TVarInfoState,TVarDomain>, TVarDomain extends VarDomain<TVarDomain>> extends PreStateData<TVarInfoState,TVarDomain> {

	private final boolean iInMeta;
	/**
	 * The lists keep insertion order and duplicates, and callers receive them as Iterable, which
	 * exposes only iteration.
	 */
	private final Collection<ITerm> iLocal = new LinkedList<ITerm>();
	private final Collection<ITerm> iGlobal = new LinkedList<ITerm>();
	private final Collection<ITerm> iShared = new LinkedList<ITerm>();
	private final ITerm iTerm;

	private TVarInfoState iPreDoState;
	private TVarInfoState iPreBodyState;
	private TVarInfoState iPostBodyState;

	/**
	 * The three phase states start out null and are filled in by their setters.
	 */
	public DoData(final TVarInfoState currentState, final ITerm term, final boolean inMeta) {
		super(currentState);
		iTerm = term;
		iInMeta = inMeta;
	}

	public void setPostBodyState(final TVarInfoState state) {
		assert state!= null;
		// Rejects a null state and a second assignment.
		assert iPostBodyState == null;
		iPostBodyState = state;
	}

	public TVarInfoState getPostBodyState() {
		// When assertions are off, calling this before setPostBodyState returns null.
		assert iPostBodyState != null;
		return iPostBodyState;
	}

	public void setPreDoState(final TVarInfoState state) {
		assert state!= null;
		assert iPreDoState == null;
		iPreDoState = state;
	}

	public TVarInfoState getPreDoState() {
		assert iPreDoState != null;
		return iPreDoState;
	}

	public void setPreBodyState(final TVarInfoState state) {
		assert state!= null;
		assert iPreBodyState == null;
		iPreBodyState = state;
	}

	public TVarInfoState getPreBodyState() {
		assert iPreBodyState != null;
		return iPreBodyState;
	}

	public void addShared(final ITerm arg) {
		iShared.add(arg);
	}

	public void addLocal(final ITerm arg) {
		iLocal.add(arg);
	}

	public void addGlobal(final ITerm arg) {
		iGlobal.add(arg);
	}

	public Iterable<ITerm> getLocal() {
		return iLocal;
	}

	public Iterable<ITerm> getGlobal() {
		return iGlobal;
	}

	public Iterable<ITerm> getShared() {
		return iShared;
	}

	public boolean getInMeta() {
		return iInMeta;
	}

	public ITerm getTerm() {
		return iTerm;
	}

}
