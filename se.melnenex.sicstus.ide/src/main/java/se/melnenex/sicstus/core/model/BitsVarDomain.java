/*
 * Caches one shared instance per canonical bit pattern of three properties, filled once by a
 * static loop over all eight boolean combinations; create maps its flags to that pattern and
 * returns the cached instance.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.utils.Utils;

class BitsVarDomain {
  /** Three orthogonal properties:
   * - Unaliased vs. (aliased|unknown)
   * - undeclared vs. declared
   * - local vs. export
   */
  private final static int UNALIASED = 0x01;
  private final static int DECLARED = 0x02;
  private final static int EXPORTED = 0x04;

  private final int iBits;

  private final static boolean[] BOOLEANS = new boolean[] {false, true};
  private final static BitsVarDomain[] cEncoded = new BitsVarDomain[8];

  static {
    for(boolean exported : BOOLEANS) {
      for(boolean declared : BOOLEANS) {
        for(boolean unaliased : BOOLEANS) {
          // Distinct combinations can yield the same bits, so only the first instance for each
          // pattern is kept.
          int bits = canonicalEncoding(exported, declared, unaliased);
          if (cEncoded[bits] == null) {
            cEncoded[bits] = new BitsVarDomain(bits);
          }
        }
      }
    }
  }

  public BitsVarDomain(int bits) {
    this.iBits = bits;
  }

  /**
   * When not unaliased the method stops at once and returns 0, so all four aliased combinations
   * share one encoding; otherwise, e.g. exported and unaliased but undeclared gives 0x01 | 0x04 =
   * 5. Only slots 0, 1, 3, 5 and 7 are ever filled.
   */
  private static int canonicalEncoding(boolean exported, boolean declared,
      boolean unaliased)
  {
    int bits = 0;
    do {
      if (unaliased) {
        bits = bits | UNALIASED;
      } else {
        break;
      }
      if (exported) {
        bits = bits | EXPORTED;
      }
      if (declared) {
        bits = bits | DECLARED;
      }
    } while (false);
    return bits;
  }

  public static BitsVarDomain create(boolean exported, boolean declared,
      boolean unaliased)
  {
    BitsVarDomain v = cEncoded[canonicalEncoding(exported, declared,
                                                 unaliased)];
    assert Utils.invariant(v != null);
    return v;
  }
}
