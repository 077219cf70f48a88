/*
 * Checks the Open Predicate search end to end: a two-file project is built and indexed, the
 * projects to search are gathered from the model of b.pl, and each typed query is parsed and run
 * against those projects. Results become sorted "file:name/arity" strings, so the assertions do
 * not depend on the order in which findPredicates returns them.
 */
package se.melnenex.sicstus.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.indexer.WorkspaceIndexing;
import se.melnenex.sicstus.osgitest.InWorkspace;

/** Open predicate by name: the query typed by the user, looked up in the indexed projects. */
@InWorkspace
class CommandOpenPredicateTest {

    @Test
    void nameSlashArityFindsOnlyThatDefinition() throws Exception {
        IProject project = WorkspaceIndexing.createPrologProject("openpredicatetest",
            "a.pl", "lookup(X) :- X > 0.\nlookup(X, Y) :- Y is X + 1.\n",
            "b.pl", "start :- lookup(1), called_only(2).\n");
        WorkspaceIndexing.index(project);
        Set<IProject> projects = new LinkedHashSet<>();
        // The search starts from b.pl, which only calls into a.pl, and the gathered set holds just
        // this one project.
        CommandOpenPredicate.addProjectsToSearch(PrologCore.create(project.getFile("b.pl")).getModel(new NullProgressMonitor()), false, projects);
        assertEquals(Set.of(project), projects);

        // A name with /arity keeps only the clauses of that arity. A bare name matches both
        // lookup/1 and lookup/2.
        assertEquals("[a.pl:lookup/1]", found("lookup/1", projects));
        assertEquals("[a.pl:lookup/1, a.pl:lookup/2]", found("lookup", projects));
        // A predicate that is only called has no definition to open.
        assertEquals("[]", found("called_only", projects));
    }

    private static String found(String text, Set<IProject> projects) {
        List<String> found = new ArrayList<>();
        for (PrologModelPredicate p : CommandOpenPredicate.findPredicates(CommandOpenPredicate.Query.parse(text), projects, new NullProgressMonitor())) {
            found.add(p.getModel().getUnit().getFile().getName() + ":" + p.getName().getString() + "/" + p.getArity());
        }
        found.sort(null);
        return found.toString();
    }
}
