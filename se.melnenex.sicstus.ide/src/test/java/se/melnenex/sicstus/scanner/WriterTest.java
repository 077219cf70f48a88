/*
 * Tests Writer by reading clauses with Scanner and Parser under SICStus operators and writing them
 * back. roundTrip writes a term with writeq and reads the output again. It requires a variant of
 * the original and returns the text without its final dot. Other tests check that portray infos
 * reproduce the source layout, and check single writes of edge cases.
 */
package se.melnenex.sicstus.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.CreateTermUtils;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IntegerTerm;
import se.melnenex.sicstus.editor.PortrayInfos;
import se.melnenex.sicstus.editor.RewriteTermRefactoring;
import se.melnenex.sicstus.ide.plugin.TestPlugin;

class WriterTest
{
    /**
     * Shared by reading and writing, so both sides use the same operator table.
     */
    private static final Operators OPS = new Operators(Operators.SICSTUS, true);

    /**
     * The parser reads its settings from the plug-in's preference store: outside the workbench
     * the plug-in gets an in-memory store with the defaults.
     */
    @BeforeAll
    static void installPlugin() throws Exception
    {
        TestPlugin.install();
    }

    private static Term read(String text)
    {
        Scanner scanner = new Scanner(false, false, false, SPIO_UNICODE.getInstance(15), text, 0, text.length(), 0, null, false, false);
        return new Parser(new TokenStream(scanner), OPS).nextTerm(false);
    }

    private static String roundTrip(String clause)
    {
        Term original = read(clause);
        assertNotNull(original, clause);
        // With true, writeq ends the clause with a dot, which the check below requires.
        String written = new Writer().writeq(original, true);
        // A newline after the dot ends the clause for the reader.
        Term back = read(written + "\n");
        assertNotNull(back, written);
        // isVariant compares up to variable renaming, since variables read back are new objects.
        assertTrue(original.isVariant(back), clause + " -> " + written);
        assertTrue(written.endsWith("."), written);
        // Drops the dot, so callers compare only the term text, such as foo(X,'Hello world').
        return written.substring(0, written.length() - 1);
    }

    @Test
    void clausesWithOperatorsAndQuotedAtomsRoundTrip()
    {
        assertEquals("foo(X,'Hello world')", roundTrip("foo(X, 'Hello world')."));
        assertEquals("a:-b,c;\\+d,X is Y mod 2", roundTrip("a :- b, c ; \\+ d, X is Y mod 2."));
        // The string "s" reads as the code list [115] and is written back that way.
        assertEquals("p([a,'B'|T],{x,y},[115])", roundTrip("p([a, 'B' | T], {x, y}, \"s\")."));
        // These clauses are checked only for a faithful round trip, not for the exact text
        // written.
        roundTrip(":- dynamic foo/1, 'bar baz'/2.");
        roundTrip("x('it''s', '\\n', [], '[]', {}, '', ';', '|', (','), 'a.b').");
        roundTrip("q(1.5e20, 0.25, -3, - 3, -(3), -(-(3)), - a, -(-(a)), 1 - -1, a - (-1), 2 ** -1).");
        roundTrip("r((a :- b), f((a, b)), [(a :- b)], - (1 + 2), (a = b) = c, a = (b = c), 1 - (2 - 3), (1 - 2) - 3, 2 ^ 3 ^ 4).");
        roundTrip("s((-), (:-), - (-), [-], f(+, -, ?), \\+ (\\+), (dynamic) = x).");
        roundTrip("t((',')/2, x(','), [','], (;)/2).");
    }

    @Test
    void minusBeforeAnOperatorTermStartingWithANumberRoundTrips()
    {
        // -(1^2) written as -1^2 would read back as (-1)^2
        assertEquals("v(-(1^2),-(1)^2,-(1.5**2),-a^2)", roundTrip("v(- (1^2), -(1)^2, - (1.5 ** 2), - (a ^ 2)).").replace(" ", ""));
    }

