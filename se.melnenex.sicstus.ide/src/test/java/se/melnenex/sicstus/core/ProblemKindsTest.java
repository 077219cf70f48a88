/*
 * Checks the problem kinds of IProblemRequestor. It tests that a message with bound format
 * arguments reads the same when asked with no arguments, and which default severity the plug-in's
 * preference store gives several kinds.
 */
package se.melnenex.sicstus.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.osgitest.InWorkspace;

/** The messages and the severities that problem kinds give in the Problems view and the editor. */
@InWorkspace
class ProblemKindsTest {

    @Test
    void messageKeepsItsBoundArgumentsAndQuotes() {
        // The single argument java fills the format, and the message keeps the quotes around c.
        IError invalidLanguage = new ErrorWithFormatArgs(IProblemRequestor.E_INVALID_FOREIGN_LANGUAGE, "java");
        assertEquals("Invalid language (java). Only 'c' allowed.", invalidLanguage.getMessage());
        // An enclosing error asks with no arguments, as getNumberOfMessageArguments tells it to.
        assertEquals(invalidLanguage.getMessage(), invalidLanguage.getMessage(IProblemRequestor.EMPTY_FORMAT_ARGS));
    }

    @Test
    void eachKindHasItsOwnSeverity() {
        IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
        // Severities are compared by name and read with getDefaultString, so any value the user
        // has set does not matter.
        assertEquals(Severity.ERROR.getName(),
                     store.getDefaultString(IProblemRequestor.E_DUPLICATE_MODULE_EXPORT.getSeverityPreferenceKey()));
        assertEquals(Severity.WARNING.getName(),
                     store.getDefaultString(IProblemRequestor.E_DUPLICATE_MODULE_IMPORT.getSeverityPreferenceKey()));
        // These two kinds share one preference key, so a single setting governs both of them.
        assertEquals(IProblemRequestor.E_EXPORTED_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT.getSeverityPreferenceKey(),
                     IProblemRequestor.E_INFERRED_MODE_RED_CUT_EXPORTED.getSeverityPreferenceKey());
    }
}
