package se.melnenex.sicstus.core;

/**
 * Reference counted object
 */
public interface IReferenceCounted {
    
    /**
     * @return can safely not care about return value
     */
    int addRef();
    
    /**
     * @return can safely not care about return value
     */
    int release();
}
