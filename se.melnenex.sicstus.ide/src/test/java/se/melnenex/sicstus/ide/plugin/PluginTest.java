package se.melnenex.sicstus.ide.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import se.melnenex.sicstus.osgitest.InWorkspace;

/** The started plug-in and the preference defaults that its initializer gives. */
@InWorkspace
class PluginTest {

    @Test
    void startedPluginHasItsDefaultsAheadOfTheEditors() {
        Plugin plugin = Plugin.getDefault();
        assertEquals(Bundle.ACTIVE, plugin.getBundle().getState());
        // Filled in by the PreferenceInitializer that plugin.xml names.
        assertEquals(8, plugin.getPreferenceStore().getDefaultInt("P_DEFAULT_INDENT"));
        assertEquals("ISO-8859-1", plugin.getPreferenceStore().getDefaultString("P_SICSTUS_EMACS_ENCODING"));

        // The editors read the plug-in's own values before the text editors' ones.
        assertEquals(8, plugin.getCombinedPreferenceStore().getInt("tabWidth"));
    }
}
