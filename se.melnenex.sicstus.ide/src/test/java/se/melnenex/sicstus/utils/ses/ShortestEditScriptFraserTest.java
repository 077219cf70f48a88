/*
 * Cross-checks ShortestEditScriptFraser against ShortestEditScriptWu on every ordered pair of the
 * words, the empty word included, and of the binary numerals of 0 to 63. Each script must have
 * Wu's edit distance, and applying it to a must rebuild b.
 */
package se.melnenex.sicstus.utils.ses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ShortestEditScriptFraserTest
{
    @Test
    void scriptIsShortestAndRebuildsB()
    {
        final String[] words = { "", "a", "abc", "acbdeacbed", "acebdabbabed", "xabc", "yabcabc", "abcd", "xyzw" };
        for (String a : words) {
            for (String b : words) {
                check(a, b);
            }
        }
        // 64 × 64 = 4096 pairs of strings from "0" to "111111", which differ in length and
        // content.
        for (int i = 0; i < 64; i++) {
            for (int j = 0; j < 64; j++) {
                check(Integer.toBinaryString(i), Integer.toBinaryString(j));
            }
        }
    }

    private static void check(String a, String b)
    {
        final EditScript script = new ShortestEditScriptFraser(a, b).compute();
        assertEquals(new ShortestEditScriptWu(a, b).compare(), script.getEditDistance(), a + " -> " + b);
        assertEquals(b, EditScript.apply(a, b, script.getEdits()).toString(), a + " -> " + b);
    }
}
