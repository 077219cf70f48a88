/*
 * Shows a RenameRefactoring in a wizard titled Rename Predicate. Its only user-input page is a
 * RenamePredicateInputWizardPage, and the flag value 4 is passed to the RefactoringWizard
 * constructor.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardPage;

public class RenamePredicateRefactoringWizard extends RefactoringWizard {

	public RenamePredicateRefactoringWizard(RenameRefactoring refactoring) {
		super(refactoring, 4);
		setDefaultPageTitle("Rename Predicate");
		setWindowTitle("Rename Predicate");
	}
	
	@Override protected void addUserInputPages() {
		RefactoringWizardPage inputPage = createInputPage();
		addPage(inputPage);
	}

	private RefactoringWizardPage createInputPage() {
		return new RenamePredicateInputWizardPage("String 5");
	}
}
