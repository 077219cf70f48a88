/*
 * Gives the hit count and determinism flag of one coverage line.
 */
package se.melnenex.sicstus.core.coverage;

public interface ICoverageLine {
    long getHits();
    boolean isDet();
}
