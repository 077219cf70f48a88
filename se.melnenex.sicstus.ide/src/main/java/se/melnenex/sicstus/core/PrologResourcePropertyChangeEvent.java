/*
 * Immutable record of one resource together with its properties before and after a change; the
 * constructor stores its arguments without checks.
 */
package se.melnenex.sicstus.core;

import org.eclipse.core.resources.IResource;

public class PrologResourcePropertyChangeEvent
{
    private final IResource resource;
    /**
     * The only constructor of PrologResourceProperties is private and instances come from create,
     * so old and new are the same object exactly when their flags are equal.
     */
    private final PrologResourceProperties oldProperties;
    private final PrologResourceProperties newProperties;

    public PrologResourcePropertyChangeEvent(IResource resource,
                                             PrologResourceProperties oldProperties,
                                             PrologResourceProperties newProperties)
    {
        this.resource = resource;
        this.oldProperties = oldProperties;
        this.newProperties = newProperties;
    }

    /**
     * @return The resource for which the properties have changed.
     */
    public IResource getResource()
    {
        return resource;
    }

    public PrologResourceProperties getOldProperties()
    {
        return oldProperties;
    }

    public PrologResourceProperties getNewProperties()
    {
        return newProperties;
    }
}
