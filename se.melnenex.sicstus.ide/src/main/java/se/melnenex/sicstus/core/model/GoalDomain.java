/*
 * Holds the argument domains of a goal, one ArgumentDomain per argument position, so the arity is
 * the array length. Equality and hashing go by array contents. The position queries return false
 * for a null entry or an out-of-range index, and the index case is also passed to an assertion.
 */
package se.melnenex.sicstus.core.model;

import java.util.Arrays;

import se.melnenex.sicstus.utils.Utils;

public class GoalDomain {

  /**
   * The caller's array is kept as given, not copied, so later changes to it show through here and
   * in equals and hashCode.
   */
  private final ArgumentDomain[] iArgs;

  public GoalDomain(ArgumentDomain[] args) {
    assert args!=null;
    this.iArgs = args;
  }
  public int getArity() {
    return iArgs.length;
  }
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + Arrays.hashCode(iArgs);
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
    GoalDomain other = (GoalDomain) obj;
    if (!Arrays.equals(iArgs, other.iArgs))
      return false;
    return true;
  }
  @Override
  public String toString() {
    return "GoalDomain "+Arrays.toString(iArgs);
  }
  /**
   * Is the argument at position i an output?
   */
  public boolean isOutputArgumentPosition(int i) {
    // An out-of-range position, such as i=2 for arity 2, goes through the assertion when
    // assertions are enabled and then returns false.
    if (i<0 || i>=iArgs.length) {
      assert Utils.unexpected();
      return false;
    }
    ArgumentDomain d = iArgs[i];
    if (d!=null && d.isOutput()) 
      return true;
    return false;
  }
  /**
   * Is the argument at position i a declared output?
   */
  public boolean isDeclaredOutputArgumentPosition(int i) {
    if (i<0 || i>=iArgs.length) {
      assert Utils.unexpected();
      return false;
    }
    ArgumentDomain d = iArgs[i];
    if (d!=null && d.isDeclaredOutput()) 
      return true;
    return false;
  }
  /**
   * Is the argument at position i an exported output?
   */
  public boolean isExportedOutputArgumentPosition(int i) {
    if (i<0 || i>=iArgs.length) {
      assert Utils.unexpected();
      return false;
    }
    ArgumentDomain d = iArgs[i];
    if (d!=null && d.isExportedOutput()) 
      return true;
    return false;
  }
  
}
