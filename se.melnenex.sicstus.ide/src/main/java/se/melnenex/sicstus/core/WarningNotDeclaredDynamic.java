/*
 * Warning that a predicate is not declared dynamic, offering two fixes. The first, listed first,
 * is a combined refactoring that adds both volatile and dynamic declarations; the second adds only
 * the dynamic declaration. Both are offered whenever a model and a predicate reference exist, and
 * the superclass proposals are appended after them.
 */
package se.melnenex.sicstus.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RefactoringCommandUtil;
import se.melnenex.sicstus.editor.RefactoringCorrectionProposal;
import se.melnenex.sicstus.scanner.CreateDirectiveProposal;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.utils.Utils;

public class WarningNotDeclaredDynamic 
    extends AbstractWarningPredRef
{

    public WarningNotDeclaredDynamic(IError parent,
                              IQualifiedFunctorReference predRef) 
    {
        // The predicate reference is the only format argument of the message.
        super(parent, predRef, new Object[] { predRef });
    }

    @Override
    public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
        final List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
        final PrologLoadUnitModel model = prologAssistContext.getModel();
        if (model != null) {
            final IQualifiedFunctorReference predRef = getPredRef();
            if (predRef != null) {
                // The same dynamic refactoring instance is used both inside the combined
                // refactoring and as the stand-alone fix.
                final CreateDynamicRefactoring createDynamicefactoring
                    = new CreateDynamicRefactoring(predRef,
                                                   model,
                                                   prologAssistContext.getEditor());
                final CreateVolatileRefactoring createVolatilefactoring
                    = new CreateVolatileRefactoring(predRef,
                                                    model,
                                                    prologAssistContext.getEditor());
                // Volatile is passed before dynamic, and the combined name shows the qualified
                // predicate reference as written by RefactoringCommandUtil.
                final CombinedPrologRefactoring createDynamicAndVolatileRefactoring
                    = new CombinedPrologRefactoring("Declare " + RefactoringCommandUtil.writeqQualifiedPredRef(getPredRef())+" as dynamic and volatile",
                                                    createVolatilefactoring,
                                                    createDynamicefactoring);

                proposals.add(new RefactoringCorrectionProposal("Declare it dynamic and volatile",
                                                                createDynamicAndVolatileRefactoring));
                proposals.add(new CreateDirectiveProposal("Declare it dynamic",
                                                          createDynamicefactoring));
            }
        }
        final ICompletionProposal[] superProposals = super.collectProposals(prologAssistContext);
        assert(Utils.expect(superProposals != null && superProposals.length == 0));
        Collections.addAll(proposals, superProposals);
        return proposals.toArray(NO_PROPOSALS);
    }

}
