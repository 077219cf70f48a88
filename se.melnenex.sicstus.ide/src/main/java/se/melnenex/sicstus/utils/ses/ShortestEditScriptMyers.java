package se.melnenex.sicstus.utils.ses;

import java.util.ArrayList;
import java.util.List;

import se.melnenex.sicstus.utils.Utils;

/** Myers algorithm for computing shortest edit script.
 * 
 * Myers, Eugene W. "An O(ND) Difference Algorithm and Its Variations"
 *
 */
class ShortestEditScriptMyers implements IEditScriptComputer {
    private final CharSequence iA;
    private final CharSequence iB;

    /**
     * All indexes are absolute positions in the swapped sequences.
     */
    private char getA(final int i) { return iA.charAt(i); }
    private char getB(final int i) { return iB.charAt(i); }

    final int[] iFV;
    final int[] iRV;
    private final int iFVOffset;
    private final int iRVOffset;
    private final List<Edit> iEdits;
    private final boolean iInverted;

    private int FV(final int k) { 
        return iFV[iFVOffset+k]; 
    }
    private int RV(final int k) { 
        return iRV[iRVOffset+k]; 
    }
    private void setFV(final int k, final int val) { 
        iFV[iFVOffset+k] = val;
    }
    private void setRV(final int k, final int val) { 
        iRV[iRVOffset+k] = val;
    }
    /** Stores the shorter sequence as a (swapping if needed) and
     * allocates the forward and reverse V arrays.
     *
     * @param a
     * @param b
     */
    ShortestEditScriptMyers(final CharSequence a, final CharSequence b) {
        CharSequence _a, _b;
        boolean inverted = false;
        // Keeping a no longer than b means n <= m below, so delta = n - m is never positive.
        if (a.length() > b.length()) {
            _a = b;
            _b = a;
            inverted = true;
        } else {
            _a = a;
            _b = b;
        }
        iA = _a;
        iB = _b;
        iInverted = inverted;
        final int n = _a.length();
        final int m = _b.length();
        final int delta = (n - m);
        final int odd = delta & 1;          // is delta odd ?
        // mid is the largest d the search can reach; with an odd delta it is rounded up, e.g. n=3,
        // m=4 gives 3 + 1 = 4.
        int mid = ((n + m)/2);
        mid += odd;
        final int specialCase = 1;
        {
            // Index +1 is always included, because _find_middle_snake seeds FV(+1) even when mid
            // is 0.
            final int min = Math.min(specialCase, Math.min(-mid, mid));
            final int max = Math.max(specialCase, Math.max(-mid, mid));
            iFVOffset = -min;
            iFV = new int[iFVOffset + max + 1];
        }
        {
            // The reverse array must hold kr = delta + k for k in [-mid, mid], plus the seed at
            // delta - 1.
            final int specialCaseMin = 0 - m - 1;
            final int specialCaseMax = n - 0 - 1;
            final int min = Math.min(specialCaseMin, Math.min((0 - m - mid), (n - 0 + mid)));
            final int max = Math.max(specialCaseMax, Math.max((0 - m - mid), (n - 0 + mid)));
            iRVOffset = -min;
            iRV = new int[iRVOffset + max + 1];
        }
        iEdits = new ArrayList<Edit>();
    }
    void _edit(final Op op, final int off, final int len) {
        // Empty spans are dropped, so the list never holds zero-length edits.
        if (len == 0) return;
        final Edit e = iEdits.isEmpty()
            ? null
            : iEdits.get(iEdits.size() - 1);
        // Consecutive edits of the same op are merged; this needs them to be contiguous in the
        // same sequence.
        if (e != null && e.getOp() == op) {
            assert(Utils.invariant(e.getOffset() + e.getLength() == off));
            e.setLength(e.getLength() + len);
        } else {
            iEdits.add(new Edit(op, off, len));
        }
    }
    static final class middle_snake {
        final int d;
        final int k;
        final int x;
        final int y;
        final int u;
        final int v;

        public middle_snake(final int x,
                            final int y,
                            final int u,
                            final int v,
                            final int d) {
            super();
            this.x = x;
            this.y = y;
            this.u = u;
            this.v = v;
            this.d = d;
            this.k = x-y;
        }

    }

