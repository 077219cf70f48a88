package se.melnenex.sicstus.indexer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.osgitest.InWorkspace;

/** Indexing a file leaves its problems and tasks as markers on it, also while it is open in an editor. */
@InWorkspace
class PrologIndexerJobTest {

    @Test
    void undefinedCallAndTodoCommentBecomeMarkers() throws Exception {
        IFile file = WorkspaceIndexing.createPrologProject("indexermarkertest",
            "m.pl", "p :- not_defined_anywhere(1).\n% TODO finish p\n").getFile("m.pl");
        WorkspaceIndexing.index(file.getProject());
        // The call at offset 5 and the comment at offset 32 (the missing Emacs mode line gives a warning at 0).
        Set<String> expected = Set.of("se.melnenex.sicstus.ide.indexerProblem@5", "se.melnenex.sicstus.ide.indexerTask@32");
        Set<String> found = awaitMarkers(file, expected);
        assertTrue(found.containsAll(expected), found.toString());
    }

    @Test
    void savedWorkingCopyGetsMarkersOfItsNewText() throws Exception {
        IFile file = WorkspaceIndexing.createPrologProject("indexerworkingcopytest", "m.pl", "p :- true.\n").getFile("m.pl");
        WorkspaceIndexing.index(file.getProject());
        PrologIndexerJob indexer = WorkspaceIndexing.installDefaultIndexer();
        IPrologLoadUnitHandle unit = PrologCore.create(file);
        try {
            // The editor's path: open, edit (the buffer follows the file here), reconcile, save.
            unit.becomeWorkingCopy(null, null);
            indexer.join();
            file.setContents(new ByteArrayInputStream("p :- not_defined_anywhere(1).\n".getBytes(StandardCharsets.UTF_8)), true, false, null);
            unit.reconcile(null, false);
            indexer.resourceNeedsIndexing(file);
            indexer.join();
            Set<String> found = awaitMarkers(file, Set.of("se.melnenex.sicstus.ide.indexerProblem@5"));
            assertTrue(found.contains("se.melnenex.sicstus.ide.indexerProblem@5"), found.toString());
        } finally {
            unit.discardWorkingCopy();
            PrologIndexerJob.uninstallDefault();
        }
    }

    /** The markers are made by the post-indexing jobs that the indexer schedules, so they are waited for. */
    private static Set<String> awaitMarkers(IFile file, Set<String> expected) throws Exception {
        Set<String> found = new TreeSet<>();
        for (long end = System.currentTimeMillis() + 30000; !found.containsAll(expected) && System.currentTimeMillis() < end; Thread.sleep(100)) {
            found.clear();
            for (IMarker marker : file.findMarkers("se.melnenex.sicstus.ide.anyIndexerMarker", true, IResource.DEPTH_ZERO)) {
                found.add(marker.getType() + "@" + marker.getAttribute(IMarker.CHAR_START, -1));
            }
        }
        return found;
    }
}
