/*
 * Clears the whole path-file cache as soon as a visited delta node was added or removed, and does
 * not descend below that node. For other nodes it returns true so their children are visited.
 */
package se.melnenex.sicstus.core;

import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;

/**
 * Visitor that clears a PathFileCache when resources are added or removed.
 * 
 */
class PathFileCacheDeltaVisitor implements IResourceDeltaVisitor {
    final PathFileCacheListener listener;
    
    PathFileCacheDeltaVisitor(PathFileCacheListener listener) {
        this.listener = listener;
    }
    
    @Override
    public boolean visit(IResourceDelta delta) throws CoreException {
        // Tests the kind as a bitmask against ADDED and REMOVED, so other kinds such as content
        // changes leave the cache intact.
        if ((delta.getKind() & (IResourceDelta.ADDED | IResourceDelta.REMOVED)) != 0) {
            listener.cache.clearMap();
            return false;
        } else {
            return true;
        }
    }
}
