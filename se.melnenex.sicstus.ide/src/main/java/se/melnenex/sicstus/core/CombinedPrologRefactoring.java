/*
 * Runs several Prolog refactorings as one. Each of the three phases (initial check, final check
 * and change creation) visits the wrapped refactorings in the order given and combines their
 * results. Progress is split evenly at one unit per refactoring, and the monitor is marked done
 * even if a step throws. Check results merge into one RefactoringStatus, so the combined severity
 * is the worst of them. Changes are gathered into one synthetic composite change named after this
 * refactoring.
 */
package se.melnenex.sicstus.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

import se.melnenex.sicstus.editor.PrologRefactoring;
import se.melnenex.sicstus.utils.Utils;

public class CombinedPrologRefactoring extends PrologRefactoring {

	private final String iName;
	private final PrologRefactoring[] iRefactorings;

	public CombinedPrologRefactoring(String name, PrologRefactoring... refactorings) {
		assert(Utils.invariant(name != null && refactorings != null && refactorings.length > 0));
		iName = name;
		// The array is cloned, so later changes to the caller's array do not alter the set of
		// wrapped refactorings.
		iRefactorings = refactorings.clone();
	}

	@Override
	public String getName() {
		return iName;
	}

	@Override
	public RefactoringStatus checkInitialConditions(IProgressMonitor pm)
			throws CoreException, OperationCanceledException {
		
		// Example: with three refactorings, each child monitor gets one third of the parent's
		// work.
		SubMonitor sm = SubMonitor.convert(pm, iRefactorings.length);
		RefactoringStatus status = new RefactoringStatus();
		try {
			for (PrologRefactoring r : iRefactorings)
				status.merge(r.checkInitialConditions(sm.newChild(1)));
			
			return status;
		}
		finally {
			if (pm != null)
				pm.done();
		}

	}

	@Override
	public RefactoringStatus checkFinalConditions(IProgressMonitor pm)
			throws CoreException, OperationCanceledException {
		SubMonitor sm = SubMonitor.convert(pm, iRefactorings.length);
		RefactoringStatus status = new RefactoringStatus();
		try {
			for (PrologRefactoring r : iRefactorings)
				status.merge(r.checkFinalConditions(sm.newChild(1)));
			
			return status;
		}
		finally {
			if (pm != null)
				pm.done();
		}
	}

	@Override
	public Change createChange(IProgressMonitor pm) throws CoreException,
			OperationCanceledException {
		SubMonitor sm = SubMonitor.convert(pm, iRefactorings.length);
		CompositeChange compositeChange = new CompositeChange(getChangeName());
		compositeChange.markAsSynthetic();
		try {
			// If any wrapped createChange throws, the exception propagates and the partly filled
			// composite is never returned.
			for (PrologRefactoring r : iRefactorings)
				compositeChange.add(r.createChange(sm.newChild(1)));
			
			return compositeChange;
		}
		finally {
			if (pm != null)
				pm.done();
		}
	}

	
	
	private String getChangeName() {
		return getName();
		
	}
}
