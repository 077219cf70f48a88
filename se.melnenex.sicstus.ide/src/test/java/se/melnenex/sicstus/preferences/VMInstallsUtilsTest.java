/*
 * Checks that VMInstallsUtils writes a list of installs and reads it back with names, library
 * folder and default. A nested class, run only in the workspace run, checks that EditInstallDialog
 * builds an install from an entered executable path.
 */
package se.melnenex.sicstus.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.osgitest.InWorkspace;

class VMInstallsUtilsTest {

    @Test
    void storedInstallsKeepTheirNamesAndDefault() {
        // The named install with a library folder is the default but listed second, so the
        // read-back default cannot come from list position alone.
        IVMInstall stub = new VMInstall("SICStus stub", new File("/opt/sp/bin/sicstus"), new File("/opt/sp/lib/library"),
                null, true, true);
        // Built from its executable alone, so it takes whatever name and library folder that
        // constructor gives.
        IVMInstall other = new VMInstall(new File("/usr/local/sp/bin/sicstus"));
        VMInstalls read = VMInstallsUtils.parseString(VMInstallsUtils.createList(new VMInstalls(Arrays.asList(other, stub), stub)));
        IVMInstall readDefault = read.getDefaultVM();
        assertEquals("SICStus stub", readDefault.getName());
        assertEquals(new File("/opt/sp/lib/library"), readDefault.getLibraryDir());
        assertEquals(2, read.getVMInstalls().length);
    }

    /** In the workbench's display. */
    @Nested
    @InWorkspace
    class InWorkspaceTests {

        @Test
        void aNewConfigurationTakesTheEnteredExecutable() throws Exception {
            // An empty temporary file marked executable, deleted in finally; the dialog must take
            // the entered path as the install location.
            final File exe = Files.createTempFile("sicstus", "").toFile();
            exe.setExecutable(true);
            final Shell shell = new Shell();
            try {
                final EditInstallDialog dialog = new EditInstallDialog(shell, null, Set.of());
                dialog.setVariableValue(exe.getAbsolutePath());
                assertEquals(exe, dialog.getVMInstall().getInstallLocation());
            } finally {
                shell.dispose();
                exe.delete();
            }
        }
    }
}
