package se.melnenex.sicstus.core;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * Path to a subterm given as argument indices from the root.
 */
public class TermSelector {
    /**
     * Argument indices from the root down, shallowest first.
     *
     * The root has an empty selector.
     */
    private final int[] iSelector;

    /**
     * Orders selectors lexicographically. The first pair of elements that
     * disagree determines the order. A selector that is a proper prefix of
     * another comes before it.
     */
    public static class LexicographicComparator implements Comparator<TermSelector> {

        @Override
        public int compare(TermSelector s1, TermSelector s2) {
            int[] selector1 = s1.getSelector();
            int[] selector2 = s2.getSelector();
            int i;
            // Example: [1,2] before [1,3], and [1] before [1,0].
            for (i = 0; i < selector1.length; i++) {
                if (i >= selector2.length) {
                    // selector2 is a prefix of selector1 ==> selector1 is later
                    return 1;
                }
                int cmp = Integer.compare(selector1[i], selector2[i]);
                if (cmp != 0) {
                    return cmp;
                }
            }
            // selector1 is a prefix of selector2 -> selector 2 is later
            if (i < selector2.length) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     *
     * @param selector shallowest first
     */
    public TermSelector(int[] selector) {
        // The array is stored without copying, so a caller changing it afterwards changes this
        // selector, its hash code and its order.
        iSelector = selector;
    }

    /**
     * Example: leaf-to-root [3,1] becomes [1,3].
     */
    public static int[] toSelector(List<Integer> pathFromLeafToRoot) {
        int[] sel = new int[pathFromLeafToRoot.size()];
        int i = sel.length;
        // Fill it in reverse, i.e., reverse again
        for (Integer argNo : pathFromLeafToRoot) {
            i--;
            sel[i] = argNo;
        }
        return sel;
    }

    public int[] getSelector() { return iSelector; }

    public int depth() { return iSelector.length; }
    public boolean isEmpty() {
        if (depth() == 0) { return true; } else { return false; }
    }
    /**
     * Must not be called on the root selector.
     */
    public TermSelector parentSelector() {
        assert Utils.invariant(!isEmpty());
        return new TermSelector(Arrays.copyOf(iSelector,
                                              iSelector.length - 1));
    }
    /**
     * Returns a new selector one level deeper; this selector is left unchanged. Index i must be
     * non-negative.
     */
    public TermSelector childSelector(int i) {
        assert Utils.invariant(i >= 0);
        int[] childSelector = Arrays.copyOf(iSelector, iSelector.length + 1);
        childSelector[iSelector.length] = i;
        return new TermSelector(childSelector);
    }

    public boolean isValid(ITerm term) {
        return TermUtils.isValid(term, this);
    }
    public Term select(Term term) {
        return TermUtils.select(term, this);
    }
    public ITerm select(ITerm term) {
        return TermUtils.select(term, this);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(iSelector);
        return result;
    }
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TermSelector other = (TermSelector) obj;
        if (!Arrays.equals(iSelector, other.iSelector))
            return false;
        return true;
    }
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "TermSelector [iSelector=" + Arrays.toString(iSelector) + "]";
    }
}
