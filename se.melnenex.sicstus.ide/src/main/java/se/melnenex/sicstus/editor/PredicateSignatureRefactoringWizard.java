/*
 * Wraps a PredicateSignatureRefactoring in a wizard with a single input page. The page starts from
 * one Argument per position of the predicate's arity. Each argument takes a name from
 * ArgNameHeuristics when the heuristics find one.
 */
package se.melnenex.sicstus.editor;

import java.util.Arrays;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;
import org.eclipse.ltk.ui.refactoring.RefactoringWizardPage;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.editor.PredicateSignatureRefactoring.Argument;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.utils.Utils;

public class PredicateSignatureRefactoringWizard extends RefactoringWizard {

	public PredicateSignatureRefactoringWizard(PredicateSignatureRefactoring refactoring) {
		super(refactoring,
			  4);        // wizard style flags
		setDefaultPageTitle("Change Predicate Signature");
		setWindowTitle("Change Predicate Signature");
	}

	@Override
	protected void addUserInputPages() {
		RefactoringWizardPage page = createInputPage();
		addPage(page);
	}

	private RefactoringWizardPage createInputPage() {
		Refactoring refactoring = getRefactoring();
		Argument[] initialArglist;
		// Any other refactoring type fails Assert.isTrue(false), which throws, so the null
		// assignment is never reached in practice.
		if (refactoring instanceof PredicateSignatureRefactoring) {
			initialArglist = initialArgList((PredicateSignatureRefactoring) refactoring);
		} else {
			assert Utils.invariant( false );
			Assert.isTrue(false);
			initialArglist = null;
		}
		return new PredicateSignatureInputWizardPage("String 5", Arrays.asList(initialArglist));
	}
	
	protected Argument[] initialArgList(PredicateSignatureRefactoring refactoring) {
		IQualifiedFunctorReference ref = refactoring.getPredRef();
		PrologLoadUnitModel model = refactoring.getLocalModel();
		IName module = ref.getModule();
		IName predicateName = ref.getName();
		int predicateArity = ref.getArity();
		// One slot per arity position, so a zero-arity predicate gives an empty list on the page.
		Argument[] initialArglist = new Argument[predicateArity];

		ArgNameHeuristics argNameHeuristics = new ArgNameHeuristics(predicateName, predicateArity, module, model);

		// The monitor is sized for one unit of heuristics setup plus one unit per argument. Only
		// the setup unit is split off.
		SubMonitor pm = SubMonitor.convert(null, 1+predicateArity);
		argNameHeuristics.init(pm.split(1));
		// DEBT progress monitor
		for (int i = 0; i < predicateArity; i++) {
			// For example, with arity 3, if position 1 yields a name, slot 1 becomes Argument(1,
			// name). Otherwise it becomes the unnamed Argument(1).
			IName baseName = argNameHeuristics.getArgPositionName(i, null);
			if (baseName != null) {
				initialArglist[i] = new Argument(i, baseName.getString());
			} else {
				initialArglist[i] = new Argument(i);
			}
		}
		
		return initialArglist;
	}
}
