/*
 * Runs in the workspace test run and checks PrologProfileUtils. A profile entry for a predicate of
 * a project file must count as the user's code both while a working copy of the file is open and
 * after it is discarded. Coverage data with no items must survive serializing and parsing. The
 * profile tests create a project, install the default indexer, wait for it before asking, and
 * uninstall it in finally.
 */
package se.melnenex.sicstus.launching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashMap;

import org.eclipse.core.resources.IFile;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.coverage.CoverageData;
import se.melnenex.sicstus.core.coverage.CoverageItem;
import se.melnenex.sicstus.core.coverage.ProfileData;
import se.melnenex.sicstus.indexer.PrologIndexerJob;
import se.melnenex.sicstus.indexer.WorkspaceIndexing;
import se.melnenex.sicstus.osgitest.InWorkspace;

/** Profile data of a project file counts as the user's code, while its editor is open and after it was closed; saved coverage data reads back. */
@InWorkspace
class PrologProfileUtilsTest {

    @Test
    void predicateOfProjectFileClosedInEditorIsMyCode() throws Exception {
        // Each test uses its own project name, so the two projects do not clash in the workspace.
        IFile file = WorkspaceIndexing.createPrologProject("profilemycodetest", "fam.pl", "parent(tom, bob).\n").getFile("fam.pl");
        PrologIndexerJob indexer = WorkspaceIndexing.installDefaultIndexer();
        try {
            // The file opened and closed in an editor, as the editor's document provider does.
            IPrologLoadUnitHandle unit = PrologCore.create(file);
            unit.becomeWorkingCopy(null, null);
            unit.discardWorkingCopy();
            // Joined so the indexer has processed the file before the profile lookup.
            indexer.join();
            assertFalse(isNotMyCode(file));
        } finally {
            PrologIndexerJob.uninstallDefault();
        }
    }

    @Test
    void predicateOfProjectFileOpenInEditorIsMyCode() throws Exception {
        IFile file = WorkspaceIndexing.createPrologProject("profilemycodeopentest", "fam.pl", "parent(tom, bob).\n").getFile("fam.pl");
        PrologIndexerJob indexer = WorkspaceIndexing.installDefaultIndexer();
        IPrologLoadUnitHandle unit = PrologCore.create(file);
        try {
            unit.becomeWorkingCopy(null, null);
            indexer.join();
            assertFalse(isNotMyCode(file));
        } finally {
            // Discarded only after the assertion, so the check sees the working copy still open.
            unit.discardWorkingCopy();
            PrologIndexerJob.uninstallDefault();
        }
    }

    @Test
    void savedCoverageWithoutItemsReadsBack() {
        // Built from an empty map, no items and null, then serialized to text and parsed back.
        String saved = PrologProfileUtils.serializeToString(new CoverageData(new HashMap<>(), new CoverageItem[0], null));
        CoverageData read = PrologProfileUtils.parseCoverageData(PrologCore.readFromString(saved), null);
        assertEquals(0, read.getItems().length);
    }

    /**
     * Builds sp42 text with one counter for user:parent/2 and the file's absolute location as its
     * only file, parses it, and asks whether that single item is not the user's code; the location
     * ties the counter to the project file.
     */
    private static boolean isNotMyCode(IFile file) {
        ProfileData data = PrologProfileUtils.parseProfile(PrologCore.readFromString(
            "sp42([(user:parent/2)-counter([],0,0,det(4))],['" + file.getLocation() + "'])."), null);
        return data.isNotMyCode(data.getItems()[0]);
    }
}
