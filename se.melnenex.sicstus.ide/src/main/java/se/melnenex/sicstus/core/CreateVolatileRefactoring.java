/*
 * Builds a refactoring that adds a volatile declaration directive for one predicate reference. It
 * supplies a display name, the directive term :-(volatile(Head)) and the VOLATILE directive group.
 * Unlike the multifile variant, it decides on qualification by whether getPredModule() returns a
 * module. It does not compare with the model's default module context.
 */
package se.melnenex.sicstus.core;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.editor.RefactoringCommandUtil;
import se.melnenex.sicstus.scanner.AbstractCreatePredRefDeclaratonDirectiveRefactoring;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;

public class CreateVolatileRefactoring extends
AbstractCreatePredRefDeclaratonDirectiveRefactoring {

    public CreateVolatileRefactoring(IQualifiedFunctorReference predRef, PrologLoadUnitModel model, PrologEditor editor) {
        super(predRef, model, editor);
    }

    @Override
    public String getName() {
        return new StringBuilder("Declare ").append(
                RefactoringCommandUtil.writeqQualifiedPredRef(getPredRef(), getOperators()))
                .append(" as volatile").toString();
    }

    @Override
    public ITerm getDirectiveTerm() {
        // Any non-null result from getPredModule selects the qualified head reference. Null
        // selects the bare head reference.
        final boolean needQualifier = getPredModule() != null;

        final ITerm headRef;
        if (needQualifier) {
            headRef = RefactoringCommandUtil.getQualifiedHeadRef(getPredRef());
        }
        else {
            headRef = RefactoringCommandUtil.getHeadRef(getPredRef());
        }

        return CallableTerm.create(Name.COLON_MINUS, CallableTerm
                .create(Name.VOLATILE, headRef));
    }

    @Override
    public RefactoringCommandUtil.DirectiveGroup getDirectiveGroup() {
        return RefactoringCommandUtil.DirectiveGroup.VOLATILE;
    }
}
