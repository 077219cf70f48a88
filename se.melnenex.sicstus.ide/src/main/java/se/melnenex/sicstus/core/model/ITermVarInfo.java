package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;

/**
 * Variable facts about a single term, asked without a context.
 */
public interface ITermVarInfo {


  /**
   * Variables that occur in the term.
   */
  IVariableTerm[] getVariables();

  /**
   * Is the variable a singleton?
   *
   * @param it the variable
   */
  boolean isSingleton(IVariableTerm it);
  /**
   * Overload for any term, not only variable terms.
   */
  boolean isSingleton(ITerm it);
  /**
   * Is this variable the first occurrence in the term?
   *
   * @param it the variable
   */
  boolean isFirstOccurrence(IVariableTerm it);
  /**
   * Overload for any term, not only variable terms.
   */
  boolean isFirstOccurrence(ITerm it);
  /**
   * Is this term definitely a variable at runtime?
   *
   * @param it the term
   */
  boolean isDefinitelyVariableAtRuntime(ITerm it);
  /**
   * Is this term definitely a non-variable at runtime?
   *
   * @param it the term
   */
  boolean isDefinitelyNonVariableAtRuntime(ITerm it);


}
