/*
 * Models the Prolog target's single thread. Target events set its trace and native suspend flags
 * and fire the matching platform suspend, resume and creation events. Stack frames are fetched
 * asynchronously: getStackFrames sends a stack or native_stack request and returns an empty array.
 * handleReply then parses the '#'-separated reply into frames, caches them and fires a content
 * change, so the view asks again and gets the cache. Every suspend or resume clears the cache, and
 * the object lock guards the cached stack.
 */
package se.melnenex.sicstus.debug.core.model;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;

import se.melnenex.sicstus.core.CreateTermUtils;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.utils.Utils;

public class PrologTargetThread extends PrologTargetDebugElement implements IThread, ITargetEventListener, IRequestListener {

	/**
	 * Breakpoint that caused the current suspension; it is cleared at the start of every target
	 * event.
	 */
	private IBreakpoint fBreakpoint;
	private boolean fStepping = false;
	/**
	 * fSuspended tracks trace-level suspension and iNativeSuspended tracks suspension by
	 * interrupt; either one makes the thread count as suspended.
	 */
	private boolean fSuspended = false;
	private boolean iNativeSuspended = false;
	private String fErrorEvent;

	/**
	 * Null means frames have not been asked for since the last suspend or resume. An empty array
	 * means a request is in flight or its reply gave no frames. It is read and written only under
	 * the object lock.
	 */
	private IStackFrame[] cachedStack;

	/**
	 * The request whose reply handleReply will accept; replies to any other request are ignored.
	 */
	private Request pendingRequest;

	public PrologTargetThread(PrologDebugTarget target) {
		super(target);
		getPrologDebugTarget().addEventListener(this);
	}

	public IStackFrame[] getStackFrames() throws DebugException {
	    // A running or terminated thread has no frames, so no request is sent.
	    if (isSuspended()) {
	        synchronized(this) {
	            // While a reply is awaited, return nothing rather than send a duplicate request.
	            if (getPendingRequest() != null)
	                return new IStackFrame[0];
	            if (getCachedStack() != null)
	                return getCachedStack().clone();
	            if (isTerminated())
	                return new IStackFrame[0];
	            // Storing an empty array first means a failed or empty reply is not requested
	            // again until the next suspend or resume clears the cache.
	            setCachedStack(new IStackFrame[0]);
	            Request request;
	            if (isNativeSuspended()) {
	                final int limitedDepth = 30;
	                // The depth is 30 frames unless the unlimited preference gives -1; internal
	                // frames are left out unless the include-internal preference is set.
	                int maxDepth = Plugin.getDefault().getPreferenceStore().getBoolean("P_NATIVE_STACK_UNLIMITED") ? -1 : limitedDepth;
	                boolean excludeInternal = !Plugin.getDefault().getPreferenceStore().getBoolean("P_NATIVE_STACK_INCLUDE_INTERNAL");
	                request = nativeStackRequest(maxDepth, excludeInternal, this);
	            } else {
	                request = new Request("stack", this);
	            }
	            // Sending and recording the pending request both happen under the lock that
	            // handleReply takes, so a reply handled on another thread waits until the request
	            // is marked pending.
	            sendRequest(request);
	            assert Utils.expect(getPendingRequest() == null);
	            setPendingRequest(request);
            }
	    }
        // The real frames arrive later through handleReply and the change event it fires.
        return new IStackFrame[0];
	}

	public boolean hasStackFrames() throws DebugException {
		return isSuspended();
	}

	public int getPriority() throws DebugException {
		return 0;
	}

	public IStackFrame getTopStackFrame() throws DebugException {
		IStackFrame[] frames = getStackFrames();
		if (frames.length > 0) {
			return frames[0];
		}
		return null;
	}

	public String getName() {
		return "Main thread";
	}

	public IBreakpoint[] getBreakpoints() {
		if (fBreakpoint == null) {
			return new IBreakpoint[0];
		}
		return new IBreakpoint[] { fBreakpoint };
	}

	public void suspendedBy(IBreakpoint breakpoint) {
		fBreakpoint = breakpoint;
		suspended(DebugEvent.BREAKPOINT);
	}

	public boolean canResume() {
		// Resume is offered in both suspend modes, while canSuspend is simply the inverse of
		// isSuspended.
		if (isTraceSuspended())
		    return true;
		if (isNativeSuspended())
		    return true;
		return false;
	}

