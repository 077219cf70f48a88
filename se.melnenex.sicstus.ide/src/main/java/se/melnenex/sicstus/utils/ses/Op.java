package se.melnenex.sicstus.utils.ses;

/** Edit operation types.
 *
 */
public enum Op {
    /** Keep a[off,off+len[ */
    EQUAL,
    /** Delete a[off,off+len[ */
    DELETE,
    /** Insert b[off,off+len[ */
    INSERT,
}
