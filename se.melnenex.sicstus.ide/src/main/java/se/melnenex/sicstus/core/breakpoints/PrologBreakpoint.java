/*
 * Base for marker-backed Prolog breakpoints that tracks the debug targets each breakpoint is
 * installed in and whether each target reports it can break there. install registers listeners,
 * records the target and asks the subclass to createRequest; remove, or a TERMINATE debug event,
 * undoes this, with clearRequest sent only on explicit removal. Install replies starting with
 * "BID" move the target between the can-break and cannot-break sets, refreshing the trigger-point
 * display when they change. A static, lock-guarded set of used IDs keeps every Prolog ID distinct
 * among breakpoints in this process.
 */
package se.melnenex.sicstus.core.breakpoints;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.debug.core.model.IThread;

import se.melnenex.sicstus.debug.core.model.ITargetEventListener;
import se.melnenex.sicstus.debug.core.model.PrologDebugTarget;
import se.melnenex.sicstus.debug.core.model.PrologTargetThread;
import se.melnenex.sicstus.debug.core.model.Request;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.utils.Utils;

public abstract class PrologBreakpoint extends Breakpoint implements ITargetEventListener, IDebugEventSetListener {
    private static final String MARKER_TYPE = "se.melnenex.sicstus.core.id.markerType.breakpoint";
    protected static final String MARKER_ATTRIBUTE_URI = "se.melnenex.sicstus.core.attribute.uri";
    protected static final String MARKER_ATTRIBUTE_BREAKPOINT_ID = "se.melnenex.sicstus.core.attribute.breakpoint_id";
    protected static final String MARKER_ATTRIBUTE_MODULE = "se.melnenex.sicstus.core.attribute.module";
    protected static final String MARKER_ATTRIBUTE_NAME = "se.melnenex.sicstus.core.attribute.name";
    protected static final String MARKER_ATTRIBUTE_ARITY = "se.melnenex.sicstus.core.attribute.arity";
    /**
     * Targets this breakpoint is installed in; its monitor also guards the two sets below.
     */
    private final Set<PrologDebugTarget> fTargets = new HashSet<PrologDebugTarget>();
    /**
     * Subset of fTargets; setBreakable keeps a target in at most one of this set and the next, and
     * in neither while its state is unknown.
     */
    private final Set<PrologDebugTarget> fTargetsCanBreak = new HashSet<PrologDebugTarget>();
    private final Set<PrologDebugTarget> fTargetsCannotBreak = new HashSet<PrologDebugTarget>();
    
    

    @Override
	public String getModelIdentifier() {
		return "se.melnenex.sicstus.id.debugModel";
	}

    @Override
    public void setMarker(IMarker marker) throws CoreException {
        // Reserves an ID already stored on the marker so newPrologId will not hand it out again; a
        // marker without one (-1) reserves nothing.
        int id = marker.getAttribute(MARKER_ATTRIBUTE_BREAKPOINT_ID, -1);
        if (id >= 0) {
            synchronized (idCounterLock) {
                usedCounters.add(id);
            }
        }
        super.setMarker(marker);
    }

    @Override
    public void delete() throws CoreException {
        IMarker marker = getMarker();
        // Releases this breakpoint's ID so a later newPrologId may reuse it.
        int id = marker.getAttribute(MARKER_ATTRIBUTE_BREAKPOINT_ID, -1);
        if (id >= 0) {
            synchronized (idCounterLock) {
                usedCounters.remove(id);
            }
        }
        super.delete();
    }

    
    
    /**
     * new String gives a private lock object rather than an interned literal that other code could
     * also synchronize on.
     */
    private static final Object idCounterLock = new String("idCounter Lock");
    private static int idCounter = 0;
    /**
     * IDs currently reserved, either by newPrologId or by markers passed to setMarker.
     */
    private static final Set<Integer> usedCounters = new TreeSet<Integer>();

    protected Integer newPrologId() {
        synchronized (idCounterLock) {
        	Integer idObject;
        	// Skips reserved IDs: with idCounter 0 and {0, 1} reserved, 0 and 1 are rejected, 2 is
        	// added and returned, and idCounter ends at 3.
        	while (true) {
        		idObject = idCounter++;
        		if (usedCounters.add(idObject))
        			break; // WS wide unique
        	}
        	assert Utils.invariant(idObject+1 == idCounter);
        	return idObject;
        }
    }
    
    public void install(PrologDebugTarget target) throws CoreException {
        DebugPlugin debugPlugin = DebugPlugin.getDefault();
        // Without the debug plugin nothing is registered and no request is sent.
        if (debugPlugin == null) {
            assert Utils.tellme();
            return;
        }
        debugPlugin.addDebugEventListener(this);
        synchronized (fTargets) {
            fTargets.add(target);
        }
        target.addEventListener(this);
        // The target is recorded before the request goes out because setBreakable ignores targets
        // missing from fTargets, so an early reply would otherwise be dropped.
        createRequest(target);
    }
    
