package se.melnenex.sicstus.core;

/**
 * Used for internal Prolog model status codes.
 * 
 * These constants may appear in {@link PrologModelException} status.
 */
public interface IPrologModelStatusConstants {

    /**
     * An internal error. See also {@link #UNKNOWN_EXCEPTION}.
     * 
     * Such errors can arise if the Eclipse infrastructure or one of the
     * underlying lower-level services, like the file system, malfunctions.
     */
    static final int CORE_EXCEPTION = 966;

    /**
     * Some unknown exception was thrown. See also {@link #CORE_EXCEPTION}.
     */
    static final int UNKNOWN_EXCEPTION = 967;
}
