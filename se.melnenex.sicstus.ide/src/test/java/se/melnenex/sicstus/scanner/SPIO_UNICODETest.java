/*
 * Checks that scanning depends on the Unicode version whose SPIO_UNICODE tables the Scanner gets.
 * A quoted supplementary character is accepted with version 15 tables and reported with version 5
 * ones. Legacy classification lets λx read as one atom.
 */
package se.melnenex.sicstus.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.model.CollectingProblemRequestor;

class SPIO_UNICODETest
{
    @BeforeAll
    static void installPlugin() throws Exception
    {
        // Reuses WriterTest's plug-in setup, since the parser reads its settings from the plug-in.
        WriterTest.installPlugin();
    }

    /**
     * Scans a quoted atom with the tables of one Unicode version; returns the problems reported.
     */
    private static int problems(String text, int unicodeVersion)
    {
        CollectingProblemRequestor requestor = new CollectingProblemRequestor();
        // The text is scanned from offset 0 to its end, with reports going to the collecting
        // requestor.
        Scanner scanner = new Scanner(false, false, false, SPIO_UNICODE.getInstance(unicodeVersion), text, 0, text.length(), 0, requestor, false, false);
        Term term = new Parser(new TokenStream(scanner), new Operators(Operators.SICSTUS, true)).nextTerm(true);
        // The quoted atom must still parse as an atom; a reported character does not stop the
        // read.
        assertTrue(term != null && term.isAtom(), text);
        // Problems and errors both count, so any report makes the result positive.
        return requestor.getProblems().size() + requestor.getErrors().size();
    }

    @Test
    void quotedCharactersDependOnTheUnicodeVersion()
    {
        // U+1F600 was assigned in Unicode 6.1
        final String smiley = "'\uD83D\uDE00'.\n";
        assertEquals(0, problems(smiley, 15));
        assertTrue(problems(smiley, 5) > 0);
        // private use and unassigned code points are never abstract characters
        assertTrue(problems("'\uE000'.\n", 15) > 0);
        // 0x0378 is rejected by the version 15 tables, while 0x03BB is accepted already by version
        // 5.
        assertFalse(SPIO_UNICODE.getInstance(15).spio_unicode_non_private_abstract_char(0x0378));
        assertTrue(SPIO_UNICODE.getInstance(5).spio_unicode_non_private_abstract_char(0x03BB));
    }

    @Test
    void legacyClassificationMakesLettersOfAbstractCharacters()
    {
        final String text = "\u03BBx.\n";
        Scanner scanner = new Scanner(false, false, false, SPIO_UNICODE.getInstance(15), text, 0, text.length(), 0, null, false, false);
        // With legacy classification on, λ is classified as a letter, so λx forms a single atom
        // name.
        scanner.setLegacyCharClassification(true);
        Term term = new Parser(new TokenStream(scanner), new Operators(Operators.SICSTUS, true)).nextTerm(false);
        assertTrue(term.isAtom(Name.makeName("\u03BBx")));
    }
}
