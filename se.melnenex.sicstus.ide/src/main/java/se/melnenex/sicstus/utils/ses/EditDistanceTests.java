/*
 * Cross-checks the edit-script computers on a fixed table of string pairs and on every pair of
 * binary strings for the numbers 0 to 255. Each pair is run in both directions, or once when the
 * strings are equal. For each run, the distance from the Wu comparer is the reference. The Myers,
 * Fraser and Wagner scripts must report that same distance, and applying each script to a must
 * rebuild b. Results and every edit are printed to standard error. The checks are assert
 * statements, so they can only fail when assertions are enabled.
 */
package se.melnenex.sicstus.utils.ses;

import se.melnenex.sicstus.utils.Utils;

/** Tests of edit distance computer.
 *
 */
public class EditDistanceTests {
  private EditDistanceTests() {
      super();
  }

  /**
   * Always returns true so the call can sit inside an assert expression, as ShortestEditScript
   * does; failures surface as assertion errors instead.
   */
  public static boolean test() {
      final String[][] tests = new String[][] {
              {"100001", "1100100"},
              {"",""}, // no edits
              {"","b"}, // Edit[INSERT, 0, 1]
              {"a","a"}, // Edit[EQUAL, 0, 1]
              {"a","b"}, // Edit[DELETE, 0, 1] Edit[INSERT, 0, 1]
              {"abc","abc"}, // Edit[EQUAL, 0, 3]
              {"acbdeacbed", "acebdabbabed"},
              {"xacbdeacbed", "yzacebdabbabed"},
              {"abc","yabcabc"},
              {"abc","abcabc"},
              {"abc","abcxabc"},
              {"xabc","yabcabc"},
              {"abcd",         "xyzw"},
              {"abcde",        "xyzwv"},
              {"abcd",         "xyzw"},
              {"abcd",         "x"},
              {"abc",         "x"}};
      testAll(tests); 
      // Integer.toBinaryString yields "0" through "11111111", giving 65,536 ordered pairs; the
      // empty string is covered only by the fixed table.
      final int lim = 256;
      for (int i = 0; i < lim; i++) {
          final String a = Integer.toBinaryString(i);
          for (int j = 0; j < lim; j++) {
              final String b = Integer.toBinaryString(j);
              testAll(a, b);
          }
      }
      return true;
  }

  private static void testAll(final String[][] tests) {
      for (final String[] t : tests) {
          final String a = t[0];
          final String b = t[1];
          testAll(a, b);
      }
  }
  private static void testAll(final String a, final String b) {
      testAllAtoB(a,b);
      // Swapping equal strings would repeat the same test, so the reverse direction is skipped.
      if (!a.equals(b))
          testAllAtoB(b,a);
  }

  private static void testAllAtoB(final String a, final String b) {
      System.err.println("Testing editDistance(\"" + a + "\",\"" + b + "\")");
      // Wu's edit distance is the oracle that the other three computers are compared against.
      final ShortestEditScriptWu wu = new ShortestEditScriptWu(a, b);
      final int ed = wu.compare();
      System.err.println("Result ShortestEditScriptWu(\""
              + a
              + "\",\""
              + b
              + "\")="
              + ed
              );

      String name;

      name = "Myers";
      final EditScript script = testShortestEditScript(a, b, new ShortestEditScriptMyers(a, b), name);
      assert Utils.invariant(ed == script.getEditDistance()) : 
          "SED differs ("+name+"), oracle=" + ed + " != d=" + script.getEditDistance();
      // Rebuilding b catches a script whose distance is right but whose offsets or order are
      // wrong.
      final CharSequence edited = EditScript.apply(a, b, script.getEdits());
      assert Utils.invariant(edited.equals(b));

      name = "Fraser";
      final EditScript script1 = testShortestEditScript(a, b, new ShortestEditScriptFraser(a, b), name);
      assert Utils.invariant(ed == script1.getEditDistance()) : 
          "SED differs ("+name+"), oracle=" + ed + " != d=" + script1.getEditDistance();
      final CharSequence edited1 = EditScript.apply(a, b, script1.getEdits());
      assert Utils.invariant(edited1.equals(b));

      name = "Wagner";
      final EditScript script2 = testShortestEditScript(a, b, new ShortestEditScriptWagner(a, b), name);
      assert Utils.invariant(ed == script2.getEditDistance()) : 
          "SED differs ("+name+"), oracle=" + ed + " != d=" + script2.getEditDistance();
      final CharSequence edited2 = EditScript.apply(a, b, script2.getEdits());
      assert Utils.invariant(edited2.equals(b));
  }
  /**
   * Prints each edit against the original strings, so a failing assertion can be traced to the
   * script just shown.
   */
  private static EditScript testShortestEditScript(final String a, 
                                                   final String b, 
                                                   final IEditScriptComputer computer, 
                                                   final String name) {
      System.err.println("Testing " + name + " diff(\"" + a + "\",\"" + b + "\")");

      final EditScript script = computer.compute();
      System.err.println("Result "+ name +" compute(\""
              + a
              + "\",\""
              + b
              + "\")="
              + script.getEditDistance()
              );
      for(final Edit edit : script.getEdits()) {
          System.err.println(edit.toString(a, b));
      }
      System.err.println("");
      return script;
  }
}