    @Test
    void portrayInfosWriteTheOriginalText()
    {
        // The text mixes a line comment, a block comment, uneven spacing, a string, 0'a and 0x1F;
        // with the item's portray infos, the writer must reproduce it character for character.
        final String text = "foo(X, [a | T]) :- % why\n    bar( X , \"ab\" ),\n    /* c */ ( 'Q' -> 0'a ; 0x1F ).";
        Scanner scanner = new Scanner(true, true, false, SPIO_UNICODE.getInstance(15), text, 0, text.length(), 0, null, false, false);
        PrologTextItem item = new Parser(new TokenStream(scanner), OPS).nextPrologTextItem();
        assertEquals(text, new Writer(new Syntax(OPS, false), se.melnenex.sicstus.editor.PortrayedTermUtils.getPortrayInfos(item))
                     .writeq(item.getTerm(true), true));
    }

    @Test
    void renamedOperandsKeepTheirLayout()
    {
        // Inline Goal renames the callee's variables to the caller's through the portray infos
        final String text = "double(B, D) :- D is B * 2.";
        Scanner scanner = new Scanner(true, true, false, SPIO_UNICODE.getInstance(15), text, 0, text.length(), 0, null, false, false);
        PrologTextItem item = new Parser(new TokenStream(scanner), OPS).nextPrologTextItem();
        PortrayInfos infos = se.melnenex.sicstus.editor.PortrayedTermUtils.getPortrayInfos(item);
        // Argument 1 of the clause is its body, D is B * 2; the body's argument 0 is D, renamed to
        // C, and argument 0 of its product is B, renamed to A.
        ITerm body = item.getTerm(true).getArg(1);
        Map<ITerm, ITerm> renaming = new HashMap<ITerm, ITerm>();
        renaming.put(body.getArg(0), CreateTermUtils.v("C"));
        renaming.put(body.getArg(1).getArg(0), CreateTermUtils.v("A"));
        ITerm renamed = RewriteTermRefactoring.rewriteTerm(Collections.singletonList(renaming), body, infos);
        // The leading space is the layout before the body in the source text, kept through the
        // infos.
        assertEquals(" C is A * 2", new Writer(new Syntax(OPS, false), infos).writeq(renamed));
    }

    @Test
    void edgeCases()
    {
        Writer writer = new Writer();
        // negative numbers as arguments and operands
        assertEquals("f(-1)", writer.writeq(read("f(-1).")));
        assertEquals("1- -1", writer.writeq(read("1 - -1.")));
        // The compound -(1) keeps its brackets so it does not read back as the number -1.
        assertEquals("-(1)", writer.writeq(CallableTerm.create(Name.MINUS, IntegerTerm.create(1))));
        // priorities that need brackets
        assertEquals("(a:-b):-c", writer.writeq(read("(a :- b) :- c.")));
        assertEquals("f((a,b))", writer.writeq(read("f((a, b)).")));
        assertEquals("1-(2-3)", writer.writeq(read("1 - (2 - 3).")).replace(" ", ""));
        // operator as atom
        assertEquals("(-)=a", writer.writeq(read("(-) = a.")).replace(" ", ""));
        assertTrue(writer.needQuotes(Name.makeName("hello world")));
        // Quoted names escape their quote with a backslash, as in 'don\'t'.
        assertEquals("'don\\'t'", writer.writeqAtomName(Name.makeName("don't")));
        assertEquals("'\\x7f\\'", writer.writeqAtomName(Name.makeName("\u007f")));
        // Non-ASCII characters are written as hexadecimal escapes closed by a backslash, as é
        // becomes \xe9\.
        assertEquals("'caf\\xe9\\'", Writer.writePortably(CallableTerm.create(Name.makeName("caf\u00e9"))));
        // With true, writePortably adds the clause's final dot.
        assertEquals("f(a).", Writer.writePortably(read("f(a)."), true));
    }
}
