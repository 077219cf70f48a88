package se.melnenex.sicstus.indexer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.osgitest.InWorkspace;

/** Indexing a file leaves its problems and tasks as markers on it. */
@InWorkspace
class PrologIndexerJobTest {

    @Test
    void undefinedCallAndTodoCommentBecomeMarkers() throws Exception {
        IFile file = WorkspaceIndexing.createPrologProject("indexermarkertest",
            "m.pl", "p :- not_defined_anywhere(1).\n% TODO finish p\n").getFile("m.pl");
        WorkspaceIndexing.index(file.getProject());
        // The markers are made by the post-indexing jobs that the indexer schedules.
        Set<String> expected = Set.of("se.melnenex.sicstus.ide.indexerProblem@5", "se.melnenex.sicstus.ide.indexerTask@32");
        Set<String> found = new TreeSet<>();
        for (long end = System.currentTimeMillis() + 30000; !found.containsAll(expected) && System.currentTimeMillis() < end; Thread.sleep(100)) {
            found.clear();
            for (IMarker marker : file.findMarkers("se.melnenex.sicstus.ide.anyIndexerMarker", true, IResource.DEPTH_ZERO)) {
                found.add(marker.getType() + "@" + marker.getAttribute(IMarker.CHAR_START, -1));
            }
        }
        // The call at offset 5 and the comment at offset 32 (the missing Emacs mode line gives a warning at 0).
        assertTrue(found.containsAll(expected), found.toString());
    }
}
