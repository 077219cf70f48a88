package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_lang.PersistentHashMap;

import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.scanner.IName;

/**
 * Per-variable domain results from variable analysis, held in persistent maps.
 */
public interface IVarInfoResult<TVarDomain extends VarDomain<TVarDomain>> {
  
  /**
   * Maps each variable to its overall domain.
   */
  public abstract PersistentHashMap<IName, TVarDomain> getVarDomains();
  /**
   * Maps applicable variables to number of nested occurrences.
   */
  public abstract PersistentHashMap<IVariableTerm, VarTermDomain> getNestedCounts();

}
