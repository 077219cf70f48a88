/*
 * Collects problems and errors reported during analysis into two lists, which are created on the
 * first report of each kind. The getters return those lists, or empty lists if nothing was
 * reported, and clear drops both lists. The nesting counter follows begin/end reporting pairs but
 * does not affect collection.
 */
package se.melnenex.sicstus.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.scanner.Problem;
import se.melnenex.sicstus.utils.Utils;

public class CollectingProblemRequestor implements IProblemRequestor {

	private List<Problem> tmpProblems = null;
	private List<IError> tmpErrors = null;
	private int nesting = 0;

	@Override
	public void acceptProblem(Problem problem) {
		assert Utils.happens(problem != null);
		// A null problem is skipped rather than stored.
		if (problem != null) {
			if (tmpProblems == null) {
				tmpProblems = new ArrayList<Problem>();
			}
			tmpProblems.add(problem);
		}
	}

	@Override
	public void acceptProblem(IError error) {
		assert error != null;
		if (tmpErrors == null) {
			tmpErrors = new ArrayList<IError>();
		}
		tmpErrors.add(error);
	}

	@Override
	public void beginReporting() {
		nesting++;
	}

	@Override
	public void endReporting() {
		// Each call must match an earlier beginReporting.
		assert nesting > 0;
		nesting--;
	}

	public List<Problem> getProblems() {
		// Returns the internal list itself, so later reports show up in it until clear detaches
		// it.
		return (tmpProblems != null) ? tmpProblems : Collections.<Problem>emptyList();
	}

	public List<IError> getErrors() {
		return (tmpErrors != null) ? tmpErrors : Collections.<IError>emptyList();
	}
	
	/**
	 * Leaves the nesting count unchanged.
	 */
	public void clear() {
		tmpProblems = null;
		tmpErrors = null;
	}

}
