package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.scanner.IModuleReference;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;

/**
 * A module reference together with the predicates it exports.
 */
public interface IModuleInfo extends IModuleReference {


  /**
   * @return The exported predicate indicators, as qualified functor references
   */
  public IQualifiedFunctorReference[] getExports();
  
}
