/*
 * Wizard that wraps a rename refactoring and shows one user input page, a
 * RenameVariableInputWizardPage, under the title Rename Variable.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardPage;

public class RenameVariableRefactoringWizard extends RefactoringWizard {
	public RenameVariableRefactoringWizard(/*@NonNull*/ final RenameRefactoring refactoring) {
		super(refactoring, 4);
		setDefaultPageTitle("Rename Variable");
		setWindowTitle("Rename Variable");
	}

	@Override
	protected void addUserInputPages() {
		// The input page is the only page added here; RefactoringWizard itself supplies its status
		// and preview pages.
		RefactoringWizardPage mainPage = createInputPage();
		addPage(mainPage);
	}
	
	private RefactoringWizardPage createInputPage() {
		final RenameVariableInputWizardPage page = new RenameVariableInputWizardPage("String 5");
		return page;
	}

}
