/*
 * Computes the insertion-and-deletion distance between two character sequences by tracking, for
 * each diagonal k = y - x, the furthest row y reachable with p extra deletions. The constructor
 * swaps the inputs so the shorter is iA, which keeps Δ = N - M non-negative and sizes the diagonal
 * array iFP. compare widens p until diagonal Δ reaches row N, and snake slides along runs of
 * matching characters.
 */
package se.melnenex.sicstus.utils.ses;

import java.util.Arrays;

import se.melnenex.sicstus.utils.Utils;

class ShortestEditScriptWu {

    private final boolean iIsInverted;
    private final CharSequence iA;
    private final int M;
    private final CharSequence iB;
    private final int N;
    private final int[] iFP;
    private final int iFPIndexOffset;

    ShortestEditScriptWu(final CharSequence a,
                         final CharSequence b) {
        super();
        boolean inverted;
        final CharSequence a_;
        final CharSequence b_;
        if (a.length() <= b.length()) {
            inverted = false;
            a_ = a;
            b_ = b;
        } else {
            inverted = true;
            a_ = b;
            b_ = a;
        }
        this.iA = a_;
        this.iB = b_;
        this.M = this.iA.length();
        this.N = this.iB.length();
        assert M <= N;
        this.iIsInverted = inverted;
        // Covers diagonals -(M+1) to N+1 through offset M+1; p stops at most at M because the
        // distance never exceeds M+N, so k-1 and k+1 stay in range. -1 marks an unreached
        // diagonal.
        this.iFP = new int[((M + 1) + 1) + (N + 1)];
        Arrays.fill(this.iFP, -1);
        this.iFPIndexOffset = M + 1;
    }

    public static int editDistance(final CharSequence a, final CharSequence b) {
        ShortestEditScriptWu ed = new ShortestEditScriptWu(a, b);
        return ed.compare();
    }
 
    public int compare() {
        int Δ = N - M;
        int p = -1;
        do {
            p = p + 1;
            for (int k = -p; k <= Δ - 1; k++) {
                int fp = snake(k, Math.max(fp(k - 1) + 1, fp(k + 1) + 0));
                set_fp(k, fp);
            }
            for (int k = Δ + p; k >= Δ + 1; k--) {
                set_fp(k, snake(k, Math.max(fp(k - 1) + 1, fp(k + 1))));
            }
            set_fp(Δ, snake(Δ, Math.max(fp(Δ - 1) + 1, fp(Δ + 1) + 0)));
            assert Utils.invariant(fp(Δ) <= N);
        } while (fp(Δ) != N);

        // For "ab" and "b", swapped to M=1, N=2, Δ=1: at p=0 fp(0) stays 0, then snake lifts fp(1)
        // from 1 to 2 = N, giving 1.
        return Δ + 2 * p;
    }

    private int snake(int k, int y) {
        int x = y - k;
        while ((x < M) &&
               (y < N) &&
               (getA(x + 1) == getB(y + 1))) {
            x++; 
            y++;
        }
        return y;
    }

    static class Y {
        
        final int y;

        Y(final int y) {
            super();
            this.y = y;
        }

        public static Y create(int y) {
            return new Y(y);
        }
    }

    private int fp(final int i) {
        return this.iFP[this.iFPIndexOffset + i];
    }

    private void set_fp(final int i, final int fp) {
        this.iFP[this.iFPIndexOffset + i] = fp;
    }

    /**
     * 1-based: position i reads charAt(i - 1), matching snake's x + 1 and y + 1.
     */
    private char getA(final int i) {
        return this.iA.charAt(i - 1);
    }

    private char getB(final int i) {
        return this.iB.charAt(i - 1);
    }

    private boolean isInverted() {
        return iIsInverted;
    }

}
