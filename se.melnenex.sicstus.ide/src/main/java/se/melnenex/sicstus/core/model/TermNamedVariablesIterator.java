/*
 * Yields only those variables of a term whose names are not anonymous, and keeps the ground-term
 * skipping of TermVariablesIterator.
 */
package se.melnenex.sicstus.core.model;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.Name;

public class TermNamedVariablesIterator extends TermVariablesIterator {
    public TermNamedVariablesIterator(ITerm term) {
        super(term);
    }
    
    @Override
    protected boolean isAcceptable(ITerm term) {
        if (super.isAcceptable(term) && !Name.isAnonymousName(term.getName()))
            return true;
        return false;
    }
}