    public void handleDebugEvents(DebugEvent[] events) {
        for (int i=0, length=events.length; i<length; i++) {
            DebugEvent event = events[i];
            if (event.getSource() instanceof PrologDebugTarget) {
                PrologDebugTarget target = (PrologDebugTarget)event.getSource();
                switch (event.getKind()) {
                // A terminated target is dropped without sending it a clear request, and the
                // display is refreshed because its breakable state is gone.
                case DebugEvent.TERMINATE:
                    try {
                        removeHelper(target, false);
                    } catch (CoreException e) {
                        PluginLog.logError(e);
                    }
                    refreshTriggerBreakpointDisplay();
                    break;
                }
            }
        }
    }

    protected abstract void createRequest(PrologDebugTarget target) throws CoreException;

    public void remove(PrologDebugTarget target) throws CoreException {
        removeHelper(target, true);
    }

    protected void removeHelper(PrologDebugTarget target, boolean sendClearRequest) throws CoreException {
        // The finally block cleans up all three sets even when clearRequest throws.
        target.removeEventListener(this);
        try {
            if (sendClearRequest) {
                clearRequest(target);
            }
        } finally {
            synchronized (fTargets) {
                fTargets.remove(target);
                fTargetsCanBreak.remove(target);
                fTargetsCannotBreak.remove(target);
                // After the last target goes, debug events are no longer needed; a later install
                // registers the listener again.
                if (fTargets.isEmpty()) {
                    DebugPlugin debugPlugin = DebugPlugin.getDefault();
                    if (debugPlugin != null) {
                        debugPlugin.removeDebugEventListener(this);
                    }
                }
            }
        }
    }

    protected abstract void clearRequest(PrologDebugTarget target) throws CoreException;

    protected void notifyThread(PrologDebugTarget target) {
        if (target != null) {
            try {
                IThread[] threads = target.getThreads();
                // Only a single-threaded target is told about the suspension; with zero or several
                // threads nothing happens.
                if (threads.length == 1) {
                    PrologTargetThread thread = (PrologTargetThread)threads[0];
                    thread.suspendedBy(this);
                }
            } catch (DebugException e) {
                assert Utils.tellme();
            }
        }
    }

    public int getPrologId() throws CoreException {
        return getAttribute(MARKER_ATTRIBUTE_BREAKPOINT_ID, -1);
    }

    /**
     * Returns a forward-slash path for a file: URI, taken from the marker's URI attribute or else
     * from the resource location, e.g. C:\p\a.pl becomes C:/p/a.pl; it returns null with no marker
     * or a non-file URI. URI.create throws IllegalArgumentException on a malformed attribute,
     * unlike getURI.
     */
    public String getFileString() {
    	IMarker marker = getMarker();
    	if (marker == null)
    		return null;
    	
    	String uriString = marker.getAttribute(MARKER_ATTRIBUTE_URI, (String)null);
    	URI uri;
    	if (uriString != null)
    		uri = URI.create(uriString);
    	else
    		uri = getMarker().getResource().getLocationURI();
    	if (uri != null && "file".equals(uri.getScheme()))
    		// local file path, always with forward slashes
    		return new File(uri).getPath().replace(File.separatorChar, '/');
    	else
    		return null;
    }

    
    
    /**
     * ID set by subclasses, read and written under this object's monitor.
     */
    private int iInstalledId;
    protected void setInstalledId(int id) {
        synchronized (this) {
            iInstalledId = id;
        }
    }
    public int getInstalledId() {
        synchronized (this) {
            return iInstalledId;
        }
    }
    
    /**
     * ensureMarker throws DebugException when the breakpoint has no marker, so these getters fail
     * rather than return the default in that case.
     */
    protected int getAttribute(String attribute, int defaultValue) throws DebugException {
        return ensureMarker().getAttribute(attribute, defaultValue);
    }
    
    protected String getAttribute(String attribute, String defaultValue) throws DebugException {
        return ensureMarker().getAttribute(attribute, defaultValue);
    }
    
    /**
     * The stored string is turned into an IName; an absent attribute yields defaultValue.
     */
    protected IName getAttribute(String attribute, IName defaultValue) throws DebugException {
        String value = ensureMarker().getAttribute(attribute, (String)null);
        if (value != null) {
            return Name.makeName(value);
        } else {
            return defaultValue;
        }
    }

    /**
     * Null when there is no marker, no URI attribute, or a value that is not a valid URI; unlike
     * getFileString it does not fall back to the resource location.
     */
    public URI getURI() {
        URI uri = null;
        IMarker m = getMarker();
        if (m != null) {
            String uriName = m.getAttribute(MARKER_ATTRIBUTE_URI, (String) null);
            if (uriName != null) {
                try {
                    uri = new URI(uriName);
                } catch (URISyntaxException e) {
                    uri = null;
                }
            }
        }
        return uri;
    }

    protected void installMarker(final IResource resource, final String markerType, final Map<String, Object> attributes) throws DebugException {
        // Creation, attributes and registration run as one workspace operation under the
        // resource's marker rule.
        IWorkspaceRunnable runnable = new IWorkspaceRunnable() {
            public void run(IProgressMonitor monitor) throws CoreException {

                IMarker marker = resource.createMarker(markerType);
                marker.setAttributes(attributes);
                setMarker(marker);
                setRegistered(false);
                setRegistered(true);
            }
        };
        run(getMarkerRule(resource), runnable);
    }
    
