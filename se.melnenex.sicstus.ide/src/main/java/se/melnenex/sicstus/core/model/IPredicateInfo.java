package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;

/**
 * Name, module, arity and origin of a predicate as seen from a load unit.
 */
public interface IPredicateInfo {
  
  
  /**
   * @return The predicate name
   */
  public IName getName();
  
  /**
   * @return The predicate module
   */
  public IName getModule();
  
  /**
   * @return The predicate arity.
   */
  public int getArity();
  
  public PrologModelPredicate getPredicate();
  

  /**
   * Module the predicate is imported from.
   */
  public IModuleInfo importedFrom();
  
  public PrologLoadUnitModel importedFromModel();


  /**
   * @return The meta-predicate information of the predicate
   */
  public MetaInfo[] getMetaInfo();
  
  
  public IQualifiedFunctorReference getRef();


  public boolean isBuiltin();

}
