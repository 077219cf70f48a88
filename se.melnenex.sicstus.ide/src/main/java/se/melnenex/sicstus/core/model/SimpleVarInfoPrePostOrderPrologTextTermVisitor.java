/*
 * Variable-info visitor that returns a new SimpleVarInfoState on every state request, ignoring the
 * parent, and remembers the raw head term it was last given.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;

public final class SimpleVarInfoPrePostOrderPrologTextTermVisitor
	extends VarInfoPrePostOrderPrologTextTermVisitor<SimpleVarInfoState, SimpleVarDomain> {

	/**
	 * Null until preHeadRaw runs; each call overwrites it before delegating to the superclass.
	 */
	private ITerm iRawHead;
	
	public SimpleVarInfoPrePostOrderPrologTextTermVisitor(final PrologLoadUnitModel model,
	                                                      final GoalDomain headPattern)
	{
		super(model, headPattern);
	}

	@Override
	protected SimpleVarInfoState
	newVarInfoState(final PrePostOrderPrologTextTermVisitor.Parent p) {
		return new SimpleVarInfoState();
	}
	
	@Override
	public void preHeadRaw(ITerm term, PrePostOrderPrologTextTermVisitor.Parent p) {
		iRawHead = term;
		super.preHeadRaw(term, p);
	}

	public ITerm getRawHead() {
		return iRawHead;
	}
}
