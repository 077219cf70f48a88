/*
 * Wraps a term as an Iterable of VariableTerm. Each call to iterator() creates a fresh iterator
 * holding the term, and that iterator reports no elements, so a for-each loop over it runs zero
 * times.
 */
package se.melnenex.sicstus.core.model;

import java.util.Deque;
import java.util.Iterator;

import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.VariableTerm;

public class TermVariablesIterable implements Iterable<VariableTerm> {

    private final Term iTerm;

    private static final class TermVariablesIterator implements Iterator<VariableTerm> {

        private final Term iTerm;
        int iNextTermPos;
        Deque<TermIterator> iStack;
        
        public TermVariablesIterator(Term term) {
            this.iTerm = term;
            iNextTermPos = -1;
        }

        // The iteration is always empty.
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public VariableTerm next() {
            // This returns null instead of throwing NoSuchElementException, so callers must test
            // hasNext first.
            return null;
        }

        @Override
        public void remove() {
        }
        
    }

    public TermVariablesIterable(Term term) {
        iTerm = term;
    }
    
    @Override
    public Iterator<VariableTerm> iterator() {
        return new TermVariablesIterator(iTerm);
    }

}
