package se.melnenex.sicstus.core.model;

import java.util.Iterator;
import java.util.NoSuchElementException;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * Pre-order, depth-first walk over a term and all its subterms, the root first. The iterator is
 * its own Iterable, so a for-each loop consumes it once.
 */
public class TermIterator<T extends ITerm> implements Iterator<T>,Iterable<T> {
    /**
     * Shared by all element types through an unchecked cast. It has no link, so hasNext is always
     * false, and remove throws because nothing was returned.
     */
    public static final TermIterator<ITerm> EMPTY_ITERATOR = new TermIterator<>();

    @SuppressWarnings("unchecked")
    public static <T extends ITerm> TermIterator<T> emptyIterator() {
        return (TermIterator<T>) EMPTY_ITERATOR;
    }

    /**
     * One frame of the explicit stack. iArgNo is the next argument to return, or -1 while the root
     * term itself is still pending.
     */
    private static final class Link {
        private ITerm iTerm;
        private int iArgNo;
        private final Link iLink;

        public Link(ITerm term, Link link) {
            iTerm = term;
            iArgNo = 0;
            iLink = link;
        }

        public Link(ITerm term) {
            iTerm = term;
            // Starting at -1 makes the root link yield its own term before its arguments.
            iArgNo = -1;
            iLink = null;
        }

        /**
         * @return the term itself first (for a root link), then its arguments, then null
         */
        private ITerm next() {
            if (iArgNo == -1) {
                ++iArgNo;
                return iTerm; // iterate over iTerm -- do not skip here !
            } else if (iArgNo < iTerm.getArity()) {
                return iTerm.getArg(iArgNo++);
            }
            return null;
        }
    }

    private final ITerm iTerm;

    private T iPeek;
    private T iLast;
    private Link iLink;

    public TermIterator(ITerm term) {
        assert term != null;
        iTerm = term;
        iPeek = null;
        iLast = null;
        iLink = new Link(term);
    }

    /**
     * Special constructor for emptyIterator
     */
    private TermIterator() {
        iTerm = null;
        iPeek = null;
        iLast = null;
        iLink = null;
    }

    @Override
    public final boolean hasNext() {
        if (iPeek == null)
            fill();
        if (iPeek != null)
            return true;
        return false;
    }


    @Override
    public T next() {
        // hasNext fills iPeek, so a peeked element is returned rather than skipped.
        if (iPeek == null && !hasNext()) {
            throw new NoSuchElementException();
        }
        assert iPeek != null;
        iLast = iPeek;
        iPeek = null;
        return iLast;
    }

    private void fill() {
        assert iPeek == null;
        for ( ; ; ) {
            if (iLink == null) {
                return;
            }
            ITerm term;
	        for ( ; ; ) {
	            // This frame's arguments are used up, so pop to the parent and keep scanning
	            // there.
	            if ((term = iLink.next()) == null) {
	                assert iPeek == null;
	                iLink = iLink.iLink;
	                break;
	            }
	            
	            // Children are pushed before the acceptance test, so subterms of rejected
	            // compounds are still visited; only canSkip prunes a subtree.
	            if (!canSkip(term) && term.isCompound()) {
	                pushChildren(term);
	            }
	            
	            if (!isAcceptable(term))
	                 continue;
	            
	            @SuppressWarnings("unchecked")
	            T acceptable = (T) term; // unchecked cast
                iPeek = acceptable;
                // A compound that is returned is always the top frame; remove relies on this to
                // find and drop its subtree.
                assert Utils.invariant(! Term.isCompound(iPeek) || (iLink != null && iLink.iTerm == iPeek));
                return;
            }
        }
    }

    /**
     * Pushes {@code term} onto {@link #iLink} so that its arguments are iterated.
     * @param term evaluated for adding to stack
     */
    private void pushChildren(ITerm term) {
        // Do not push term to link if iTerm == term (already fetched in head position, case 0)
        assert iLink != null;
        // The root term comes back from its own frame, which has already moved iArgNo to 0, so
        // pushing it again would visit its arguments twice.
        if (iLink.iTerm == term) {
            assert iLink.iArgNo == 0;
            assert Utils.noop();
        } else {
            iLink = new Link(term, iLink);
        }
    }

    /**
     * Returns {@code true} if the iterator should return {@code term}, otherwise it will be ignored.
     * <p/>
     * The default implementation returns {@code true} unconditionally.
     * 
     * @param term a term in the iteration
     * @return {@code true} if the iterator should return {@code term}
     */
    protected boolean isAcceptable(ITerm term) {
        return true;
    }

    /**
     * Returns {@code true} if the iterator can safely disregard the sub-terms of {@code term}.
     * <p/>
     * The default implementation returns {@code false} unconditionally.
     * 
     * @param term a term in the iteration
     * @return {@code true} if no sub-terms of {@code term} should be visited
     */
    protected boolean canSkip(ITerm term) {
        return false;
    }

    @Override
    public final void remove() {
        if (iLast == null) {
            throw new IllegalStateException();
        }
        // Removing a compound pops every frame up to and including its own, so none of its
        // remaining subterms are visited. Frames are matched by identity.
        if (iLast.isCompound()) {
            for (Link tmp = iLink; tmp != null; tmp = tmp.iLink) {
                // Assume nested terms (even if unified) have different identity
                if (tmp.iTerm == iLast) {
                    // A peeked element from a hasNext call after next may lie inside iLast, so it
                    // is dropped.
                    iPeek = null; // suspend iteration in iLast
                    iLink = tmp.iLink;
                    break;
                }
            }
        }
        // A second remove without an intervening next throws.
        iLast = null;
    }

    @Override
    public final Iterator<T> iterator() {
        return this;
    }
    
    /**
     * Each call yields a new iterator from the same root term, filtering with this instance's
     * isAcceptable.
     */
    public Iterable<T> iterable() {
        @SuppressWarnings("hiding")
        TermIterator<T> self = this;
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Iterable<T> res = new Iterable() {
            @Override
            public Iterator<T> iterator() {
                // Only the shared empty iterator has a null root.
                if (iTerm == null) {
                    return emptyIterator();
                } else {
                    return new TermIterator<T>(iTerm) {
                        @Override
                        protected boolean isAcceptable(ITerm term) {
                            return self.isAcceptable(term);
                        }
                    };
                }
            }
        };
        return res;
    }
}
