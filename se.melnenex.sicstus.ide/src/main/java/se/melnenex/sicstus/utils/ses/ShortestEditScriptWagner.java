/*
 * Computes an insertion-and-deletion edit script between two character sequences from a full
 * dynamic-programming table. compute clears the shared iEdits list, and editDistance fills a table
 * where d[i][j] is the fewest insertions and deletions that turn the first i characters of iA into
 * the first j of iB. recoverEdits then walks that table back from its corner to append runs of
 * EQUAL, DELETE and INSERT edits in forward order. The result pairs the distance with those edits.
 */
package se.melnenex.sicstus.utils.ses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.melnenex.sicstus.utils.Utils;

class ShortestEditScriptWagner implements IEditScriptComputer {

    private final CharSequence iA;
    private final CharSequence iB;
    /**
     * Reused across calls: compute clears and refills it, and getEdits returns this same list
     * object when iInverted is false.
     */
    private final List<Edit> iEdits;
    private final boolean iInverted;

    private char getA(final int i) {
        return this.iA.charAt(i);
    }
    
    private char getB(final int i) {
        return this.iB.charAt(i);
    }
    
    ShortestEditScriptWagner(final CharSequence a,
                             final CharSequence b) {
        super();
        final CharSequence _a = a;
        final CharSequence _b = b;
        boolean inverted = false;
        this.iA = _a;
        this.iB = _b;
        // Always false from this constructor, so getEdits takes its plain branch.
        this.iInverted = inverted;
        this.iEdits = new ArrayList<>();
    }
    
    private static int editDistance(final CharSequence s,
                                    final CharSequence t,
                                    final List<Edit> edits) {
        int m = s.length();
        int n = t.length();

        // No table is built when a side is empty: s empty and t = "xy" gives one INSERT at 0 of
        // length 2, and t empty gives one DELETE covering all of s.
        if ((s.length() == 0) || (t.length() == 0)) {
            Edit edit = createEdit(0, m, n);
            edits.add(edit);
            return edit.getLength();
        }
        
        final int[][] d = new int[m + 1][n + 1];
        
        // Row and column zero: i characters become none by i deletions, and none become j
        // characters by j insertions.
        for (int i = 0; i <= m; i++) {
            d[i][0] = i;
        }
        for (int j = 0; j <= n; j++) {
            d[0][j] = j;
        }
        
        // Edit distance allowing only insertions and deletions
        for (int j = 1; j <= n; j++) {
            for (int i = 1; i <= m; i++) {
                if (s.charAt(i - 1) == t.charAt(j - 1)) {
                    // Matching characters cost nothing. There is no substitution step, so a
                    // mismatch always costs a deletion or an insertion.
                    d[i][j] = d[i - 1][j - 1] + 0;
                } else {
                    int deleteCost = d[i - 1][j] + 1;
                    int insertCost = d[i][j - 1] + 1;
                    d[i][j] = Math.min(deleteCost, insertCost);
                }
            }
        }
        // d[m][n] is the distance handed back to compute; for "ab" against "b" it is 1.
        int lcsLen = d[m][n];

        // Recover the edit script from the table
        recoverEdits(s, t, d, edits);
        
        return lcsLen;
    }

    /**
     * Walks back from (m, n) to (0, 0), preferring an insertion, then a deletion, then a diagonal
     * match, and grows the current Edit while consecutive steps share an op. Each step decrements
     * the offset, leaving it at the run's start; INSERT offsets index t, DELETE and EQUAL offsets
     * index s. For s = "ab", t = "b" it collects EQUAL(1,1) then DELETE(0,1).
     */
    protected static void recoverEdits(final CharSequence s,
                                       final CharSequence t,
                                       final int[][] D,
                                       final List<Edit> edits) {
        ArrayList<Edit> tmp = new ArrayList<Edit>();
        int i = s.length();
        int j = t.length();
        Edit top = null;
        
        while ((i != 0) || (j != 0)) {
            // On row i = 0 this test always holds, so the walk there emits only insertions.
            if ((j > 0) && (D[i][j] == D[i][j - 1] + 1)) {
                if ((top == null) || (top.getOp() != Op.INSERT)) {
                    top = new Edit(Op.INSERT, j, 0);
                    tmp.add(top);
                }
                top.setOffset(top.getOffset() - 1);
                top.setLength(top.getLength() + 1);
                j--;
            } else if ((i > 0) && (D[i][j] == D[i - 1][j] + 1)) {
                if ((top == null) || (top.getOp() != Op.DELETE)) {
                    top = new Edit(Op.DELETE, i, 0);
                    tmp.add(top);
                }
                top.setOffset(top.getOffset() - 1);
                top.setLength(top.getLength() + 1);
                i--;
            } else {
                assert Utils.expect(i > 0);
                assert Utils.expect(j > 0);
                if ((i > 0) && (j > 0)) {
                    if ((top == null) || (top.getOp() != Op.EQUAL)) {
                        top = new Edit(Op.EQUAL, i, 0);
                        tmp.add(top);
                    }
                    top.setOffset(top.getOffset() - 1);
                    top.setLength(top.getLength() + 1);
                }
                if (i > 0) {
                    i--;
                }
                if (j > 0) {
                    j--;
                }
            }
        }
        // Edits were gathered end first; reversing restores source order, e.g. DELETE(0,1),
        // EQUAL(1,1).
        Collections.reverse(tmp);
        edits.addAll(tmp);
    }

    /**
     * Called only with one length zero: lengthM zero gives a DELETE of lengthN, and lengthN zero
     * gives an INSERT of lengthM.
     */
    private static Edit createEdit(final int offset,
                                   final int lengthN,
                                   final int lengthM) {
        if (lengthM == 0) {
            return new Edit(Op.DELETE, offset, lengthN);
        } else if (lengthN == 0) {
            return new Edit(Op.INSERT, offset, lengthM);
        } else {
            return new Edit(Op.INSERT, offset, lengthN);
        }
    }

    @Override
    public EditScript compute() {
        // Clearing first keeps edits from an earlier call out of this script.
        this.iEdits.clear();
        int distance = ShortestEditScriptWagner.editDistance(ShortestEditScriptWagner.this.iA,
                                                             ShortestEditScriptWagner.this.iB,
                                                             this.iEdits);
        return new EditScript(distance, this.getEdits());
    }

    /**
     * The inverted branch tracks running offsets: EQUAL advances both, DELETE only aOffset, INSERT
     * only bOffset.
     */
    private List<Edit> getEdits() {
        if (this.isInverted()) {
            List<Edit> tmp = new ArrayList<Edit>(this.iEdits.size());
            int aOffset = 0;
            int bOffset = 0;
            for (Edit edit : this.iEdits) {
                assert ((edit.getOp() == Op.INSERT) ?
                        edit.getOffset() == bOffset :
                        edit.getOffset() == aOffset);
                tmp.add(edit.inverted(aOffset, bOffset));
                switch (edit.getOp()) {
                case EQUAL:
                    aOffset += edit.getLength();
                    bOffset += edit.getLength();
                    break;
                case DELETE:
                    aOffset += edit.getLength();
                    break;
                case INSERT:
                    bOffset += edit.getLength();
                    break;
                default:
                    assert false;
                    break;
                }
            }
            return tmp;
        }
        return this.iEdits;
    }

    private boolean isInverted() {
        return iInverted;
    }

}
