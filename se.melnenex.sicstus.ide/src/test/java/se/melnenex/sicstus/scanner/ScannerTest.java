/*
 * Checks two scanner rules on clauses read with version 15 tables. The Latin-1 division sign joins
 * adjacent symbol characters into one atom name. An invalid escape in a 0' character code is
 * reported exactly once.
 */
package se.melnenex.sicstus.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.model.CollectingProblemRequestor;

class ScannerTest
{
    @BeforeAll
    static void installPlugin() throws Exception
    {
        WriterTest.installPlugin();
    }

    private static Term read(String text, CollectingProblemRequestor requestor)
    {
        Scanner scanner = new Scanner(false, false, false, SPIO_UNICODE.getInstance(15), text, 0, text.length(), 0, requestor, false, false);
        return new Parser(new TokenStream(scanner), new Operators(Operators.SICSTUS, true)).nextTerm(true);
    }

    private static boolean isAtomIn(String text, String name)
    {
        Term term = read(text, null);
        // True only when the term is x/1 and its argument is an atom with exactly that name, so a
        // split into two tokens fails the check.
        return term.isCompound(Name.makeName("x"), 1) && term.getArg(0).isAtom(Name.makeName(name));
    }

    @Test
    void latin1DivisionSignIsASymbolChar()
    {
        // like the multiplication sign, it joins the other symbol chars into one name
        assertTrue(isAtomIn("x(\u00F7\u00F7).\n", "\u00F7\u00F7"));
        assertTrue(isAtomIn("x(+\u00F7).\n", "+\u00F7"));
    }

    @Test
    void invalidEscapeInCharacterCodeIsReportedOnce()
    {
        CollectingProblemRequestor requestor = new CollectingProblemRequestor();
        // The Java text gives the reader a backslash followed by q, an escape the scanner reports.
        read("x(0'\\q).\n", requestor);
        assertEquals(1, requestor.getProblems().size(), requestor.getProblems().toString());
    }
}
