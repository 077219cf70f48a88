/*
 * Creates the Problem Severities page in a Shell and finds the combo placed right after the
 * foreign-symbol error's label. It selects that combo's fourth entry and fires a Selection event,
 * then checks that performOk stores Severity.IGNORE's name under the error's severity key. The
 * preference is reset and the shell disposed in finally.
 */
package se.melnenex.sicstus.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.Severity;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.osgitest.InWorkspace;

/** A severity chosen on the Problem Severities page is what OK stores. */
@InWorkspace
class ProblemSeveritiesPreferencePageTest {

    @Test
    void chosenSeverityOfForeignSymbolIsStored() {
        IError error = IProblemRequestor.E_FOREIGN_SYMBOL_NOT_DEFINED;
        IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
        ProblemSeveritiesPreferencePage page = new ProblemSeveritiesPreferencePage();
        page.init(null);
        Shell shell = new Shell();
        try {
            page.createControl(shell);
            Combo combo = comboAfter(shell, error.getDescription());
            combo.select(3); // Ignore
            // In SWT, select() alone fires no listeners, so the event is sent by hand for the page
            // to record the choice.
            combo.notifyListeners(SWT.Selection, new Event());
            assertTrue(page.performOk());
            // Reads back from the same plug-in store the page writes to.
            assertEquals(Severity.IGNORE.getName(), store.getString(error.getSeverityPreferenceKey()));
        } finally {
            shell.dispose();
            store.setToDefault(error.getSeverityPreferenceKey());
        }
    }

    /** The combo that follows the first label with this text. */
    private static Combo comboAfter(Control control, String label) {
        // Searches depth first: within each Composite, a Label with exactly this text whose next
        // sibling is a Combo wins; otherwise each child's subtree is searched in order, and null
        // means no match.
        if (control instanceof Composite composite) {
            Control[] children = composite.getChildren();
            for (int i = 0; i < children.length; i++) {
                if (children[i] instanceof Label l && label.equals(l.getText()) && i + 1 < children.length
                    && children[i + 1] instanceof Combo combo) {
                    return combo;
                }
                Combo found = comboAfter(children[i], label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