    /** Compute middle snake
     *
     * It extends diagonally starting 
     * from point ofs(x,y) both forwards (to u,v)
     * and backwards (to x,y)
     *
     * Myers algorithm means to find middle snake:
     * <code>
     * middle snake is a diagonal sequence of EQUAL within an optimal solution
     * middle snake splits a file into two parts, x and (u-x)
     * 
     * if (FV(k) >= RV(k)) 
     *   then an optimal solution can be produced which contains
     *   middle snake
     * </code>
     */
    middle_snake _find_middle_snake(final int aoff, 
                                    final int n, 
                                    final int boff, 
                                    final int m) {
        // The arrays are sized for the whole problem; subproblems are never larger, so their
        // diagonals fit.
        final int delta = n - m;
        final int odd = delta & 1; // is delta odd ?
        int mid = ((n + m)/2);
        mid += odd;

        setFV(+1, 0);
        setRV(delta - 1, n);

        for(int d = 0; d <= mid; d++) {
            for (int k = d; k >= -d; k -= 2) {

                /* Forward
                 *
                 * note: k is offset in diagonal,
                 *       forward path extends to the right
                 *       while going up and down the k_th diagonal
                 */
                int x;

                /* Optimal solution must either increase
                 * sidewards from previous ( FV(k-1) + 1 )
                 * or come down from previous ( FV(k+1) )
                 * take max
                 */
                if (k == -d || (k != d && FV(k - 1) < FV(k + 1)))
                    x = FV(k + 1);
                else
                    x = FV(k - 1) + 1;
                int y = x - k;
                // start point of the forward snake
                final int aSnake = x;
                final int bSnake = y;

                // copy diagonal
                while (x < n && y < m
                        && getA(aoff + x) == getB(boff + y)) {
                    x += 1;
                    y += 1;
                }
                setFV(k, x);

                // With an odd delta, overlap can only be found on the forward pass, giving a path
                // of length 2d-1.
                if (odd != 0
                        && k >= delta - (d - 1)
                        && k <= delta + (d - 1)
                        && x >= RV(k)) {
                    // middle snake (aSnake,bSnake) inside/on edge of solution
                    return new middle_snake(aSnake, bSnake, x, y, 2 * d - 1);
                }
            }
            for (int k = d; k >= -d; k -= 2) {

                /* Reverse
                 *
                 * note: kr is offset in diagonal,
                 *       reverse path "extends" to the left
                 *       while going up and down the k_th diagonal
                 */
                int x;
                final int kr = delta + k;

                /* Optimal solution must either
                 * come up from previous ( RV(kr - 1) )
                 * or go sidewards from previous ( RV(kr + 1) - 1 )
                 * take min
                 */
                if (k != d && (k == -d || RV(kr - 1) >= RV(kr + 1)))
                    x = RV(kr + 1) - 1;
                else
                    x = RV(kr - 1);
                int y = x - kr;
                // end point of the reverse snake
                final int aSnake = x;
                final int bSnake = y;

                // copy diagonal
                while (x > 0 && y > 0
                        && getA(aoff + x - 1) == getB(boff + y - 1)) {
                    x -= 1;
                    y -= 1;
                }
                setRV(kr, x);

                // With an even delta, overlap is found on the reverse pass, giving a path of
                // length 2d.
                if (odd == 0
                        && kr >= -d
                        && kr <= d
                        && x <= FV(kr)) {
                    // middle snake --- starting (x,y) ending (aSnake,bSnake)
                    // inside/on edge of solution
                    return new middle_snake(x, y, aSnake, bSnake, 2 * d);
                }
            }
        }
        assert(false);
        return null;
    }
    /* Recursively solve subproblems defined by the middle_snake.
     *
     * return edit distance
     */
    int _ses(int aoff, int n, int boff, int m) {
        // first look for special cases to avoid trivial recursion
        if (n == 0) {
            // all insertions
            _edit(Op.INSERT, boff, m);
            return m;
        }
        if (m == 0) {
            // all deletions
            _edit(Op.DELETE, aoff, n);
            return n;
        }
        // The middle snake splits the problem into a prefix before (x,y) and a suffix after (u,v),
        // each solved recursively.
        final middle_snake ms = _find_middle_snake(aoff, n, boff, m);
        if (ms == null) {
            return -1;
        }
        final int d = ms.d;
        // When d is at most 1, the two sides differ by at most one element, so the edits are
        // written directly with no recursion.
        if (d > 1) {
            // 2 or more edits
            if (_ses(aoff, ms.x, boff, ms.y) == -1)
                return -1;
            // copy middle snake
            _edit(Op.EQUAL, aoff + ms.x, ms.u - ms.x);
            // move focus to (u,v)
            aoff += ms.u;
            // After this point, n and m are the lengths left after the snake, measured from the
            // new offsets.
            boff += ms.v;
            n -= ms.u;
            m -= ms.v;
            if (_ses(aoff, n, boff, m) == -1)
                return -1;
        } else {
            {
                // at most one edit (insert or delete)
                final int x = ms.x, u =ms.u;
                if(m>n) { /* insert */
                    // When x equals u the snake is empty, so the extra element comes after the
                    // common part; otherwise it comes first.
                    if (x==u) { 
                        /* EQUAL(n) INSERT(1) */
                        _edit(Op.EQUAL,  aoff, n);
                        // The inserted element is the last one of the b span, because a equals its
                        // first n elements.
                        _edit(Op.INSERT, boff + (m - 1), 1);
                    } else {
                        /* INSERT(1) EQUAL(n) */
                        _edit(Op.INSERT, boff,       1);
                        _edit(Op.EQUAL,  aoff,       n);
                    }
                } else { /* delete */
                    if (x==u) { 
                        /* EQUAL(m) DELETE(1) */
                        _edit(Op.EQUAL,  aoff, m);
                        // The deleted element is the last one of the a span, because b equals its
                        // first m elements.
                        _edit(Op.DELETE, aoff + (n - 1), 1);
                    } else {
                        /* DELETE(1) EQUAL(m) */
                        _edit(Op.DELETE, aoff,       1);
                        _edit(Op.EQUAL,  aoff + 1,   m);
                    }
                }
            }
        }
        return d;
    }
    /* difference between a[aoff,n+aoff[ and b[boff,m+boff[ */
    int diff(final int aoff, final int n, final int boff, final int m) {
        // strip any common prefix at start
        int x = 0, y = 0;
        // Stripping the common prefix keeps _ses from ever being called with a leading match.
        while (x < n && y < m
              && getA(aoff + x) == getB(boff + y)) {
                x += 1;
                y += 1;
            }
        _edit(Op.EQUAL, aoff, x);
        // find shortest edit script in remaining substring
        final int d;
        // -1 is passed up if no middle snake was found; otherwise d is the edit distance.
        if ((d = _ses( aoff + x, n - x, boff + y, m - y)) == -1) 
            // ses failed
            return -1;
        return d;
    }

