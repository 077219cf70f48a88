/*
 * Command handler that renames the selected Prolog variable to a generated named-singleton name
 * without opening a wizard. RefactoringCommandUtil.makeNamedSingletonName supplies the candidate
 * name from the selected variable and the variables in scope. The handler then builds a
 * RenameVariableRefactoring, applies the name, and performs the refactoring only when that status
 * is fully OK. Fatal problems raised while performing it are shown in an error dialog, and model
 * exceptions are logged.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelTerm;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class RenameVariableToNamedSingletonCommandHandler extends AbstractHandler implements IHandler {
	
	/*@NonNull*/
	static final IName DEFAULT_VARIABLE_NAME = Name.makeName("Var");
	
	final static DebugTracer DEBUG = new DebugTracer();
	
	static final Term[] NO_TERMS = new Term[0];

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		assert DEBUG.ENTER( "Enter RenameVariableToNamedSingletonCommandHandler#execute()");
		try {
			final /*@NonNull*/ RefactoringCommandUtil.SelectionInfo initialSelectionInfo = RefactoringCommandUtil.selectionInfo(event);
			assert DEBUG.NESTING("selectionInfo: {0}", initialSelectionInfo);
			final /*@Nullable*/ PrologModelTerm initialTerm = initialSelectionInfo.getPrologModelTerm();
			// Does nothing unless the selection resolves to a variable term.
			if (initialTerm == null || !initialTerm.getTerm().isVariable()) {
				return null;
			}
			final /*@NonNull*/ Term variable = initialTerm.getTerm();
			final /*@Nullable*/ PrologLoadUnitModel model = initialSelectionInfo.getModel();
			final /*@Nullable*/ PrologModelTextElement textElement = initialSelectionInfo.getPrologModelTextElement();
			final /*@NonNull*/ Term[] variables = initialSelectionInfo.getNamedVariables();
			assert Utils.invariant(model != null);
			// No candidate name means there is nothing to rename, so the command ends quietly.
			final /*@Nullable*/ IName candidateName = RefactoringCommandUtil.makeNamedSingletonName(variable, variables);
			if (candidateName == null) {
				return null;
			}
			final String newName = candidateName.getString();
			// The string form of the candidate is the text passed to the refactoring; a null
			// string ends the command.
			if (newName == null) {
				assert Utils.unexpected();
				return null;
			}
			RenameVariableRefactoring refactoring = new RenameVariableRefactoring(model, textElement, initialTerm, variables);
			RefactoringStatus setNewNameStatus = refactoring.setNewName(newName);
			// Any warning, including the one for a clash with an existing variable name, stops the
			// command without editing.
			if (setNewNameStatus != null && ! setNewNameStatus.isOK()) {
				assert Utils.unexpected();
				return null;
			}
			doRename(refactoring);
			return null;
		} catch (final PrologModelException e) {
			PluginLog.logError(e);
		} finally {
			assert DEBUG.EXIT( "Exit RenameVariableToNamedSingletonCommandHandler#execute()");
		}
		return null;
	}
	
	/**
	 * Performs the refactoring only when it holds new name text, and shows the fatal message in an
	 * error dialog if performing it fails fatally.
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
