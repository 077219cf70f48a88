/*
 * Holds the settings a scanner reads: an operator table, a strict ISO flag and a flag for legacy
 * character classification. All three are final and exposed only through getters.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.utils.Utils;

public class Syntax {

    private final boolean iLegacyCharClassification;
    private final boolean iStrictISO;
    private final Operators iOperators;

    public Syntax(Operators operators, boolean strictISO, boolean legacyCharClassification) {
        assert Utils.invariant(operators!=null);
        // Keeps its own Operators, built from the argument with the flag true, rather than the
        // caller's instance.
        iOperators = new Operators(operators, true);
        iStrictISO = strictISO;
        iLegacyCharClassification = legacyCharClassification;
    }

    /**
     * Same as the three-argument form, with legacy character classification turned off.
     */
    public Syntax(Operators operators, boolean strictISO) {
        this(operators, strictISO, false);
    }

    public boolean getLegacyCharClassification() {
        return iLegacyCharClassification;
    }

    public boolean getStrictISO() {
        return iStrictISO;
    }

    public Operators getOperators() {
        return iOperators;
    }


}
