/*
 * Maps raw location strings to display paths and memoises the results. A lookup reads the map
 * under its lock; on a miss, the path is worked out outside the lock and then stored with
 * putIfAbsent. In source-path mode, a location that resolves to a workspace file becomes its
 * workspace-relative path; otherwise it falls back to PrologLoadUnitModelManager. clearCaches
 * empties the map.
 */
package se.melnenex.sicstus.ui.profile.providers;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.utils.Utils;

public class CoverageViewLabelCache {

    /**
     * Every access synchronises on this map itself.
     */
    private final Map<String, String> iPrettyLocations = new HashMap<>();
    private final boolean iFromSourcePath;

    public CoverageViewLabelCache(boolean fromSourcePath)
    {
	iFromSourcePath = fromSourcePath;
    }

    public void clearCaches()
    {
	synchronized(iPrettyLocations) {
	    iPrettyLocations.clear();
	}
    }

    public String getPrettyLocationString(String s) {
	String pretty;
	synchronized(iPrettyLocations) {
	    pretty = iPrettyLocations.get(s);
	}
	// A miss, or a null that was stored, takes the slow path again.
	if (pretty != null)
	    return pretty;
	return getPrettyLocationStringSlowPath(s, pretty);
    }

    /**
     * Runs without the lock, so two threads may compute the same key; the later insert then
     * returns the earlier value.
     */
    private String getPrettyLocationStringSlowPath(String s, String pretty)
    {
	if (iFromSourcePath) {
	    IPrologLoadUnitHandle u = PrologCore.createFromSourcePath(s);
	    if (u != null) {
		IFile f = u.getFile();
		if (f != null)
		    pretty = f.getFullPath().makeRelative().toString();
	    }
	}
	if (pretty == null) {
	    pretty = PrologLoadUnitModelManager.getPrettyLocationString(s);
	}
	synchronized(iPrettyLocations) {
	    String oldValue = iPrettyLocations.putIfAbsent(s, pretty);
	    if (oldValue != null) {
		/* already cached -- shouldn't happen since there will usually only be one thread... */
		assert Utils.unexpected();
		return oldValue;
	    }
	    return pretty;
	}
    }

    protected int size() {
	synchronized(iPrettyLocations) {
	    return iPrettyLocations.size();
	}
    }

    @Override
    public String toString() {
	// With three entries in source mode, this gives "CoverageViewLabelCache [|3|, path=source]".
	return "CoverageViewLabelCache [" + "|" + size() + "|" +
	    (iFromSourcePath ? ", path=source" : ", path=pretty") + "]";
    }
}