    protected Map<String, Object> getDefaultMarkerAttributes() {
        Map<String, Object> attributes = new HashMap<String, Object>();
        // Each call reserves a fresh ID, even if the returned map is never used to create a
        // marker.
        attributes.put(MARKER_ATTRIBUTE_BREAKPOINT_ID, newPrologId());

        // Debugger breakpoints should always have this attribute set.
        attributes.put("org.eclipse.debug.core.id", getModelIdentifier());
        attributes.put("org.eclipse.debug.core.enabled", Boolean.TRUE);
        return attributes;
    }
    
    protected void handleInstallReply(Request request, PrologDebugTarget target) {
    	String reply = request.getReply();
    	if (reply == null) {
    		assert Utils.unexpected();
    		return;
    	}
    	assert Utils.expect(reply.startsWith("BID"));
    	if (!reply.startsWith("BID"))
    		return;

    	// Group 1 is the digits, group 2 the quoted text without quotes, group 3 an optional
    	// lowercase word and group 4 an optional uppercase word that can only follow it. "BID 12
    	// 'foo' debugger ACKED" gives TRUE, "... NOACKED" FALSE, and "BID 12 'foo' debugger"
    	// UNKNOWN; any other word in group 3 changes nothing, and a reply that does not match is
    	// ignored.
    	Pattern pattern = Pattern.compile("BID ([0-9]+) '([^']+)'(?: ([a-z]+)(?: ([A-Z]+))?)?");
    	Matcher m = pattern.matcher(reply);
    	if (m.matches()) {
    		String b = m.group(3);
    		if ("debugger".equals(b)) {
    			String a = m.group(4);
    		    if (a != null) {
    		    	switch (a) {
    		    	case "ACKED": 
    		    		handleAckedReply(request, target, Breakable.TRUE);
    		    		break;
    		    	case "NOACKED": 
    		    		handleAckedReply(request, target, Breakable.FALSE);
    		    		break;
    		    	default:
    		    		assert Utils.unexpected();
    		    	}
    		    } else
    		    	handleAckedReply(request, target, Breakable.UNKNOWN);
    		} else
    			Utils.tellme();
    		assert Utils.noop();
    	}
    	assert Utils.noop();
    }
    
    protected void handleAckedReply(Request request, PrologDebugTarget target, Breakable breakable) {
    	// The display is refreshed only when a set actually changed.
    	if (setBreakable(target, breakable))
    		refreshTriggerBreakpointDisplay();
    }

	public void refreshTriggerBreakpointDisplay() { 
		DebugPlugin debugPlugin = DebugPlugin.getDefault();
        if (debugPlugin != null) {
        	IBreakpointManager breakpointManager = debugPlugin.getBreakpointManager();
        	if (breakpointManager != null) {
        		breakpointManager.refreshTriggerpointDisplay();
        		return;
        	}
        }
    	assert Utils.unexpected();
	}

	/**
	 * Returns whether either set changed, and false for a target that is not installed. Example: a
	 * target in the can-break set given FALSE is added to cannot-break and removed from can-break,
	 * returning true; repeating FALSE returns false.
	 */
	public boolean setBreakable(PrologDebugTarget target, Breakable breakable) {
		boolean changed = false;
    	synchronized (fTargets) {
			if (!fTargets.contains(target)) {
				return false;
			}
			switch (breakable) {
			case TRUE:
				changed |= fTargetsCanBreak.add(target);
				changed |= fTargetsCannotBreak.remove(target);
				break;
			case FALSE:
				changed |= fTargetsCannotBreak.add(target);
				changed |= fTargetsCanBreak.remove(target);
				break;
			case UNKNOWN:
				changed |= fTargetsCanBreak.remove(target);
				changed |= fTargetsCannotBreak.remove(target);
				break;
			default:
				assert Utils.unexpected();
				break;
			}
    	}
		return changed;
	}
	
	public boolean isBreakable(PrologDebugTarget target) {
		synchronized (fTargets) {
			// A null target asks whether any installed target can break.
			if (target == null)
				return !fTargetsCanBreak.isEmpty();
			return fTargetsCanBreak.contains(target);
		}
	}

	public boolean isBreakable() {
		return isBreakable(null);
	}

	public boolean isNotBreakable(PrologDebugTarget target) {
		synchronized (fTargets) {
			// A null target asks whether any installed target reported it cannot break.
			if (target == null)
				return !fTargetsCannotBreak.isEmpty();
			return fTargetsCannotBreak.contains(target);
		}
	}

	public boolean isNotBreakable() {
		return isNotBreakable(null);
	}

	/**
	 * TRUE and FALSE come from ACKED and NOACKED replies; UNKNOWN means the reply carried no
	 * acknowledgement word.
	 */
	public enum Breakable {
		TRUE,
		FALSE,
		UNKNOWN
		;
	}
	
}
