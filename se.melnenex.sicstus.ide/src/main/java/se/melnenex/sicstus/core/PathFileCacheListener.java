/*
 * Listens for workspace resource changes and clears the shared PrologCore.PathFileCache when
 * resources are added or removed. Each post-change delta is passed to a PathFileCacheDeltaVisitor,
 * which reaches the cache through this listener's package-visible field.
 */
package se.melnenex.sicstus.core;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;

import se.melnenex.sicstus.ide.plugin.PluginLog;

/**
 * Listener for the PathFileCache. Clears the cache
 * on resource changes. 
 * 
 */
class PathFileCacheListener implements IResourceChangeListener {
    private IResourceDeltaVisitor resourceDeltaVisitor;

    final PrologCore.PathFileCache cache;
    
    PathFileCacheListener(PrologCore.PathFileCache cache) {
        this.cache = cache;
        resourceDeltaVisitor = new PathFileCacheDeltaVisitor(this);
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.resources.IResourceChangeListener#resourceChanged(org.eclipse.core.resources.IResourceChangeEvent)
     */
    @Override
    public void resourceChanged(IResourceChangeEvent event) {
        IResourceDelta delta = event.getDelta();
        // Only POST_CHANGE events that carry a delta are visited; other event types are ignored. A
        // CoreException during traversal is only logged.
        if (event.getType() == IResourceChangeEvent.POST_CHANGE && delta != null) { 
            try {
                delta.accept(resourceDeltaVisitor);
            } catch (CoreException e) {
                PluginLog.logError(e);
            }
        }
    }

}
