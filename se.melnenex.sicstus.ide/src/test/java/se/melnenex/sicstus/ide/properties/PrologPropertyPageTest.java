/*
 * Drives PrologPropertyPage for a file outside a workbench. The page is built in a bare shell,
 * check boxes are found by their label and set, and performOk stores them. The model manager is
 * then asked what it holds for the file. One test checks that ticked Preferred and Ignore land on
 * that file alone, the other that a box unticked after a first OK is written back as unticked.
 */
package se.melnenex.sicstus.ide.properties;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.indexer.WorkspaceIndexing;
import se.melnenex.sicstus.osgitest.InWorkspace;

/** Ticking boxes of a file's Prolog property page and pressing OK, as the model manager then sees the file. */
@InWorkspace
class PrologPropertyPageTest {

    @Test
    void okStoresTickedPreferredAndIgnoreOnTheFileOnly() throws Exception {
        IProject project = WorkspaceIndexing.createPrologProject("propertypagetest", "a.pl", "a.\n", "b.pl", "b.\n");
        IFile file = project.getFile("a.pl");
        PrologPropertyPage page = new PrologPropertyPage();
        page.setElement(file);
        Shell shell = new Shell();
        try {
            // The controls have to exist before any box can be found and set.
            page.createControl(shell);
            tick(shell, "Preferred");
            tick(shell, "Ignore");
            // performOk returns true when the page accepts the OK.
            assertTrue(page.performOk());
        } finally {
            shell.dispose();
        }
        PrologModelManager manager = PrologModelManager.getPrologModelManager();
        assertTrue(manager.isPreferred(file));
        assertTrue(manager.isIgnored(file));
        // The untouched box keeps its value, and the other file keeps the defaults.
        assertTrue(manager.isIndexed(file));
        // b.pl is in the same project, so this shows the settings are stored for the one file and
        // not for the project.
        assertFalse(manager.isIgnored(project.getFile("b.pl")) || manager.isPreferred(project.getFile("b.pl")));
    }

    @Test
    void untickingAfterApplyIsStored() throws Exception {
        IFile file = WorkspaceIndexing.createPrologProject("propertypagereverttest", "a.pl", "a.\n").getFile("a.pl");
        PrologPropertyPage page = new PrologPropertyPage();
        page.setElement(file);
        Shell shell = new Shell();
        try {
            page.createControl(shell);
            tick(shell, "Preferred");
            assertTrue(page.performOk()); // Apply
            // After true has been stored, the next performOk must write false rather than leave
            // the earlier value.
            select(shell, "Preferred", false);
            assertTrue(page.performOk());
        } finally {
            shell.dispose();
        }
        assertFalse(PrologModelManager.getPrologModelManager().isPreferred(file));
    }

    private static boolean tick(Control control, String text) {
        return select(control, text, true);
    }

    /**
     * Searches the widget tree depth-first from control for the first Button whose text equals
     * text. It sets that button's selection and returns true, or returns false when none matches.
     * setSelection changes the state without sending a selection event.
     */
    private static boolean select(Control control, String text, boolean selected) {
        if (control instanceof Button button && text.equals(button.getText())) {
            button.setSelection(selected);
            return true;
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                // Stops at the first match, so a later button with the same label is left alone.
                if (select(child, text, selected)) {
                    return true;
                }
            }
        }
        return false;
    }
}
