/*
 * Renames helper to positive through RenamePredicateRefactoring2 and checks that both the
 * definition in a.pl and the call in b.pl, which loads a.pl, are rewritten. The project is indexed
 * first so the loading file is known, and the selection is worked out as the command handler does.
 * The LTK steps then run in order: initial checks, new name, final checks, change creation,
 * validation and perform.
 */
package se.melnenex.sicstus.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.indexer.WorkspaceIndexing;
import se.melnenex.sicstus.osgitest.InWorkspace;

/** Rename predicate, the implementation that the rename command uses by default, across two files. */
@InWorkspace
class RenamePredicateRefactoring2Test {

    /**
     * Reads the file back as UTF-8, the charset createPrologProject writes with, and closes the
     * stream afterwards.
     */
    private static String text(IFile file) throws Exception {
        try (InputStream in = file.getContents(true)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void renamingDefinitionRenamesCallInLoadingFile() throws Exception {
        String a = "helper(X) :- X > 0.\n";
        IProject project = WorkspaceIndexing.createPrologProject("renametest",
            "a.pl", a,
            "b.pl", ":- ensure_loaded(a).\nmain :- helper(1), other.\nother.\n");
        WorkspaceIndexing.index(project);
        NullProgressMonitor monitor = new NullProgressMonitor();
        PrologLoadUnitModel model = PrologCore.create(project.getFile("a.pl")).getModel(monitor);
        // The selection as the command handler takes it, the cursor on the head.
        RefactoringCommandUtil.SelectionInfo info = RefactoringCommandUtil.selectionInfo(a.indexOf("helper") + 1, model, monitor);
        RenamePredicateRefactoring2 refactoring = new RenamePredicateRefactoring2(model, info.getPrologModelTextElement(),
            info.getPrologModelTerm(), info.getIQualifiedFunctorReference());

        // The statuses of all three stages are merged, so one assertion reports every problem
        // found.
        RefactoringStatus status = refactoring.checkInitialConditions(monitor);
        status.merge(refactoring.setNewName("positive"));
        status.merge(refactoring.checkFinalConditions(monitor));
        assertFalse(status.hasError(), status.toString());
        Change change = refactoring.createChange(monitor);
        // The LTK change contract wants this before isValid, which then tells whether the files
        // still match the state recorded here.
        change.initializeValidationData(monitor);
        assertFalse(change.isValid(monitor).hasFatalError());
        change.perform(monitor);

        // Only the name changes. The arguments, the body, the ensure_loaded directive and the
        // unrelated predicate other stay as they were.
        assertEquals("positive(X) :- X > 0.\n", text(project.getFile("a.pl")));
        assertEquals(":- ensure_loaded(a).\nmain :- positive(1), other.\nother.\n", text(project.getFile("b.pl")));
    }
}
