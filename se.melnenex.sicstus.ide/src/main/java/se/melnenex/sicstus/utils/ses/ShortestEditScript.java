package se.melnenex.sicstus.utils.ses;

/** Compute shortest edit script: a sequence of diffs
 * that transforms a string a to b.
 * When solving this problem we consider only the operations
 * INSERT and DELETE as primitive, from which one can compound
 * higher order operations.
 *
 * The default computer uses the O(ND) algorithm described in
 * Eugene Myers, "An O(ND) Difference Algorithm and Its Variations".
 */

public class ShortestEditScript {
  /**
   * Set to true, so the self-test in compute never runs unless this is set false.
   */
  private static boolean testsHasRun = true;

  private ShortestEditScript() { 
  }
  public static IEditScriptComputer create(final CharSequence a,
                                           final CharSequence b) { 
      return new ShortestEditScriptMyers(a, b);
  }
  public static EditScript compute(final CharSequence a,
                                   final CharSequence b) { 

      if (!testsHasRun) {
          testsHasRun = true;
          final boolean isDisabled = false;
          // The tests run only when assertions are enabled, at most once per class load.
          assert isDisabled || EditDistanceTests.test();
      }
      return create(a, b).compute();
  }

}
