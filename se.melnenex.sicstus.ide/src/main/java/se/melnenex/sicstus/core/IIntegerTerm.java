package se.melnenex.sicstus.core;

import java.math.BigInteger;

/**
 * An Integer.
 * No guarantees about the range or canonical representation.
 */
public interface IIntegerTerm extends ITerm {

  /**
   * Returns this integer as a `BigInteger`.
   */
  BigInteger getBigInteger();
}
