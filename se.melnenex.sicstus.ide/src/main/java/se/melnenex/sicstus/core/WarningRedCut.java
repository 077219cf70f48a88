/*
 * Represents a red-cut warning for one clause and offers a quick fix that moves output
 * unifications to after the cut. The constructor copies the predicate, clause offset, clause body
 * and cut goal out of the clause, and also keeps the set of goal domains. collectProposals turns
 * these into a MoveOutputUnificationAfterCutRefactoring whose argument positions come from
 * getOutputArgumentPositions. Any superclass proposals are appended after this class's own.
 */
package se.melnenex.sicstus.core;

import com.github.krukow.clj_lang.PersistentHashSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.model.GoalDomain;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RefactoringCorrectionProposal;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class WarningRedCut extends AbstractWarningPredRef {
    private final PrologModelPredicate iPred;
    private final int iClauseOffset;
    private final Term iCutGoal;
    private final Term iClauseBody;
    /**
     * Goal domains for the predicate. Only their output argument positions are read, and each
     * domain is expected to cover at least the predicate's arity.
     */
    private final PersistentHashSet<GoalDomain> iDomains;

    public WarningRedCut(IError parent,
                         PersistentHashSet<GoalDomain> domains,
                         PrologModelClause clause,
                         Term cutGoal,
                         Object[] formatArgs) {
        super(parent, clause.getPredRef(), formatArgs);
        iDomains = domains;
        iPred = clause.getPredicate();
        // Only the clause's offset is kept, not the clause itself; it is passed to the refactoring
        // together with the cut goal.
        iClauseOffset = clause.getOffset();
        iCutGoal = cutGoal;
        iClauseBody = clause.getBody();
    }

    /**
     * Builds the union of the output positions of every domain, limited to the predicate's own
     * arity. Example: with arity 3, one domain with an output at position 2 and another with
     * outputs at 0 and 2 give bits {0, 2}. Positions at or past the arity are ignored even if a
     * domain is wider. An empty result is flagged by the expect assertion but is still returned.
     */
    private BitSet getOutputArgumentPositions() {
        int arity = iPred.getArity();
        BitSet outputPositions = new BitSet(arity);
        for (GoalDomain d : iDomains) {
            assert Utils.invariant(d.getArity() >= arity);
            for (int i = 0; i < arity; i++) {
                if (d.isOutputArgumentPosition(i)) {
                    outputPositions.set(i);
                }
            }
        }
        assert Utils.expect(!outputPositions.isEmpty());
        return outputPositions;
    }

    @Override
    public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
        // NOTE: even though the warning may be based on all clauses, this
        // proposal is taken separately for each clause.
        IDocument document = prologAssistContext.getDocument();
        List <ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
        // Without a load unit model no refactoring can be built, so only superclass proposals are
        // returned.
        PrologLoadUnitModel model = prologAssistContext.getModel();
        if (model != null) {
            // A null predicate reference also suppresses the move proposal.
            IQualifiedFunctorReference predRef = getPredRef();
            if (predRef != null) {
                boolean canMoveUnification = false;
                boolean fooFakeIt = true; // TODO: we can't handle (,;)/2 well enough to avoid false positives
                if (fooFakeIt) {
                    canMoveUnification = true;
                }
                else {
                    ITerm guard = iCutGoal;
                    ITerm body = iClauseBody;
                    TermSelector pathToGuard = TermUtils.pathTo(body, guard);
                    if (pathToGuard != null) { // should be non-null because
                                               // iClauseBody is from the same
                                               // clause which introduced
                                               // iCutGoal
                        int[] selector = pathToGuard.getSelector();
                        boolean giveUp = false;
                        for (int index : selector) {
                            if (!Term.isCompound(body, Name.COMMA,2)) {
                                giveUp = true;
                                break;
                            }
                            assert Utils.invariant(index >= 0 && index < body.getArity());
                            body = body.getArg(index);
                        }
                        assert Utils.invariant(giveUp == (body != guard));
                        if (body == guard) {
                            canMoveUnification = true;
                        }
                    }
                }
                // The refactoring is built only here, so getOutputArgumentPositions runs only when
                // the proposal is actually offered.
                if (canMoveUnification) {
                    proposals.add(new RefactoringCorrectionProposal(/* label */ "Move output unifications to after the cut",
                                                                    new MoveOutputUnificationAfterCutRefactoring(/* label */ "Move output unifications to after the cut",
                                                                                                                 getOutputArgumentPositions(),
                                                                                                                 iCutGoal,
                                                                                                                 iClauseOffset,
                                                                                                                 model,
                                                                                                                 /* document */ document)));
                }
            }
        }
        {
            // Superclass proposals are expected to be empty; they are appended after this class's
            // own, so the move proposal comes first.
            ICompletionProposal[] superProposals = super.collectProposals(prologAssistContext);
            assert Utils.expect(superProposals != null && superProposals.length == 0);
            Collections.addAll(proposals, superProposals);
        }
        // NO_PROPOSALS serves as the typed array argument, so the result is an ICompletionProposal
        // array.
        return proposals.toArray(NO_PROPOSALS);
    }

    public PrologModelPredicate getPred() {
        return iPred;
    }
}
