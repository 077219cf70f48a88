/*
 * Warning about one clause of a predicate. It records the clause's term and the clause's index
 * among those clauses of the predicate that belong to the same model.
 */
package se.melnenex.sicstus.core;

import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public abstract class WarningClause extends AbstractWarningPredRef {

    private final int iClauseNumberInModel;
    private final Term iClauseTerm;

    public WarningClause(IError parent,
                         IQualifiedFunctorReference predRef,
                         PrologModelClause clause,
                         Object[] formatArgs)
    {
        super(parent, predRef, formatArgs);
        assert Utils.invariant(clause != null);
        iClauseTerm = clause.getTerm().getTerm();
        // Counts only earlier clauses from the clause's own model: for clauses [A in m1, B in m2,
        // C in m1], C gets index 1.
        int i = 0;
        int clauseNumberInModel = -1;
        for (PrologModelClause c : clause.getPredicate().getClauses()) {
            if (c == clause) {
                clauseNumberInModel = i;
                break;
            } else {
                if (c.getModel() == clause.getModel()) {
                    i++;
                }
            }
        }
        // Clause not found; fall back to the number of clauses in the same model
        if (clauseNumberInModel < 0) {
            clauseNumberInModel = i;
        }
        assert Utils.invariant(clauseNumberInModel >= 0);
        iClauseNumberInModel = clauseNumberInModel;
    }
    public int getClauseNumberInModel() {
        return iClauseNumberInModel;
    }
    public Term getClauseTerm() {
        return iClauseTerm;
    }

}