    @Override
    public EditScript compute() {
        final int ed = diff(0, iA.length(), 0, iB.length());
        return new EditScript(ed, getEdits());
    }

    /** Edits that transform the original a into the original b;
     * inverted back if the sequences were swapped internally.
     *
     * @return
     */
    private List<Edit> getEdits() {
        if (isInverted()) {
            // The internal edits turn the swapped b into the swapped a, so each edit is inverted.
            // The running offsets track where it sits in each sequence.
            final List<Edit> tmp = new ArrayList<Edit>(iEdits.size());
            int aOffset = 0;
            int bOffset = 0;
            for(final Edit edit : iEdits) {
                assert (edit.getOp() == Op.INSERT
                        ? edit.getOffset() == bOffset
                        : edit.getOffset() == aOffset);
                tmp.add(edit.inverted(aOffset,bOffset));
                switch (edit.getOp()) {
                case INSERT: // from b ( to a )
                    bOffset += edit.getLength();
                    break;
                case DELETE: // from a ( to b )
                    aOffset += edit.getLength();
                    break;
                case EQUAL: // not displaced
                    aOffset += edit.getLength();
                    bOffset += edit.getLength();
                    break;
                default: assert(false);
                }
            }
            return tmp;
        }
        return iEdits;
    }
    /** Set if sequences a and b are swapped internally.
     * This is done iff a.length() > b.length().
     *
     * @return
     */
    private boolean isInverted() {
        return iInverted;
    }

}
