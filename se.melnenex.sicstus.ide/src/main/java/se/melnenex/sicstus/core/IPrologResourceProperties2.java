package se.melnenex.sicstus.core;

import java.net.URI;

import org.eclipse.core.resources.IResource;

/**
 * Resource properties with {@link URI} support.
 */
public interface IPrologResourceProperties2 {

    /**
     * State for load units referenced by a project but not actually belonging to this project. 
     */
    public static final String REFERENCE = "reference"; //$NON-NLS-1$

    /**
     * State for load units that are indexed (opposite to ignored).
     */
    public static final String INDEXED = "indexed"; //$NON-NLS-1$
    
    /**
     * State for load units that are ignored (opposite to indexed).
     */
    public static final String IGNORED = "ignored"; //$NON-NLS-1$
    
    /**
     * The shortcuts grouping
     */
    public static final String PREFERRED = "preferred"; //$NON-NLS-1$

    /**
     * Returns the value associated with the given <code>propertyKey</code>, or
     * <code>null</code> if no value has been set for the given
     * <code>propertyKey</code>.
     * 
     * @param resource
     * 						the resource where the property should be persisted when
     *            possible.
     * @param propertyKey
     * @return the value associated with the given
     *         <code>propertyKey</code>, or <code>null</code>.
     */
    String get(IResource resource, String propertyKey);

    /**
     * Returns the value associated with the given <code>propertyKey</code>, or
     * <code>null</code> if no value has been set for the given
     * <code>propertyKey</code>.
     * 
     * @param location
     * 						the location, preferred to be a {@link URI} with scheme
     *            <code>file</code>.
     * @param propertyKey
     * @return the value associated with the given
     *         <code>propertyKey</code>, or <code>null</code>.
     */
    String get(URI location, String propertyKey);
}
