package se.melnenex.sicstus.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class VMInstallsUtilsTest {

    @Test
    void storedInstallsKeepTheirNamesAndDefault() {
        IVMInstall stub = new VMInstall("SICStus stub", new File("/opt/sp/bin/sicstus"), new File("/opt/sp/lib/library"),
                null, true, true);
        IVMInstall other = new VMInstall(new File("/usr/local/sp/bin/sicstus"));
        VMInstalls read = VMInstallsUtils.parseString(VMInstallsUtils.createList(new VMInstalls(Arrays.asList(other, stub), stub)));
        IVMInstall readDefault = read.getDefaultVM();
        assertEquals("SICStus stub", readDefault.getName());
        assertEquals(new File("/opt/sp/lib/library"), readDefault.getLibraryDir());
        assertEquals(2, read.getVMInstalls().length);
    }
}
