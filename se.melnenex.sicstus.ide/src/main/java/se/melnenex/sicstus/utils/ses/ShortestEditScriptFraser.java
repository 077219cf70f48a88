package se.melnenex.sicstus.utils.ses;

import java.util.ArrayList;
import java.util.List;

/** Shortest edit script after Neil Fraser's divide and conquer:
 * the common prefix and suffix are split off first, then the
 * middle snake of the remaining ranges (Myers) splits the problem in
 * two halves that are solved the same way.
 *
 * Offsets of EQUAL and DELETE edits are in a, those of INSERT edits in b.
 */
class ShortestEditScriptFraser implements IEditScriptComputer {
    private final CharSequence iA;
    private final CharSequence iB;
    private final List<Edit> iEdits = new ArrayList<Edit>();

    ShortestEditScriptFraser(final CharSequence a, final CharSequence b) {
        iA = a;
        iB = b;
    }

    @Override
    public EditScript compute() {
        iEdits.clear();
        diff(0, iA.length(), 0, iB.length());
        return new EditScript(new ArrayList<Edit>(iEdits));
    }

    private void diff(int aStart, int aEnd, int bStart, int bEnd) {
        int prefix = 0;
        while (aStart + prefix < aEnd && bStart + prefix < bEnd
               && iA.charAt(aStart + prefix) == iB.charAt(bStart + prefix)) {
            prefix++;
        }
        add(Op.EQUAL, aStart, prefix);
        aStart += prefix;
        bStart += prefix;
        int suffix = 0;
        while (aStart < aEnd - suffix && bStart < bEnd - suffix
               && iA.charAt(aEnd - suffix - 1) == iB.charAt(bEnd - suffix - 1)) {
            suffix++;
        }
        aEnd -= suffix;
        bEnd -= suffix;
        if (aStart == aEnd) {
            add(Op.INSERT, bStart, bEnd - bStart);
        } else if (bStart == bEnd) {
            add(Op.DELETE, aStart, aEnd - aStart);
        } else {
            final int[] split = middleSnake(aStart, aEnd, bStart, bEnd);
            if (split == null) {
                add(Op.DELETE, aStart, aEnd - aStart);
                add(Op.INSERT, bStart, bEnd - bStart);
            } else {
                diff(aStart, aStart + split[0], bStart, bStart + split[1]);
                diff(aStart + split[0], aEnd, bStart + split[1], bEnd);
            }
        }
        add(Op.EQUAL, aEnd, suffix);
    }

    /**
     * Searches forward from the start and backward from the end at the same time until the
     * paths overlap; returns the (x, y) where they meet, relative to the range starts, or null if
     * no characters are shared.
     */
    private int[] middleSnake(final int aStart, final int aEnd, final int bStart, final int bEnd) {
        final int n = aEnd - aStart;
        final int m = bEnd - bStart;
        final int maxD = (n + m + 1) / 2;
        final int offset = maxD;
        final int size = 2 * maxD + 2;
        final int[] forward = new int[size];
        final int[] backward = new int[size];
        java.util.Arrays.fill(forward, -1);
        java.util.Arrays.fill(backward, -1);
        forward[offset + 1] = 0;
        backward[offset + 1] = 0;
        final int delta = n - m;
        // With an odd delta the forward search finds the overlap, else the backward search.
        final boolean forwardChecks = (delta % 2 != 0);
        int fStartTrim = 0, fEndTrim = 0, bStartTrim = 0, bEndTrim = 0;
        for (int d = 0; d < maxD; d++) {
            for (int k = -d + fStartTrim; k <= d - fEndTrim; k += 2) {
                final int ki = offset + k;
                int x = (k == -d || (k != d && forward[ki - 1] < forward[ki + 1]))
                    ? forward[ki + 1]
                    : forward[ki - 1] + 1;
                int y = x - k;
                while (x < n && y < m && iA.charAt(aStart + x) == iB.charAt(bStart + y)) {
                    x++;
                    y++;
                }
                forward[ki] = x;
                if (x > n) {
                    fEndTrim += 2;
                } else if (y > m) {
                    fStartTrim += 2;
                } else if (forwardChecks) {
                    final int bi = offset + delta - k;
                    if (bi >= 0 && bi < size && backward[bi] != -1 && x >= n - backward[bi]) {
                        return new int[] { x, y };
                    }
                }
            }
            for (int k = -d + bStartTrim; k <= d - bEndTrim; k += 2) {
                final int ki = offset + k;
                int x = (k == -d || (k != d && backward[ki - 1] < backward[ki + 1]))
                    ? backward[ki + 1]
                    : backward[ki - 1] + 1;
                int y = x - k;
                while (x < n && y < m
                       && iA.charAt(aEnd - x - 1) == iB.charAt(bEnd - y - 1)) {
                    x++;
                    y++;
                }
                backward[ki] = x;
                if (x > n) {
                    bEndTrim += 2;
                } else if (y > m) {
                    bStartTrim += 2;
                } else if (!forwardChecks) {
                    final int fi = offset + delta - k;
                    if (fi >= 0 && fi < size && forward[fi] != -1) {
                        final int fx = forward[fi];
                        final int fy = fx - (fi - offset);
                        if (fx >= n - x) {
                            return new int[] { fx, fy };
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Appends an edit, joining it to the previous one when they are of the same kind and adjacent. */
    private void add(final Op op, final int offset, final int length) {
        if (length <= 0) {
            return;
        }
        if (!iEdits.isEmpty()) {
            final Edit last = iEdits.get(iEdits.size() - 1);
            if (last.iOp == op && last.iOffset + last.iLength == offset) {
                last.iLength += length;
                return;
            }
        }
        iEdits.add(new Edit(op, offset, length));
    }
}
