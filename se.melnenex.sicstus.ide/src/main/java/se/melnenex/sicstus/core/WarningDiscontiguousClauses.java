/*
 * Warns that a clause of a predicate is separated from the predicate's earlier clauses in the same
 * file. It offers two fixes: declaring the predicate discontiguous through a generated directive,
 * or moving the late clause up next to the clause before it. collectProposals finds the late
 * clause by its position among those of the predicate's clauses that belong to the current model.
 * The nested refactoring class builds the directive term that the declaration fix inserts.
 */
package se.melnenex.sicstus.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.editor.PrologRefactoring;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RefactoringCommandUtil;
import se.melnenex.sicstus.editor.RefactoringCorrectionProposal;
import se.melnenex.sicstus.scanner.AbstractCreatePredRefDeclaratonDirectiveRefactoring;
import se.melnenex.sicstus.scanner.CreateDirectiveProposal;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.utils.Utils;

public class WarningDiscontiguousClauses extends WarningClause {

    public WarningDiscontiguousClauses(IError parent,
                                       PrologModelClause clause,
                                       IQualifiedFunctorReference predRef) {
        // The predicate reference is the only format argument of the warning message.
        super(parent, predRef, clause,
              new Object[] { predRef });
    }

    /**
     * Supplies the name, the directive term and the directive group that the shared
     * declaration-directive refactoring needs in order to insert a discontiguous declaration for
     * one predicate.
     */
    private static class CreateDiscontiguousRefactoring extends AbstractCreatePredRefDeclaratonDirectiveRefactoring {
    
        public CreateDiscontiguousRefactoring(IQualifiedFunctorReference predRef,
                                              PrologModelTextElement modelElement,
                                              PrologLoadUnitModel model,
                                              PrologEditor editor) {
            super(predRef, modelElement, model, editor);
        }

        @Override
        public String getName() {
            return "Declare " + RefactoringCommandUtil.writeqQualifiedPredRef(getPredRef()) + " as discontiguous";
        }
    
        @Override
        public ITerm getDirectiveTerm() {
            final IQualifiedFunctorReference predRef = getPredRef();
            // Qualification is needed only when the reference names a module and that module
            // differs from the file's default module context. A null module, or one equal to the
            // default, yields the plain head reference; for example, module m with default user
            // gives the qualified form.
            final boolean needQualified = predRef.getModule() != null && !Objects.equals(predRef.getModule(), getModel().getDefaultModuleContext());
            // Builds the directive term ':-'(discontiguous(Ref)) as nested callable terms.
            return CallableTerm.create(Name.COLON_MINUS,
                                       CallableTerm.create(Name.DISCONTIGUOUS,
                                                           needQualified 
                                                           ? RefactoringCommandUtil.getQualifiedHeadRef(predRef)
                                                           : RefactoringCommandUtil.getHeadRef(predRef)));
        }

        @Override
        public RefactoringCommandUtil.DirectiveGroup getDirectiveGroup() {
            // Tells the shared refactoring which kind of directive it is creating.
            return RefactoringCommandUtil.DirectiveGroup.DISCONTIGUOUS;
        }
    
    }

    @Override
    public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
        final List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
        final PrologLoadUnitModel model = prologAssistContext.getModel();
        final PrologEditor editor = prologAssistContext.getEditor();
        final IDocument document = prologAssistContext.getDocument();
        // Index of the late clause, counted from 0 over this model's clauses only.
        final int lateClauseNumberInModel = getClauseNumberInModel();
        final IQualifiedFunctorReference predRef = getPredRef();
        final PrologModelPredicate predicate;
        // The predicate is looked up as local to this model; if it is absent, this class offers no
        // proposal.
        if (model != null && (predicate = model.getLocalPredicate(predRef)) != null) {
            PrologModelClause lateClause = null;
            PrologModelClause previousClauseInModel = null;
            {
                int i = 0;
                // Walks the predicate's clauses, skipping those from other models, and stops at
                // the clause whose per-model index matches; the clause seen just before it becomes
                // the move target. Example: clauses from models A, B, A, A with index 2 for model
                // A make the fourth clause the late one and the third the previous one.
                for (PrologModelClause clause: predicate.getClauses()) {
                    if (clause.getModel() == model) {
                        if (i == lateClauseNumberInModel) {
                            lateClause = clause;
                            break;
                        }
                        previousClauseInModel = clause;
                        i += 1;
                    }
                }
            }
            if (lateClause != null) {
                // Checks that the stored index still points at the clause text the warning was
                // raised for.
                assert(Utils.expect(TermUtils.equivalent(getClauseTerm(), lateClause.getTerm().getTerm())));
                proposals.add(new CreateDirectiveProposal("Declare it discontiguous",
                                                          new CreateDiscontiguousRefactoring(predRef, lateClause, model, editor)));
            }
            // Index 0 leaves no previous clause to move next to, and an index past the end finds
            // no clause; either way at most the discontiguous fix is offered.
            if (lateClause == null || previousClauseInModel == null) {
                // Cannot do much here
            } else {
                final PrologRefactoring refactoring = new MoveClause("Move clause up",
                                                                     lateClause,
                                                                     model, 
                                                                     editor,
                                                                     document, 
                                                                     previousClauseInModel,
                                                                     prologAssistContext);
                proposals.add(new RefactoringCorrectionProposal("Move clause up",
                                                                refactoring));
            }
        }
        final ICompletionProposal[] superProposals = super.collectProposals(prologAssistContext);
        assert(Utils.expect(superProposals != null && superProposals.length == 0));
        Collections.addAll(proposals, superProposals);
        return proposals.toArray(NO_PROPOSALS);
    }

}
