/*
 * Dispatches an inline command to the variable or goal inline handler, depending on the term under
 * the text selection. It needs a text selection, selection info from RefactoringCommandUtil and
 * that info's model text element. If any of these is missing, it does nothing and returns null. A
 * PrologModelException from the lookup is logged rather than thrown.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.Term;

public class InlineCommandHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        try {
            ISelection sel = HandlerUtil.getCurrentSelection(event);
            // HandlerUtil.getCurrentSelection can return a non-text selection unchanged, hence the
            // type test.
            ITextSelection textSelection = sel instanceof ITextSelection ? (ITextSelection)sel : null;
            RefactoringCommandUtil.SelectionInfo selectionInfo = RefactoringCommandUtil.selectionInfo(event);
            PrologModelTextElement textElement = selectionInfo != null ? selectionInfo.getPrologModelTextElement() : null;
            if (selectionInfo != null && textSelection != null && textElement != null) {
                int selectionOffset = textSelection.getOffset();
                int selectionLength = textSelection.getLength();
                // The term is found from the selection's offset and length within the selected
                // model text element.
                ITerm selectedTerm = RefactoringCommandUtil.selectedTerm(selectionOffset, selectionLength, textElement);
                // Any term not reported as a variable goes to the goal handler. The chosen handler
                // gets the same event, and its result becomes this handler's result.
                if (Term.isVariable(selectedTerm)) {
                    InlineVariableCommandHandler command = new InlineVariableCommandHandler();
                    return command.execute(event);
                } else {
                    InlineGoalCommandHandler command = new InlineGoalCommandHandler();
                    return command.execute(event);
                }
            }
        } catch (PrologModelException e) {
            PluginLog.logError(e);
        }
        return null;
    }

}
