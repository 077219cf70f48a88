/*
 * Builds the model of one Prolog module file in a fresh workspace project, the way the indexer
 * builds it, and checks its predicates, directives and clause counts. It then runs the late
 * problem pass, which fills in the determinacy inferred for each predicate, and checks those
 * domains. The model is built once before all tests and shared. The last test makes a second file
 * in the same project, so it depends on buildModel having run.
 */
package se.melnenex.sicstus.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.osgitest.InWorkspace;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Operators;

/** The model of a workspace file, built as the indexer builds it (runs in the OSGi test run). */
@InWorkspace
class PrologLoadUnitModelTest {

    /**
     * The module exports first/2 and member_of/2. counter/1 is only declared dynamic, while
     * parent/2 and ancestor/2 stay local.
     */
    private static final String SOURCE = String.join("\n",
        ":- module(m, [first/2, member_of/2]).",
        ":- dynamic counter/1.",
        "",
        "first([X|_], X) :- !.",
        "",
        "member_of(X, [X|_]).",
        "member_of(X, [_|Xs]) :- member_of(X, Xs).",
        "",
        "parent(tom, bob). parent(bob, ann). parent(bob, pat).",
        "ancestor(X, Y) :- parent(X, Y).",
        "ancestor(X, Y) :- parent(X, Z), ancestor(Z, Y).",
        "");

    /**
     * Shared by every test and built once in buildModel, so tests must not assume a model with no
     * problem pass run on it.
     */
    private static PrologLoadUnitModel model;

    @BeforeAll
    static void buildModel() throws CoreException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("modeltest");
        // A project has to be created and opened before a file can be made in it.
        project.create(null);
        project.open(null);
        IFile file = project.getFile("m.pl");
        // The source is given as UTF-8 bytes, and force is true.
        file.create(new ByteArrayInputStream(SOURCE.getBytes(StandardCharsets.UTF_8)), true, null);
        IPrologLoadUnitHandle unit = PrologCore.create(file);
        // The load context supplies the operator table the file is read with.
        model = unit.getModel(new LoadContext(new Operators(1)), new NullProgressMonitor());
    }

    @Test
    void fileWithModuleDirectiveAndClausesBecomesModel() {
        assertNotNull(model.getModule(Name.makeName("m")));
        TreeSet<String> preds = new TreeSet<>();
        for (PrologModelPredicate pred : model.getLocalPredicates()) {
            preds.add(pred.getName() + "/" + pred.getArity() + " in " + pred.getModule() + (pred.isExported() ? " exported" : ""));
        }
        // A sorted set fixes the order; counter/1 shows up from its dynamic declaration alone,
        // with no clauses.
        assertEquals("[ancestor/2 in m, counter/1 in m, first/2 in m exported, member_of/2 in m exported, parent/2 in m]", preds.toString());
        // The two directives are the module declaration and the dynamic declaration.
        assertEquals(2, model.getDirectives().length, Arrays.toString(model.getDirectives()));
        // Both member_of clauses count toward its predicate.
        assertEquals(2, model.getLocalPredicate(Name.makeName("member_of"), 2, Name.makeName("m")).getClausesCount());
    }

    @Test
    void reportingTheProblemsInfersDeterminacy() {
        // As the post-indexing job does when it makes the markers.
        model.propagateLateProblems(new CollectingProblemRequestor(), new NullProgressMonitor());
        // The domains are only available once the late problem pass above has run.
        DeterminismAnalyzer.NumberOfSolutionsDomain first =
            DeterminismAnalyzer.getPredicateDomain(model.getLocalPredicate(Name.makeName("first"), 2, Name.makeName("m")));
        DeterminismAnalyzer.NumberOfSolutionsDomain memberOf =
            DeterminismAnalyzer.getPredicateDomain(model.getLocalPredicate(Name.makeName("member_of"), 2, Name.makeName("m")));
        // first/2 ends its only clause with a cut, so it is determinate, while both member_of/2
        // clauses can match the same call.
        assertFalse(first.isNondeterminate(), String.valueOf(first));
        assertTrue(memberOf.isNondeterminate(), String.valueOf(memberOf));
        // Recursive, with heads that cannot fail: once inferred to never succeed.
        DeterminismAnalyzer.NumberOfSolutionsDomain ancestor =
            DeterminismAnalyzer.getPredicateDomain(model.getLocalPredicate(Name.makeName("ancestor"), 2, Name.makeName("m")));
        // The domain is compared by equality with the ZERO_OR_MORE constant, not by querying its
        // flags.
        assertEquals(DeterminismAnalyzer.NumberOfSolutionsDomain.ZERO_OR_MORE, ancestor);
    }

    @Test
    void aCallWithAFirstArgumentNoClauseHasMayFailInTheClausesWithoutOne() throws CoreException {
        IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject("modeltest").getFile("small.pl");
        file.create(new ByteArrayInputStream("small(zero) :- !.\nsmall(N) :- N < 10.\n".getBytes(StandardCharsets.UTF_8)), true, null);
        // The new file is in the same project that buildModel created, and it has no module
        // directive.
        PrologLoadUnitModel small = PrologCore.create(file).getModel(new LoadContext(new Operators(1)), new NullProgressMonitor());
        small.propagateLateProblems(new CollectingProblemRequestor(), new NullProgressMonitor());
        // small(20) fails.
        DeterminismAnalyzer.NumberOfSolutionsDomain domain =
            DeterminismAnalyzer.getPredicateDomain(small.getLocalPredicate(Name.makeName("small"), 1, Name.makeName("user")));
        // With no module directive the predicate lives in user. mayFail holds because only the
        // first clause takes zero, and the second clause's N < 10 can fail.
        assertTrue(domain.mayFail(), String.valueOf(domain));
    }
}
