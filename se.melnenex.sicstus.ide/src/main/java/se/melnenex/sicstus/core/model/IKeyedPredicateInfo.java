package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.scanner.IName;

/**
 * A predicate as seen under a module key, which may differ from the predicate's own module.
 */
public interface IKeyedPredicateInfo {
  
  /**
   * @return The predicate name
   */
  public IName getName();
  
  /**
   * @return The module key.
   */
  public IName getModule();
  
  /**
   * @return The predicate arity.
   */
  public int getArity();

  /**
   * The underlying predicate information that name and arity come from.
   */
  public IPredicateInfo getPredicateInfo();

}
