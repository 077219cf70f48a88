/*
 * Builds and indexes a two-file Prolog project in which b.pl loads a.pl and calls helper/1 from
 * main/0. It then asks CallHierarchyView for helper's children the same way the view's tree
 * fetches them, and checks that the only caller is main/0 and that it belongs to b.pl. The test
 * relies on the workspace, so the indexing must finish before the model is read.
 */
package se.melnenex.sicstus.ui.views;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.progress.IDeferredWorkbenchAdapter;
import org.eclipse.ui.progress.IElementCollector;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.indexer.WorkspaceIndexing;
import se.melnenex.sicstus.osgitest.InWorkspace;
import se.melnenex.sicstus.scanner.Name;

/** The callers that the call hierarchy view shows for a predicate, found in the indexed workspace. */
@InWorkspace
class CallHierarchyViewTest {

    @Test
    void callersInAnotherFileBecomeChildren() throws Exception {
        IProject project = WorkspaceIndexing.createPrologProject("callhierarchytest",
            "a.pl", "helper(X) :- X > 0.\n",
            "b.pl", ":- ensure_loaded(a).\nmain :- helper(1).\nother :- true.\n");
        // Indexing comes before the model lookup so that the reference to helper in b.pl can be
        // found from a.pl.
        WorkspaceIndexing.index(project);
        PrologLoadUnitModel model = PrologCore.create(project.getFile("a.pl")).getModel(new NullProgressMonitor());

        CallHierarchyView view = new CallHierarchyView();
        CallHierarchyView.ModelElement root = view.makeInput(model.getLocalPredicate(Name.makeName("helper"), 1, Name.USER), null);
        List<Object> callers = new ArrayList<>();
        // As the view's DeferredTreeContentManager fetches the children of a node.
        root.getAdapter(IDeferredWorkbenchAdapter.class).fetchDeferredChildren(root, new IElementCollector() {
            @Override
            public void add(Object element, IProgressMonitor monitor) {
                callers.add(element);
            }

            @Override
            public void add(Object[] elements, IProgressMonitor monitor) {
                callers.addAll(List.of(elements));
            }

            @Override
            public void done() {
            }
        }, new NullProgressMonitor());
        assertEquals("[user:main/0]", callers.toString());
        // The caller's unit has to be b.pl, where main/0 is defined, not a.pl, where the callee is
        // defined.
        assertEquals(project.getFile("b.pl"), ((CallHierarchyView.ModelElement) callers.get(0)).getUnit().getFile());
    }
}
