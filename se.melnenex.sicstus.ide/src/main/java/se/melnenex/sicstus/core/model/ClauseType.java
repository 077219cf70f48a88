package se.melnenex.sicstus.core.model;

/**
 * The kind of context a clause is read in, which decides what body syntax is allowed.
 */
public enum ClauseType {
    /** A regular clause */
    CLAUSE,
    /**
     * A clause inside a dcg directive (allows dcg body goal sequences,
     * pushback, etc)
     */
    DCG,
    /** A clause inside an fd directive (allows CLP(FD)-expressions) */
    FD,
    /** A clause inside a CHR directive */
    CHR;
}
