/*
 * Receives found references for a predicate or a directive as two arrays, local and inherited.
 * Each tuple pairs a term with its load unit, its qualified functor reference and its model. A
 * separate overload takes only a predicate.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelDirective;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.utils.FourTuple;

public interface IReferenceVisitor {

	void found (FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>[] local, FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>[] inherited, PrologModelPredicate info, IProgressMonitor monitor);

	void found(FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>[] local,
			FourTuple<ITerm, IPrologLoadUnitHandle, IQualifiedFunctorReference, PrologLoadUnitModel>[] inherited, PrologModelDirective info,
			IProgressMonitor monitor);

	/**
	 * Overload that carries just the predicate model, with no tuple arrays.
	 */
	void found(PrologModelPredicate predicate, IProgressMonitor monitor);

}
