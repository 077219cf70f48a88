/*
 * Pairs a list of edits with its edit distance, which is the number of deleted plus inserted
 * elements; equal spans cost nothing. The two-argument constructor asserts that the given distance
 * matches that count. apply rebuilds the target sequence by walking the edits in order.
 */
package se.melnenex.sicstus.utils.ses;

import java.util.List;

import se.melnenex.sicstus.utils.Utils;

/** Shortest edit script.
 *
 */
public class EditScript {
    private final int iEditDistance;
    private final List<Edit> iEdits;

    public EditScript(final int editDistance, final List<Edit> edits) {
        super();
        // This is only checked with assertions enabled; otherwise a mismatched distance is stored
        // as given.
        assert Utils.invariant(editDistance == editDistance(edits));
        iEditDistance = editDistance;
        // The list is kept as passed rather than copied, so later changes to it show through
        // getEdits.
        iEdits = edits;
    }

    public EditScript(final List<Edit> edits) {
        this(editDistance(edits), edits);
    }

    /** @returns the number of deleted and inserted elements
     */
    public static int editDistance(final List<Edit> edits) {
        // E.g. EQUAL 2, DELETE 1, INSERT 3 gives 1 + 3 = 4.
        int ed = 0;
        for (final Edit e : edits) {
            switch(e.getOp()) {
            case DELETE:
                ed += e.getLength();
                break;
            case INSERT:
                ed += e.getLength();
                break;
            default:
                break;
            }
        }
        return ed;
    }

    /** Apply the edits to sequence a, resulting sequence should match b.
     *
     * @param a
     * @param b
     * @param edits
     * @return
     */
    public static CharSequence apply(final CharSequence a, 
                                     final CharSequence b, 
                                     final List<Edit> edits) {
        // Deletes add nothing, inserts copy from b at their own offset, and equal spans copy from
        // a. For a="a", b="b" with DELETE(0,1) then INSERT(0,1), the result is "b". Edits must be
        // in output order.
        final StringBuilder b0 = new StringBuilder();
        for (final Edit e : edits) {
            switch(e.getOp()) {
            case DELETE:
                break;
            case INSERT:
                b0.append(b.subSequence(e.getOffset(), e.getOffset() + e.getLength()));
                break;
            case EQUAL:
                b0.append(a.subSequence(e.getOffset(), e.getOffset() + e.getLength()));
                break;
            }
        }
        return b0.toString();
    }

    /**
     * @return the editDistance
     */
    public int getEditDistance() {
        return iEditDistance;
    }

    /**
     * @return the edits
     */
    public List<Edit> getEdits() {
        return iEdits;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "EditScript [iEditDistance=" + iEditDistance + "]";
    }

}
