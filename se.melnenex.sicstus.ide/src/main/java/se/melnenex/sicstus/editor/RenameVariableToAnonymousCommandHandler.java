/*
 * Command handler that renames the selected Prolog variable to _ without opening a wizard. It
 * reads the editor selection, builds a RenameVariableRefactoring over the named variables in
 * scope, and sets the new name. Only if that status is fully OK does it run the refactoring
 * directly, showing fatal problems in an error dialog. Any warning or error from setNewName makes
 * the command return without changing the file.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelTerm;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class RenameVariableToAnonymousCommandHandler extends AbstractHandler implements IHandler {
	
	final static DebugTracer DEBUG = new DebugTracer();
	
	static final Term[] NO_TERMS = new Term[0];

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		assert DEBUG.ENTER( "Enter RenameVariableToAnonymousCommandHandler#execute()");
		try {
			final /*@NonNull*/ RefactoringCommandUtil.SelectionInfo initialSelectionInfo = RefactoringCommandUtil.selectionInfo(event);
			assert DEBUG.NESTING("selectionInfo: {0}", initialSelectionInfo);
			final PrologModelTerm initialTerm = initialSelectionInfo.getPrologModelTerm();
			// Does nothing unless the selection resolves to a variable term.
			if (initialTerm == null || !initialTerm.getTerm().isVariable()) {
				return null;
			}
			final /*@Nullable*/ PrologLoadUnitModel model = initialSelectionInfo.getModel();
			final /*@Nullable*/PrologModelTextElement textElement = initialSelectionInfo.getPrologModelTextElement();
			final /*@NonNull*/ PrologModelTerm term = initialSelectionInfo.getPrologModelTerm();
			final /*@NonNull*/ Term[] variables = initialSelectionInfo.getNamedVariables();
			assert model != null;
			RenameVariableRefactoring renameVariableRefactoring = new RenameVariableRefactoring(model, textElement, term, variables);
			final ITextSelection textSelection = PrologCore.adaptTo(HandlerUtil.getCurrentSelection(event), ITextSelection.class);
			// The current selection must adapt to a text selection; otherwise the command ends
			// before any name is set.
			if (textSelection == null) {
				return null;
			}
			final String newName = "_";
			RefactoringStatus setNewNameStatus = renameVariableRefactoring.setNewName(newName);
			// A status that is not OK, including a warning, ends the command with no edit.
			if (setNewNameStatus != null && ! setNewNameStatus.isOK()) {
				assert Utils.unexpected();
				return null;
			}
			doRename(renameVariableRefactoring);
			return null;
		} catch (final PrologModelException e) {
			// Model exceptions are logged, and the command returns null as on every other path.
			PluginLog.logError(e);
		} finally {
			assert DEBUG.EXIT( "Exit RenameVariableToAnonymousCommandHandler#execute()");
		}
		return null;
	}
	
	/**
	 * Performs the refactoring only when it holds new name text. Fatal problems found while
	 * performing it are shown in an error dialog with the fatal message.
	 */
	private void doRename(RenameVariableRefactoring refactoring) {
		String newNameText = refactoring.getNameText();
		if (newNameText != null) {
			assert Utils.expect(refactoring.getStatus() != null);
			RefactoringStatus status = RefactoringCommandUtil.doRefactor(refactoring, new NullProgressMonitor());
			if (status != null && status.hasFatalError()) {
				MessageDialog.openError(null, "Rename Variable", "The operation cannot be performed due to the following problem:\n"  + status.getMessageMatchingSeverity(RefactoringStatus.FATAL));
			}
		}
	}

}
