package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.core.IVariableTerm;

public interface IValueDescriptor {

  /**
   * Is the given term a variable?
   *
   * @param it the variable term
   */
  public abstract boolean isVariable(IVariableTerm it);

  /**
   * Is the given variable term anonymous?
   */
  public abstract boolean isAnonymousVariable(IVariableTerm it);

  /**
   * Get the argument domain for the given variable term.
   *
   * @param it the variable term
   */
  public abstract ArgumentDomain getArgumentDomain(IVariableTerm it);

}
