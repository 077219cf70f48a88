/*
 * Runs the change-predicate-signature command. It reads the editor selection, which must carry
 * both a model term and a qualified functor reference, and asks the user to save open editors. It
 * then reads the selection again and opens a PredicateSignatureRefactoring wizard built from that
 * second reading. If any step finds nothing usable, no wizard opens. Prolog model errors are
 * logged rather than rethrown, and the handler always returns null.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardOpenOperation;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

import se.melnenex.sicstus.epl.org.eclipse.jdt.ui.refactoring.SaveHelper;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelTerm;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

// This class, PredicateSignatureRefactoringCommandHandler, handles the
// change-predicate-signature refactoring triggered by the user.
// The jobs of this class include taking care of cases where the actual
// refactoring is not applicable to the current selection.
@SuppressWarnings("restriction")
public class PredicateSignatureRefactoringCommandHandler
// DEBT ContentAssistHandler / ObjectContributionAction / ActionDelegate?
	extends AbstractHandler implements IHandler {

	static final DebugTracer DEBUG = new DebugTracer();

	static final Term[] NO_TERMS = new Term[] {};        // empty sequence

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		assert DEBUG.ENTER("Enter "+getClass().getSimpleName()+"#execute()");
		try {
			// The labeled loop works as a block that every path leaves with a break. Only a
			// selection lost after saving uses continue, which re-reads the selection and asks to
			// save again.
			refactorSelection: while (true) {
				// REASON this is apparently what activates when selection is
				// set to something inappropriate
				RefactoringCommandUtil.SelectionInfo selectionInfo = RefactoringCommandUtil.selectionInfo(event);
				assert DEBUG.NESTING("selectionInfo: {0}", selectionInfo);
				if (selectionInfo == null) {
					break refactorSelection;
				}
				final PrologModelTerm initialTerm = selectionInfo.getPrologModelTerm();
				final IQualifiedFunctorReference initalPredRef = selectionInfo.getIQualifiedFunctorReference();
				if (initialTerm == null) {
					break refactorSelection;
				}
				assert Utils.noop();
				if (initalPredRef == null) {
					break refactorSelection;
				}
				// A false result from the save step ends the command with no wizard and no
				// changes.
				if (!saveAllEditors()) {
					break refactorSelection;
				}
				// re-get selection
				{
					// The selection is read again because saving can update the model. The
					// refactoring is built from this second reading, not from the first one.
					RefactoringCommandUtil.SelectionInfo selectionInfo2 = RefactoringCommandUtil.selectionInfo(event);
					PrologLoadUnitModel model = selectionInfo2.getModel();
					PrologModelTextElement textElement = selectionInfo2.getPrologModelTextElement();
					PrologModelTerm term = selectionInfo2.getPrologModelTerm();
					IQualifiedFunctorReference predRef = selectionInfo2.getIQualifiedFunctorReference();
					assert Utils.invariant( model != null );
					if (predRef == null) {
						// selection lost after saving; start over
						assert Utils.unexpected();
						continue refactorSelection;
					} 
					// References without a name, such as the noted '(-->)' or '{}' forms, cannot
					// have their signature changed, so the command stops here.
					if (predRef.getName() == null) {                   // e.g. '(-->)' // e.g. '{}'
						break refactorSelection;
					}
					startRefactoringWizard(event, new PredicateSignatureRefactoring(model, textElement, term, predRef));
				}
				break refactorSelection;
			}
		}
		catch (PrologModelException e) {
			PluginLog.logError(e);
		}
		finally {
			assert DEBUG.EXIT("Exit "+getClass().getSimpleName()+"#execute()");
		}
		// Both a normal finish and a logged PrologModelException reach this line, so callers
		// always get null.
		return null;
	}

	private void startRefactoringWizard(ExecutionEvent event,
			PredicateSignatureRefactoring refactoring) {
		RefactoringWizard wizard= new PredicateSignatureRefactoringWizard(refactoring);
		// The outer test always passes. Preview is forced when the P_REFACTOR_FORCE_PREVIEW
		// preference is set, and otherwise only when the refactoring's own getForcePreview asks
		// for it.
		if (true ||                                                   // RECURRING refactoring unsafe
			refactoring.getForcePreview())
		{
			if (Plugin.getDefault().getPreferenceStore().getBoolean("P_REFACTOR_FORCE_PREVIEW")) {
				wizard.setForcePreviewReview(true);
			} else {
				if (refactoring.getForcePreview()) {
					wizard.setForcePreviewReview(true);
				}
			}
		}
		// The dialog's parent is the event's active shell, and the dialog is titled "Rename
		// Element".
		startWizard(wizard,
					HandlerUtil.getActiveShell(event),
					"Rename Element");
	}
	
	private boolean saveAllEditors()
	{
		SaveHelper saveHelper= new SaveHelper(4);
		// getShell(null) always falls back to the active workbench window's shell.
		return saveHelper.saveEditors(getShell(null));
	}

	private Shell getShell(Shell shell)
	{
		// With no active workbench window, the result is null.
		if (shell == null) {
			IWorkbenchWindow window= PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			shell= window != null ? window.getShell() : null;
		}
		return shell;
	}

	private void startWizard(RefactoringWizard wizard,
			Shell parent, String dialogTitle) {
		try {
			RefactoringWizardOpenOperation op= new RefactoringWizardOpenOperation(wizard);
			op.run(parent, dialogTitle);
		} catch (InterruptedException e) {
			// do nothing
		}
	}

}
