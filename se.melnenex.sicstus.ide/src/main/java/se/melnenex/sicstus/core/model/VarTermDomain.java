/*
 * An immutable pair of occurrence counts, before and after. The extend methods return a new
 * instance with the counts increased, and equality is by identity.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.utils.Utils;

public class VarTermDomain {
  private final int iCountBefore;
  private final int iCountAfter;
  
  public VarTermDomain(int countBefore) {
    this(countBefore, 0);
  }
  public VarTermDomain(int countBefore, int countAfter) {
    this.iCountBefore = countBefore;
    this.iCountAfter = countAfter;
  }


  static VarTermDomain valueOf(int countBefore) {
    return new VarTermDomain(countBefore);
  }
  static VarTermDomain valueOf(int countBefore, int countAfter) {
    return new VarTermDomain(countBefore, countAfter);
  }


  /**
   * Adds exactly one occurrence to the after count.
   */
  VarTermDomain extend() {
    return valueOf(getCountBefore(), getCountAfter() + 1);
  }
  
  VarTermDomain extend(int deltaAfter) {
    return extend(0, deltaAfter);
  }
  
  /**
   * At least one delta must be positive; for example, (2, 1) extended by (0, 3) gives (2, 4).
   */
  VarTermDomain extend(int deltaBefore, int deltaAfter) {
    assert Utils.invariant(deltaBefore > 0 || deltaAfter > 0);
    return valueOf(getCountBefore() + deltaBefore, getCountAfter() + deltaAfter);
  }

  public int getCountBefore() {
    return iCountBefore;
  }

  public int getCountAfter() {
    return iCountAfter;
  }
  
  
  @Override
  public String toString() {
    return new StringBuilder("VarTermDomain [iCountBefore=")
        .append(iCountBefore).append(", iCountAfter=").append(iCountAfter)
        .append("]").toString();
  }
  
  // hashCode/equals inherited : use == equality and default hashCode
  
  
}
