/*
 * Checks that file search path variables set through FileSearchPathVariableManager survive a
 * restart, even when one of the changed values cannot be stored. The preference value they live
 * under is saved first and put back in the finally block, so the store is left as it was found.
 */
package se.melnenex.sicstus.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.osgitest.InWorkspace;

@InWorkspace
class FileSearchPathVariableManagerTest {

    /**
     * The preference key the manager's values are kept under; the test reads it and restores it
     * directly.
     */
    private static final String PREF_KEY = "se.melnenex.sicstus.fileSearchPaths";

    @Test
    void userVariablesAreKeptWhenOnePathCannotBeStored() throws CoreException {
        IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
        String saved = store.getString(PREF_KEY);
        try {
            FileSearchPathVariableManager manager = new FileSearchPathVariableManager(new String[0]);
            manager.startup(null);
            Map<String, String[]> changes = new HashMap<>();
            changes.put("mylib", new String[] { "/home/me/lib" });
            // Pasted from a UTF-16 file with its byte order mark swapped
            changes.put("pasted", new String[] { "\ufffe/home/me/tools" });
            // Both entries go in one call, so a failure with one of them must not drop the other.
            manager.setValues(changes);

            // As at the next start
            FileSearchPathVariableManager restarted = new FileSearchPathVariableManager(new String[0]);
            // A second manager that starts from the store sees only what setValues actually wrote
            // there.
            restarted.startup(null);
            // Only mylib is checked, and its stored value must be exactly the one path given.
            assertArrayEquals(new String[] { "/home/me/lib" }, restarted.getValues("mylib"));
        } finally {
            store.setValue(PREF_KEY, saved);
        }
    }
}
