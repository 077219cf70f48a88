/*
 * Checks that PrologCore recognises a DCG rule and a finite-domain clause even when each is
 * wrapped in the module qualifier m.
 */
package se.melnenex.sicstus.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.osgitest.InWorkspace;
import se.melnenex.sicstus.scanner.Name;

@InWorkspace
class PrologCoreTest {

    @Test
    void moduleQualifiedGrammarAndFiniteDomainRulesAreRecognised() {
        assertTrue(PrologCore.isDCGRule(PrologCore.readFromString("m:(greeting --> [hello]).")));
        // The term is built by hand as a Name.COLON term of m around a Name.PLUS_COLON term of x
        // and y, rather than parsed.
        assertTrue(PrologCore.isFiniteDomainClause(CallableTerm.create(Name.COLON, CallableTerm.create("m"),
                CallableTerm.create(Name.PLUS_COLON, CallableTerm.create("x"), CallableTerm.create("y")))));
    }
}
