/*
 * Base for warnings about one predicate reference. It keeps the reference beside the format
 * arguments handled by ErrorWithFormatArgs and marks every such warning as quick-fixable.
 */
package se.melnenex.sicstus.core;

import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.utils.Utils;

public abstract class AbstractWarningPredRef extends ErrorWithFormatArgs {

	/**
	 * Non-null by the constructor's invariant; subclasses read it directly or through getPredRef.
	 */
	protected final IQualifiedFunctorReference iPredRef;


	public AbstractWarningPredRef(IError parent, IQualifiedFunctorReference predRef, Object[] formatArgs) {
		super(parent, formatArgs);
		assert(Utils.invariant(predRef != null));
		
		iPredRef = predRef;
		
	}
	

	public IQualifiedFunctorReference getPredRef() {
		return iPredRef;
	}



	@Override
	public boolean isQuickFixable() {
		return true;
	}


}
