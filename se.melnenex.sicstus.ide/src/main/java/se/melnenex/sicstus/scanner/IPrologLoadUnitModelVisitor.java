package se.melnenex.sicstus.scanner;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelDirective;
import se.melnenex.sicstus.core.model.PrologModelPredicate;

public interface IPrologLoadUnitModelVisitor {
	
	/**
	 * Bit flags returned by visitModel and combined with bitwise OR. VISIT_ALL is 0x0007, the OR
	 * of the three single flags.
	 */
	static final int VISIT_NONE = 0x0000;
	static final int VISIT_PREDICATES = 0x0001;
	static final int VISIT_DIRECTIVES = 0x0002;
	static final int VISIT_SUBMODELS = 0x0004;
	static final int VISIT_ALL = VISIT_PREDICATES | VISIT_DIRECTIVES | VISIT_SUBMODELS;
	
	/**
	 * Called when visiting a model (before any directives or predicates in the model have been visited).  
	 * @param model
	 * @return a flag defining how the model contents should be visited. 
	 * Possible values are {@link #VISIT_NONE}, {@link #VISIT_PREDICATES}, {@link #VISIT_DIRECTIVES}, {@link #VISIT_SUBMODELS}, or 
	 * {@link #VISIT_ALL} optionally with {@link #VISIT_PREDICATES}, {@link #VISIT_DIRECTIVES}, and/or {@link #VISIT_SUBMODELS}.
	 */
	public abstract int visitModel (PrologLoadUnitModel model, IProgressMonitor monitor);
	
	/**
	 * ModelTreeVisitor calls this after visitModel every time, even when visitModel returned
	 * VISIT_NONE.
	 */
	public abstract void leaveModel (PrologLoadUnitModel model, IProgressMonitor monitor);
	
	/**
	 * Returns {@code true} if the predicate model should be visited.
	 * @param predicate
	 * @return {@code true} if the predicate model should be visited. 
	 */
	public abstract boolean visitPredicate (PrologModelPredicate predicate, PrologLoadUnitModel model, IProgressMonitor monitor);
	
	/**
	 * Counterpart of visitPredicate, called for each directive of the model.
	 */
	public abstract boolean visitDirective (PrologModelDirective directive, PrologLoadUnitModel model, IProgressMonitor monitor);
	
}
