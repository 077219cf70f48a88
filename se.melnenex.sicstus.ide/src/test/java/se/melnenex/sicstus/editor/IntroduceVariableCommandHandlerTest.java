/*
 * Replays the Introduce Variable command step by step without an editor. The selection is resolved
 * to its enclosing model element and to the selected term. The handler then builds a replacement
 * region and text, and that replacement is applied as a text refactoring. One RefactoringStatus
 * collects problems from both createReplacement and performRefactoring, so it is checked only
 * after both have run. The result is read back from the workspace file, which shows the change
 * reached the file and not only the in-memory Document.
 */
package se.melnenex.sicstus.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.ReplaceTextRefactoring;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.osgitest.InWorkspace;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Pair;

/** Extract variable: the selected subterm becomes a variable bound by a unification before its goal. */
@InWorkspace
class IntroduceVariableCommandHandlerTest {

    @Test
    void selectedSubtermIsBoundToNewVariableBeforeItsGoal() throws Exception {
        String source = "p(X) :- q(f(X, 1)).\n";
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("introducevariabletest");
        project.create(null);
        project.open(null);
        IFile file = project.getFile("v.pl");
        file.create(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)), true, null);
        NullProgressMonitor monitor = new NullProgressMonitor();
        PrologLoadUnitModel model = PrologCore.create(file).getModel(monitor);
        Document document = new Document(source);

        // The steps of the command, with f(X, 1) selected.
        int offset = source.indexOf("f(");
        // In this source "f(" begins at offset 10, so the selection covers offsets 10 to 16,
        // exactly "f(X, 1)".
        int length = "f(X, 1)".length();
        RefactoringCommandUtil.SelectionInfo info = RefactoringCommandUtil.selectionInfo(offset, model, monitor);
        // The element is found from the start offset alone. The term is then picked within it by
        // both offset and length.
        Term selected = RefactoringCommandUtil.selectedTerm(offset, length, info.getPrologModelTextElement());
        RefactoringStatus status = new RefactoringStatus();
        Pair<IRegion, String> replacement = IntroduceVariableCommandHandler.createReplacement(selected, document, model,
            info.getPrologModelTextElement(), status);
        ReplaceTextRefactoring refactoring = new ReplaceTextRefactoring("Introduce Variable", replacement.getA(),
            replacement.getB(), model, document);
        RefactoringCommandUtil.performRefactoring(status, new TextSelection(offset, length), null, "Introduce Variable",
            document, refactoring);
        assertTrue(status.isOK(), status.toString());

        String result;
        try (InputStream in = file.getContents(true)) {
            result = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The new variable is A. The unification A=f(X, 1) comes before q, and q moves to its own
        // line, indented by eight spaces.
        assertEquals("p(X) :- A=f(X, 1),\n        q(A).\n", result);
    }
}
