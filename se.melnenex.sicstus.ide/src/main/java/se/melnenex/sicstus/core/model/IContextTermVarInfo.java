package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;

/**
 * The context-sensitive form of ITermVarInfo: the same questions, answered for a given visitor
 * context.
 */
public interface IContextTermVarInfo {


  IVariableTerm[] getVariables();

  /**
   * Is the variable a singleton in the given context?
   *
   * @param it the variable
   * @param cx the context
   */
  boolean isSingleton(IVariableTerm it,
      AbstractPrologTextTermVisitor.Context cx);

  /**
   * Overload for any term, so callers need not check whether it is a variable first.
   */
  boolean isSingleton(ITerm it,
      AbstractPrologTextTermVisitor.Context cx);

  /**
   * Is this variable the first occurrence in the term,
   * in the given context?
   *
   * @param it the variable
   * @param cx the context
   */
  boolean isFirstOccurrence(IVariableTerm it,
      AbstractPrologTextTermVisitor.Context cx);

  boolean isFirstOccurrence(ITerm it,
      AbstractPrologTextTermVisitor.Context cx);

  /**
   * Is this term definitely a variable at runtime?
   *
   * @param it the term
   * @param cx the context
   */
  boolean isDefinitelyVariableAtRuntime(ITerm it,
      AbstractPrologTextTermVisitor.Context cx);

  /**
   * Is this term definitely a non-variable at runtime?
   *
   * @param it the term
   * @param cx the context
   */
  boolean isDefinitelyNonVariableAtRuntime(ITerm it,
      AbstractPrologTextTermVisitor.Context cx);

}
