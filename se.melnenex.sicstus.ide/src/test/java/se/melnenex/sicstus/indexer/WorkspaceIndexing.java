package se.melnenex.sicstus.indexer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

import se.melnenex.sicstus.ide.PrologNature;

/**
 * Test helper for the in-workspace tests: a Prolog project with files, indexed by the indexer job
 * that the workbench would start (the OSGi test run has no workbench, so the model manager does
 * not start one).
 */
public final class WorkspaceIndexing {

    private WorkspaceIndexing() {
    }

    /** Creates a Prolog project holding the files (name, text, name, text, ...). */
    public static IProject createPrologProject(String name, String... namesAndTexts) throws CoreException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        project.create(null);
        project.open(null);
        IProjectDescription description = project.getDescription();
        description.setNatureIds(new String[] { PrologNature.ID });
        project.setDescription(description, null);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            IFile file = project.getFile(namesAndTexts[i]);
            file.create(new ByteArrayInputStream(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8)), true, null);
        }
        return project;
    }

    /** Makes a started indexer the default one, as the workbench's start-up does, once its first run is over. */
    public static PrologIndexerJob installDefaultIndexer() throws InterruptedException {
        PrologIndexerJob.defaultIndexer = new PrologIndexerJob();
        PrologIndexerJob.defaultIndexer.startIndexing();
        PrologIndexerJob.defaultIndexer.join();
        return PrologIndexerJob.defaultIndexer;
    }

    /** Indexes the project and waits for the indexer to publish its models. */
    public static void index(IProject project) throws InterruptedException {
        PrologIndexerJob indexer = new PrologIndexerJob();
        indexer.resourceNeedsIndexing(project);
        indexer.startIndexing();
        indexer.join();
    }
}
