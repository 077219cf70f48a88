/*
 * A final correction proposal typed on a PrologRefactoring, used to offer creating a predicate.
 * Each of its three constructors passes its arguments unchanged to the matching
 * RefactoringCorrectionProposal constructor.
 */
package se.melnenex.sicstus.scanner;

import se.melnenex.sicstus.editor.PrologRefactoring;
import se.melnenex.sicstus.editor.RefactoringCorrectionProposal;

public final class CreatePredicateProposal<T extends PrologRefactoring> extends
        RefactoringCorrectionProposal<T>
{

    public CreatePredicateProposal(String name,
            T refactoring,
            int priority,
            String additionalProposalInfo)
    {
        super(name, refactoring, priority, additionalProposalInfo);
    }

    /**
     * The shorter overloads leave out the trailing arguments and rely on the superclass overloads
     * to handle them.
     */
    public CreatePredicateProposal(String name,
            T refactoring,
            int priority)
    {
        super(name, refactoring, priority);
    }

    public CreatePredicateProposal(String name,
            T refactoring)
    {
        super(name, refactoring);
    }

}
