/*
 * Builds model proxies only for Prolog debug targets shown in the Debug view; the proxy's event
 * handlers keep that view in step with target and thread changes. For any other presentation
 * context or element it returns null, so no proxy is installed.
 */
package se.melnenex.sicstus.ui.adapters;

import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxy;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.ui.IDebugUIConstants;

import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;

public class ModelProxyFactory implements IModelProxyFactory {

    @Override
    public IModelProxy createModelProxy(Object element,
            IPresentationContext context) {
        if (IDebugUIConstants.ID_DEBUG_VIEW.equals(context.getId())
                && element instanceof PrologDebugTarget) {

            return new PrologDebugTargetProxy(
                    (IDebugTarget) element);
        }

        return null;
    }

}
