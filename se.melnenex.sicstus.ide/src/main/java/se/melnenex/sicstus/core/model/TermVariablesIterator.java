/*
 * Walks a term depth-first through TermIterator and returns only variable terms. It does not
 * descend into a term reported as definitely ground, because such a term contains no variables.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;

public class TermVariablesIterator extends TermIterator<IVariableTerm> {
    public TermVariablesIterator(ITerm term) {
        super(term);
    }
    
    @Override
    protected boolean isAcceptable(ITerm term) {
        assert !term.isVariable() || (term instanceof IVariableTerm);
        return term.isVariable();
    }
    
    @Override
    protected boolean canSkip(ITerm term) {
        if (term.isDefinitelyGround())
            return true;
        return false;
    }
}
