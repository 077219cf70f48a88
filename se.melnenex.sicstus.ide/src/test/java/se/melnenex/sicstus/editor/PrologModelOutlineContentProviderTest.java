/*
 * Builds the model of a three-clause file and attaches the outline content provider to a
 * TreeViewer, with the file's load-unit handle as input. It then reads the provider's top-level
 * elements and their children directly. Each top-level element is taken as a predicate and
 * reported with its child count. The list is sorted because the provider's order is not asserted.
 */
package se.melnenex.sicstus.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.osgitest.InWorkspace;
import se.melnenex.sicstus.scanner.Operators;

/** The outline of a file: its predicates, and below each its clauses. */
@InWorkspace
class PrologModelOutlineContentProviderTest {

    @Test
    void outlineOfUnitShowsPredicatesWithTheirClauses() throws Exception {
        final String source = "a(1).\na(2).\nb :- a(_).\n";
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("outlinetest");
        project.create(null);
        project.open(null);
        IFile file = project.getFile("o.pl");
        file.create(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)), true, null);
        IPrologLoadUnitHandle unit = PrologCore.create(file);
        unit.getModel(new LoadContext(new Operators(1)), new NullProgressMonitor());
        Shell shell = new Shell();
        try {
            TreeViewer viewer = new TreeViewer(shell);
            PrologModelOutlineContentProvider provider = new PrologModelOutlineContentProvider(viewer);
            viewer.setContentProvider(provider);
            // Setting the input through the viewer hands the handle to the provider, as the
            // outline does, before getElements is called with it.
            viewer.setInput(unit);
            List<String> outline = new ArrayList<>();
            for (Object element : provider.getElements(unit)) {
                PrologModelPredicate predicate = (PrologModelPredicate) element;
                outline.add(predicate.getName() + "/" + predicate.getArity() + ":" + provider.getChildren(predicate).length);
            }
            outline.sort(null);
            // a/1 has two clauses and b/0 has one. The call a(_) inside b adds no entry of its
            // own.
            assertEquals("[a/1:2, b/0:1]", outline.toString());
        } finally {
            shell.dispose();
        }
    }
}
