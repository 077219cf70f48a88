/*
 * Adapts workspace IFile objects to IPrologLoadUnitHandle through PrologCore.create. Any other
 * object or requested type, or a null result from create, yields null. getAdapterList reports only
 * that single handle type.
 */
package se.melnenex.sicstus.core;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdapterFactory;

/**
 * <strong>Public</strong> interface.
 * 
 * 
 */
public class PrologCoreAdapterFactory implements IAdapterFactory {

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object, java.lang.Class)
     */
    @Override
    public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
        if (adaptableObject instanceof IFile  &&  adapterType == IPrologLoadUnitHandle.class) {
            IPrologLoadUnitHandle t = PrologCore.create((IFile)adaptableObject);
            if (t != null) {
                return adapterType.cast(t);
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.IAdapterFactory#getAdapterList()
     */
    @Override
    public Class<?>[] getAdapterList() {
        return new Class[] { IPrologLoadUnitHandle.class };
    }

}
