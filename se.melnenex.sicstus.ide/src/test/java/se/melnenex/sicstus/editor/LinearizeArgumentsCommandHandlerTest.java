/*
 * Checks that Linearize Arguments reports clauses it cannot rewrite through the RefactoringStatus,
 * since an exception would fail the test. For each clause the caret is put at its start, the
 * enclosing model element is found, and createReplacement is called. A fact and a grammar rule
 * each give a null replacement with a fatal error. The rule q(X) :- r(X) gives a replacement and
 * no fatal error.
 */
package se.melnenex.sicstus.editor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.Document;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.osgitest.InWorkspace;

/** Linearize arguments on clauses whose head arguments need no new goal. */
@InWorkspace
class LinearizeArgumentsCommandHandlerTest {

    @Test
    void clausesWithNothingToLinearizeGiveAStatusNotAnException() throws Exception {
        String source = "p(X, Y).\na --> b.\nq(X) :- r(X).\n";
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("linearizeargumentstest");
        project.create(null);
        project.open(null);
        IFile file = project.getFile("l.pl");
        file.create(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)), true, null);
        NullProgressMonitor monitor = new NullProgressMonitor();
        PrologLoadUnitModel model = PrologCore.create(file).getModel(monitor);
        Document document = new Document(source);

        // A fact and a DCG rule: refused with a fatal error.
        for (String clause : new String[] {"p(X, Y)", "a -->"}) {
            RefactoringStatus status = new RefactoringStatus();
            assertNull(replacement(source.indexOf(clause), document, model, status, monitor), clause);
            assertTrue(status.hasFatalError(), clause);
        }
        // A plain rule still gets a replacement.
        RefactoringStatus status = new RefactoringStatus();
        assertNotNull(replacement(source.indexOf("q(X)"), document, model, status, monitor));
        assertFalse(status.hasFatalError(), status.toString());
    }

    /**
     * Only whether a replacement exists is asserted, so the result is returned as a plain Object.
     */
    private static Object replacement(int offset, Document document, PrologLoadUnitModel model,
            RefactoringStatus status, NullProgressMonitor monitor) throws Exception {
        RefactoringCommandUtil.SelectionInfo info = RefactoringCommandUtil.selectionInfo(offset, model, monitor);
        return LinearizeArgumentsCommandHandler.createReplacement(null, null, document, model,
            info.getPrologModelTextElement(), status, monitor);
    }
}
