/*
 * Hands out shared Debug-view adapters for Prolog debug targets. One is a content provider that
 * lists the target's children; the other is a factory that builds model proxies for viewer
 * updates. Both are created once and then reused for every target, and any other object or adapter
 * type yields null.
 */
package se.melnenex.sicstus.ui.adapters;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory;

import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;

public class DebugUIViwersAdapterFactory implements IAdapterFactory {

    /**
     * Holder idiom: the JVM initializes these fields once, thread-safely, the first time
     * getAdapter returns one of them.
     */
    private static final class LazyHolder {
        private static IElementContentProvider fgTargetAdapter = new PrologDebugTargetContentProvider();

        private static IModelProxyFactory fgFactory = new ModelProxyFactory();
    }

    @Override
    public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
        // Both branches require a PrologDebugTarget, so other debug targets get no adapter here.
        if (IElementContentProvider.class.equals(adapterType)
                && adaptableObject instanceof PrologDebugTarget) {
            return (T) LazyHolder.fgTargetAdapter;
        } else if (IModelProxyFactory.class.equals(adapterType)
                && adaptableObject instanceof PrologDebugTarget) {
            return (T) LazyHolder.fgFactory;
        }
        return null;
    }

    @Override
    public Class<?>[] getAdapterList() {
        return new Class[] { IElementContentProvider.class,
                IModelProxyFactory.class };
    }

}
