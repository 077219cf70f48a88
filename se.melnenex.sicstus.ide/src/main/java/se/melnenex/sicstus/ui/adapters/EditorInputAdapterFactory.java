/*
 * Adapts an IEditorInput to an IPrologLoadUnitHandle by delegating to PrologCore.create, and
 * getAdapterList advertises that single adapter type. Every other request returns null, including
 * a handle request for an object that is not an editor input.
 */
package se.melnenex.sicstus.ui.adapters;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.IEditorInput;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.utils.Utils;

public class EditorInputAdapterFactory implements IAdapterFactory {

    @Override
    public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
        if (IPrologLoadUnitHandle.class.equals(adapterType)) {
            if (adaptableObject instanceof IEditorInput) {
                return (T) PrologCore.create((IEditorInput) adaptableObject);
            } else {
                assert Utils.noop();
                return null;
            }
        } else {
            assert Utils.noop();
            return null;
        }
    }

    @Override
    public Class<?>[] getAdapterList() {
        return new Class[] { IPrologLoadUnitHandle.class };
    }

}