	public boolean canSuspend() {
		return !isSuspended();
	}

	public boolean isSuspended() {
		// The flags are ignored once the target has terminated, so a terminated thread never
		// reports itself suspended.
		if ((fSuspended || iNativeSuspended) && (!isTerminated()))
			return true;
		else
			return false;
	}

    public boolean isTraceSuspended() {
        // Native suspension takes precedence: a thread suspended both ways counts as native, which
        // disables the step actions.
        if (fSuspended && !iNativeSuspended && (!isTerminated()))
            return true;
        else
            return false;
    }

    public boolean isNativeSuspended() {
        if (iNativeSuspended && (!isTerminated()))
            return true;
        else
            return false;
    }

	public void resume() throws DebugException {
		// These commands carry no listener; the resulting state change arrives later as a target
		// event through handleEvent.
		sendRequest(new Request("resume"));
	}

	public void suspend() throws DebugException {
		sendRequest(new Request("suspend"));
	}

	public void backtrace() throws DebugException {
		sendRequest(new Request("backtrace"));
	}

	public void nativeStack(int maxDepth, boolean excludeInternal) throws DebugException {
	    // The listener does nothing, so the reply to this request is dropped; getStackFrames
	    // builds its own request with the thread as listener.
	    final IRequestListener listener = new IRequestListener() {
            @Override
            public void handleReply(Request request) {
                assert Utils.noop();
            }
	    };
		sendRequest(nativeStackRequest(maxDepth, excludeInternal, listener));
	}

    public Request nativeStackRequest(int maxDepth, boolean excludeInternal, final IRequestListener listener) {
        ITerm options = CreateTermUtils.l(CreateTermUtils.t("max_depth", CreateTermUtils.t(maxDepth)),
                CreateTermUtils.t("exclude_internal", CreateTermUtils.t(excludeInternal ? "true" : "false")));
        // maxDepth must be positive or -1, the value getStackFrames uses for no limit.
        assert Utils.invariant(maxDepth > 0 || maxDepth == -1);
        ITerm command = CreateTermUtils.t("native_stack", options);
        // The options term is written in portable form and checked to start with native_stack
        // before it becomes the request text.
        String commandString = Writer.writePortably(command, true);
        assert Utils.invariant(commandString.startsWith("native_stack"));
        final Request request = new Request(commandString, listener);
        return request;
    }

	public boolean canStepInto() {
		return isTraceSuspended();
	}

	public boolean canStepOver() {
		return isTraceSuspended();
	}

	public boolean canStepReturn() {
		return isTraceSuspended();
	}

	public boolean isStepping() {
		return fStepping;
	}

	public void stepInto() throws DebugException {
		sendRequest(new Request("step into"));
	}

	public void stepOver() throws DebugException {
		sendRequest(new Request("step over"));
	}

	public void stepReturn() throws DebugException {
		sendRequest(new Request("step return"));
	}

	public boolean canTerminate() {
		return !isTerminated();
	}

	public boolean isTerminated() {
		return getDebugTarget().isTerminated();
	}

	public void terminate() throws DebugException {
		getDebugTarget().terminate();
	}

	private void setStepping(boolean stepping) {
		fStepping = stepping;
	}

	private void setSuspended(boolean suspended) {
		this.fSuspended = suspended;
	}

	private void setNativeSuspended(boolean suspended) {
	    this.iNativeSuspended = suspended;
	}

	private void setError(String event) {
		fErrorEvent = event;
	}

	public Object getError() {
		return fErrorEvent;
	}

    public void setCachedStack(IStackFrame[] cachedStack) {
        assert Utils.invariant(Thread.holdsLock(this));
        this.cachedStack = cachedStack;
    }

    public IStackFrame[] getCachedStack() {
        assert Utils.invariant(Thread.holdsLock(this));
        return cachedStack;
    }

    public void setPendingRequest(Request pendingRequest) {
        this.pendingRequest = pendingRequest;
    }

    public Request getPendingRequest() {
        return pendingRequest;
    }

