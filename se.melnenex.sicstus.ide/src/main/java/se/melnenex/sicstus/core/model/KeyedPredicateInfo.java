/*
 * Pairs a module key with a predicate info. Name and arity come from the wrapped info, while the
 * module comes from the key rather than from the info's own getModule. The key may be null; the
 * info is asserted non-null.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.scanner.IName;

public class KeyedPredicateInfo implements IKeyedPredicateInfo {
  
  /**
   * May be null; hashCode, equals and toString each handle that case.
   */
  private final IName iModule;
  private final IPredicateInfo iPredicateInfo;

  public KeyedPredicateInfo(IName module, IPredicateInfo predicateInfo) {
    assert predicateInfo != null;
    iModule = module;
    iPredicateInfo = predicateInfo;
  }

  /* (non-Javadoc)
   * @see se.melnenex.sicstus.core.model.IKeyedPredicateInfo#getName()
   */
  @Override
  public IName getName() {
    return iPredicateInfo.getName();
  }

  /* (non-Javadoc)
   * @see se.melnenex.sicstus.core.model.IKeyedPredicateInfo#getModule()
   */
  @Override
  public IName getModule() {
    return iModule;
  }

  /* (non-Javadoc)
   * @see se.melnenex.sicstus.core.model.IKeyedPredicateInfo#getArity()
   */
  @Override
  public int getArity() {
    return iPredicateInfo.getArity();
  }

  /* (non-Javadoc)
   * @see se.melnenex.sicstus.core.model.IKeyedPredicateInfo#getPredicateInfo()
   */
  @Override
  public IPredicateInfo getPredicateInfo() {
    return iPredicateInfo;
  }



  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((iModule == null) ? 0 : iModule.hashCode());
    result = prime * result + ((iPredicateInfo == null) ? 0 : iPredicateInfo.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    KeyedPredicateInfo other = (KeyedPredicateInfo) obj;
    // Equality needs both the key and the wrapped info to be equal, so the same info under two
    // different module keys forms two distinct entries.
    if (iModule == null) {
      if (other.iModule != null)
        return false;
    } else if (!iModule.equals(other.iModule))
      return false;
    if (iPredicateInfo == null) {
      if (other.iPredicateInfo != null)
        return false;
    } else if (!iPredicateInfo.equals(other.iPredicateInfo))
      return false;
    return true;
  }

  @Override
  public String toString() {
    // A null module drops the "module:" prefix, leaving only name/arity inside the brackets.
    return "KeyedPredicateInfo ["+(iModule==null?"":iModule+":")+getName()+"/"+getArity()+ "]";
  }
  
}
