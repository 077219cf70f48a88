/*
 * Checks how PrologVariable presents a parsed term as a debugger value. A compound with one
 * argument and a one-element list each expose one child variable holding the element. The term is
 * read by the plug-in's own scanner and parser, with no debug target.
 */
package se.melnenex.sicstus.debug.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.debug.core.model.IValue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.ide.plugin.TestPlugin;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Parser;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.TokenStream;

class PrologVariableTest {

	/** The parser reads its settings from the plug-in's preference store. */
	@BeforeAll
	static void installPlugin() throws Exception {
		// Installed once for the class, before any test parses a term.
		TestPlugin.install();
	}

	/** The value of a variable bound to the term, as the Variables view shows it. */
	private static IValue value(String term) throws Exception {
		// The scanner reads the term text straight from the string passed in.
		Scanner scanner = Scanner.builder().withImpliedEnd(true).withSource(term).build();
		// The variable is named X and has a null debug target, and only its value is used.
		return new PrologVariable((PrologDebugTarget) null, "X", new Parser(new TokenStream(scanner), new Operators(1, true)).nextTerm(false), false).getValue();
	}

	@Test
	void aTermWithOneArgumentAndAListOfOneElementShowTheirElement() throws Exception {
		// f(a) and [a] differ in shape, yet both must give one child whose value string is a.
		for (String term : new String[] { "f(a).", "[a]." }) {
			IValue value = value(term);
			assertTrue(value.hasVariables(), term);
			assertEquals(1, value.getVariables().length, term);
			assertEquals("a", value.getVariables()[0].getValue().getValueString(), term);
		}
	}
}
