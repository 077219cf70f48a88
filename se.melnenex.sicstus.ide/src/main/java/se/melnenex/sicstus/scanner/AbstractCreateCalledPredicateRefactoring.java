/*
 * Holds the state for a refactoring that creates a predicate called from an existing caller: the
 * caller's predicate reference, the caller's text term and the context bit mask where the call
 * occurs. The superclass receives the callee reference, model and editor; this class only records
 * caller details and decides whether the new predicate is a DCG.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.editor.PrologEditor;

public abstract class AbstractCreateCalledPredicateRefactoring extends AbstractCreatePredicateRefactoring {
  private final IQualifiedFunctorReference iCallerPredRef;
  private final Term iCallerTextElementTerm;
  private final boolean iIsDCG;
  private final long iContextBits;

  public AbstractCreateCalledPredicateRefactoring(IQualifiedFunctorReference calleePredRef,
                                                 PrologLoadUnitModel model,
                                                 PrologEditor editor,
                                                 IQualifiedFunctorReference callerPredRef,
                                                 Term callerTextElementTerm,
                                                 long contextBits) {
    super(calleePredRef, model, editor);
    iCallerPredRef = callerPredRef;
    iCallerTextElementTerm = callerTextElementTerm;
    // The DCG flag comes from the context bit mask, so a call found inside a grammar rule body
    // yields a DCG predicate.
    boolean isDCG = (contextBits & AbstractPrologTextTermVisitor.Context.CONTEXT_DCG) != 0;
    assert !isDCG || calleePredRef.getArity() >= 2;
    // A DCG needs at least two arguments for the hidden list pair, so arity below two never gives
    // a DCG, even with assertions off.
    iIsDCG = isDCG && calleePredRef.getArity() >= 2;
    iContextBits = contextBits;
  }

  /**
   * Whether new predicate is to be a DCG.
   */
  @Override
  public boolean isDCG() {
    return iIsDCG;
  }

  public IQualifiedFunctorReference getCallerPredRef() {
    return iCallerPredRef;
  }

  public Term getCallerTextElementTerm() {
    return iCallerTextElementTerm;
  }

  public long getContextBits() {
    return iContextBits;
  }

}
