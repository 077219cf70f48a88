/*
 * Builds the License preference page in a new Shell with the site and code preferences set and the
 * expiry left empty. It then checks that the page is invalid and shows the standard
 * StringFieldEditor error message. In finally, the shell is disposed and both preferences are
 * reset to their defaults.
 */
package se.melnenex.sicstus.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.osgitest.InWorkspace;

/** The License page's own field rule: it stays invalid while a field is empty. */
@InWorkspace
class LicensePreferencePageTest {

    @Test
    void anEmptyFieldKeepsThePageInvalid() {
        IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
        store.setValue(PreferenceConstants.P_SICSTUS_LICENSE_SITE, "site");
        store.setValue(PreferenceConstants.P_SICSTUS_LICENSE_CODE, "code");
        LicensePreferencePage page = new LicensePreferencePage();
        page.init(null);
        Shell shell = new Shell();
        try {
            // createControl builds the field editors, which load the two stored values, so only
            // the expiry field is empty.
            page.createControl(shell);
            // Expires is empty
            assertFalse(page.isValid());
            assertEquals(JFaceResources.getString("StringFieldEditor.errorMessage"), page.getErrorMessage());
        } finally {
            shell.dispose();
            store.setToDefault(PreferenceConstants.P_SICSTUS_LICENSE_SITE);
            store.setToDefault(PreferenceConstants.P_SICSTUS_LICENSE_CODE);
        }
    }
}