	public void handleEvent(TargetEvent event) {
		// Every event clears the breakpoint and stepping state; only a resume caused by a step
		// sets stepping again.
		fBreakpoint = null;
		setStepping(false);

		String d = event.getData();

	    // Resume events are told apart by suffix: step, client and drop map to the step-over,
	    // client-request and step-return details. Any other suffix clears the flag without firing
	    // an event.
	    if (d.startsWith("resumed")) {
	        setSuspended(false);
	        if (d.endsWith("step")) {
	            setStepping(true);
	            resumed(DebugEvent.STEP_OVER);
	        } else if (d.endsWith("client")) {
	            resumed(DebugEvent.CLIENT_REQUEST);
	        } else if (d.endsWith("drop")) {
	            resumed(DebugEvent.STEP_RETURN);
	        } else {
	            /* ignore */
	        }
	    } else if (d.startsWith("DEBUGGEREVENT")) {
            // This preference is read on each event. When native stacks are disabled, interrupt
            // events fall through to the plain patterns and match none of them, because
            // interrupt_suspend does not start with suspend, so they are ignored.
            final boolean nativeStackEnabled = !Plugin.getDefault().getPreferenceStore().getBoolean("P_NATIVE_STACK_DISABLED");
	        // The upper-case word is the DEBUGGEREVENT prefix itself. For example, "DEBUGGEREVENT
	        // interrupt_suspend" matches here, and "DEBUGGEREVENT suspend" matches the plain
	        // suspend branch.
	        if (nativeStackEnabled && d.matches("^[A-Z]+ +interrupt_suspend.*")) {
                setNativeSuspended(true);
                suspended(DebugEvent.UNSPECIFIED);
            } else if (nativeStackEnabled && d.matches("^[A-Z]+ +interrupt_resume.*")) {
                setNativeSuspended(false);
                resumed(DebugEvent.CLIENT_REQUEST);
            } else if (nativeStackEnabled && d.matches("^[A-Z]+ +interrupt_suspend.*")) {
                setNativeSuspended(true);
                suspended(DebugEvent.UNSPECIFIED);
	        } else if (d.matches("^[A-Z]+ +suspend.*")) {
	            setSuspended(true);
	            suspended(DebugEvent.UNSPECIFIED);
	        } else if (d.matches("^[A-Z]+ +resume.*")) {
	            setSuspended(false);
	            resumed(DebugEvent.CLIENT_REQUEST);
	        } else {
	            /* ignore */
	        }
	    } else if (d.startsWith("started")) {
	        // A started event announces the thread to the platform.
	        fireCreationEvent();
	    } else {
	        Utils.noop();
	    }
	}

    /**
     * setCachedStack asserts that the lock is held, hence the synchronized blocks here and in
     * suspended. Resuming also clears the error.
     */
    private void resumed(int detail) {
        synchronized(this) {
            setCachedStack(null);
        }
        setError(null);
        fireResumeEvent(detail);
    }

    private void suspended(int detail) {
        synchronized(this) {
            setCachedStack(null);
        }
        fireSuspendEvent(detail);
    }

	public void handleReply(Request request) {
		synchronized(this) {
            // Only the reply to the current pending request is used; a stale reply still triggers
            // the change event below.
            if (request == getPendingRequest()) {
			    setPendingRequest(null);
                try {
                    String framesData = request.getReply();
                    // A null reply skips parsing and leaves the empty array in the cache.
                    if (framesData != null) {
                        // Frames come '#'-separated and are built from the last segment back. For
                        // "a#b#c", c is built first with no next frame and stored at index 0, b is
                        // linked to c at 1, and a is linked to b at 2. Only a, the first segment,
                        // gets true as the last argument.
                        String[] frames = framesData.split("#");
                        IStackFrame[] theFrames = new IStackFrame[frames.length];
                        StackFrame nextFrame = null;
                        for (int i = frames.length - 1; i >= 0; i--) {
                            String data = frames[i];
                            nextFrame = new StackFrame(this, data, nextFrame, i == 0);
                            theFrames[frames.length - i - 1] = nextFrame;
                        }
                        setCachedStack(theFrames);
                    }
                } catch(Exception e) {
                    /* a malformed reply leaves the empty cached stack in place */
                }
			}
		}
		// Fired after the lock is released; views then read the frames again and get the new
		// cache.
		fireChangeEvent(DebugEvent.CONTENT);
	}

}
