/*
 * Offers a refactoring that declares a predicate dynamic. It builds a COLON_MINUS directive around
 * a DYNAMIC term holding the predicate's head reference and places it in the DYNAMIC directive
 * group. The label names the predicate with its module qualification, written using the current
 * operators.
 */
package se.melnenex.sicstus.core;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.editor.RefactoringCommandUtil;
import se.melnenex.sicstus.scanner.AbstractCreatePredRefDeclaratonDirectiveRefactoring;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;

public class CreateDynamicRefactoring extends
		AbstractCreatePredRefDeclaratonDirectiveRefactoring {

	public CreateDynamicRefactoring(IQualifiedFunctorReference predRef,
			PrologLoadUnitModel model, PrologEditor editor) {
		super(predRef, model, editor);
	}

	@Override
	public String getName() {
		return "Declare "
				+ RefactoringCommandUtil.writeqQualifiedPredRef(getPredRef(),
						getOperators()) + " as dynamic";
	}

	@Override
	public ITerm getDirectiveTerm() {
		final ITerm headRef;

		// The head reference is module-qualified only when getPredModule returns a module; when it
		// returns null, the bare head reference is used.
		final boolean needQualifier = getPredModule() != null;
		if (needQualifier)
			headRef = RefactoringCommandUtil.getQualifiedHeadRef(getPredRef());
		else
			headRef = RefactoringCommandUtil.getHeadRef(getPredRef());

		return CallableTerm.create(Name.COLON_MINUS, CallableTerm.create(Name.DYNAMIC, headRef));
	}

	@Override
	public RefactoringCommandUtil.DirectiveGroup getDirectiveGroup() {
		return RefactoringCommandUtil.DirectiveGroup.DYNAMIC;
	}
}
