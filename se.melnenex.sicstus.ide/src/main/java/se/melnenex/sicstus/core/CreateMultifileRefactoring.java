/*
 * Builds a refactoring that adds a multifile declaration directive for one predicate reference.
 * getName gives the label shown to the user. getDirectiveTerm builds the directive term
 * :-(multifile(Head)). getDirectiveGroup places the directive in the MULTIFILE group.
 */
package se.melnenex.sicstus.core;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.editor.RefactoringCommandUtil;
import se.melnenex.sicstus.scanner.AbstractCreatePredRefDeclaratonDirectiveRefactoring;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;

public class CreateMultifileRefactoring extends
AbstractCreatePredRefDeclaratonDirectiveRefactoring {

    public CreateMultifileRefactoring(IQualifiedFunctorReference predRef, PrologLoadUnitModel model, PrologEditor editor) {
        super(predRef, model, editor);
    }

    @Override
    public String getName() {
        return new StringBuilder("Declare ").append(
                RefactoringCommandUtil.writeqQualifiedPredRef(getPredRef(),
                        getOperators()))
                .append(" as multifile").toString();
    }

    @Override
    public ITerm getDirectiveTerm() {

        final ITerm headRef;
        // This is an identity comparison. The head is left unqualified only when the predicate's
        // module is the very same object as the model's default module context. Any other module
        // gets the qualified head reference, and so does a null module when the context is not
        // null.
        if (getModel().getDefaultModuleContext() == getPredRef().getModule()) {
            headRef = RefactoringCommandUtil.getHeadRef(getPredRef());
        }
        else {
            headRef = RefactoringCommandUtil.getQualifiedHeadRef(getPredRef());
        }

        return CallableTerm.create(Name.COLON_MINUS, CallableTerm
                .create(Name.MULTIFILE, headRef));
    }

    @Override
    public RefactoringCommandUtil.DirectiveGroup getDirectiveGroup() {
        return RefactoringCommandUtil.DirectiveGroup.MULTIFILE;
    }
}
