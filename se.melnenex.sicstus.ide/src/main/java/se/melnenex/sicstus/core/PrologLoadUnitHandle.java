/*
 * Holds the identity of one Prolog load unit, given as a workspace file or as a URI together with
 * its project and working-copy owner, and uses it as a value key for the shared model and buffer
 * managers. Turning the unit into a working copy swaps in an owner-supplied buffer, and buffer
 * callbacks then mark the handle out of sync in a set held by the model manager. Model requests
 * from reconcile, getModel and getModelDoNotUse all reach getInfoModel. getInfoModel reuses a
 * cached model, or calls openWhenClosed, which looks for the unit inside a parent's model or
 * builds it in a temporary cache before freezing and publishing it. Working-copy and buffer
 * changes run under the owner's per-handle lock.
 */
package se.melnenex.sicstus.core;

import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;

import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.scanner.IPrologModelListener;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.utils.Utils;

/**
 * Implements IBufferChangeListener because getBuffer registers this handle on each buffer it
 * creates, so edits and closures of that buffer come back to bufferAboutToBeChanged and
 * bufferChanged.
 */
@SuppressWarnings("unchecked")
public final class PrologLoadUnitHandle implements IPrologLoadUnitHandle, IBufferChangeListener
{
    /**
     * Do not use the buffer manager for auxiliary units
     */
    public static final boolean MANAGE_ONLY_WORKING_COPY_BUFFERS = false; // TODO: what is this??
    // If true, open the buffer when becoming a working copy
    // This is useful as it is highly likely the unit will become ('main')
    // active and thus we need to handle editing.
    // TODO: investigate this
    private static final boolean OPEN_BUFFER_WHEN_BECOMING_WORKING_COPY = true;
    /**
     * Every use of DEBUG sits inside an assert statement, so tracing happens only when assertions
     * are enabled.
     */
    private static final DebugTracer DEBUG = new DebugTracer();
    /**
     * When true, hashCode returns the value memoized in iHashCode once it has been computed.
     */
    private static final boolean CACHE_HASHCODE = true;
    /**
     * getBestEffortModel passes this to getModel, so the reconcile path forces a reload whatever
     * forceReconcile value reconcile itself received.
     */
    private static final boolean FORCE_RECONCILE = true;
    /**
     * Passed by reconcile into makeConsistent and on to openWhenClosed, where it makes publishing
     * the new models depend on the P_SAVE_RECONCILER_MODELS preference.
     */
    private static final boolean FROM_RECONCILER = true;

    /**
     * The two constructors set exactly one of file and uri, leaving the other null; getURI asserts
     * this.
     */
    private final IFile file;
    private final URI uri;
    private final IPrologProject iProject;
    /**
     * Never null after construction, because a null argument is replaced by
     * DefaultWorkingCopyOwner.PRIMARY.
     */
    private final IWorkingCopyOwner workingCopyOwner;

    // We exploit that the ProjectBinding caches handles
    private int iHashCode = -1;

    private static final boolean REMOVE_BUFFER_ON_DISCARD_WORKING_COPY = true;
    private static final boolean DO_REMOVE_OUT_OF_SYNC_FROM_INDEX = true;
    /**
     * Used by the public getModel(LoadContext, monitor), so that path keeps a valid cached model
     * unless the unit is out of sync.
     */
    private static final boolean NO_FORCE_RECONCILE = false;

    /**
     * Handle for a workspace file. A null owner becomes PRIMARY so that getWorkingCopyLock and
     * getBuffer can call the owner without null checks.
     */
    public PrologLoadUnitHandle(final IFile file, final IPrologProject project,
				final IWorkingCopyOwner workingCopyOwner)
    {
	this.file = file;
	this.uri = null; // Invariant
	this.iProject = project;
	this.workingCopyOwner = workingCopyOwner == null ? DefaultWorkingCopyOwner.PRIMARY : workingCopyOwner;
    }

    /**
     * Handle for a unit addressed only by URI, with no workspace file.
     */
    public PrologLoadUnitHandle(final URI uri, final IPrologProject project,
				final IWorkingCopyOwner workingCopyOwner)
    {
	this.file = null; // Invariant
	this.uri = uri;
	this.iProject = project;
	this.workingCopyOwner = workingCopyOwner == null ? DefaultWorkingCopyOwner.PRIMARY : workingCopyOwner;
    }

    /**
     * Reads iHashCode once into a local so the check and the return use the same value. -1 marks a
     * value not yet computed, so the first call computes and stores the hash.
     */
    @Override
    public int hashCode()
    {
	final int tmp = iHashCode;
	if (CACHE_HASHCODE && tmp != -1)
	    return tmp;          // Hot path, better if not inlined...
	else
	    return hashCodeSlowPath();
    }

    /**
     * Concurrent callers may each compute and store the hash, but they store the same value
     * because every input field is final.
     */
    private int hashCodeSlowPath()
    {
	final int tmp = computeHashCode();
	iHashCode = tmp;
	return tmp;
    }

    /**
     * XORs the hashes of the four fields, counting a null field as 0. Example: a file handle has
     * uri null, so the result is projectHash ^ ownerHash ^ fileHash. XOR ignores the order of the
     * fields.
     */
    protected int computeHashCode()
    {
	int result = 0;
	result ^= (iProject == null ? 0 : iProject.hashCode());
	result ^= (uri == null ? 0 : uri.hashCode());
	result ^= (workingCopyOwner == null ? 0 : workingCopyOwner.hashCode());
	result ^= (file == null ? 0 : file.hashCode());

	return result;
    }

    /**
     * Value equality over file, project, uri and owner. Two separately created handles for the
     * same file and owner therefore find the same per-working-copy info, buffer, cached model and
     * out-of-sync entry.
     */
    @Override
    public boolean equals(final Object obj)
    {
	if (this == obj) return true;
	if (obj == null) return false;
	if (this.getClass() != obj.getClass()) return false;

	final PrologLoadUnitHandle other = (PrologLoadUnitHandle)obj;
	// Equal handles must have equal hash codes, so comparing the cached hashes rejects most
	// unequal handles before any field comparison.
	if (hashCode() != other.hashCode())
	    return false;

        if (file == null) {
            if (other.file != null)
                return false;
        } else if (!file.equals(other.file))
            return false;
        
        if (iProject == null) {
            if (other.iProject != null)
                return false;
        } else if (!iProject.equals(other.iProject))
            return false;
        
        if (uri == null) {
            if (other.uri != null)
                return false;
        } else if (!uri.equals(other.uri))
            return false;
        
        if (workingCopyOwner == null) {
            if (other.workingCopyOwner != null)
                return false;
        } else if (!workingCopyOwner.equals(other.workingCopyOwner))
            return false;

	return true;
    }

    @Override
    public IFile getFile() { return file; }
    @Override
    public IPrologProject getProject() { return iProject; }

    @Override
    public void becomeWorkingCopy(final IProblemRequestor problemRequestor,
                                  final IProgressMonitor progressMonitor)
                                          throws CoreException
    {
        // Runs under the owner's lock. Asking for the per-working-copy info with CREATE makes the
        // info or raises its use count, and the first user then swaps the buffer.
        final PrologModelManager modelManager = PrologModelManager.getPrologModelManager();
        final BufferManager bufferManager = getBufferManager();
        IBuffer oldBuffer = null;

        try
        {
            synchronized(getWorkingCopyLock()) {
                // Set up PerWorkingCopyInfo
                // create the per working copy info if required and increment its use count

                final PrologModelManager.PerWorkingCopyInfo perLoadUnitInfo = modelManager.getPerWorkingCopyInfo(this, PrologModelManager.CREATE, problemRequestor);

                // A use count of 1 means this call created the info. Only this call replaces the
                // buffer, and later callers share it.
                if (perLoadUnitInfo.getUseCount() <= 1)
                {
                    // The constant is false, so the original buffer is removed from the manager
                    // here, and its reference is released in the finally block.
                    if (!MANAGE_ONLY_WORKING_COPY_BUFFERS)
                        oldBuffer = bufferManager.removeBuffer(this); // remove the original buffer

                    // If becoming a working copy, the model already exists, but the buffer was just removed,
                    // so close it.
                    modelManager.removeInfo(this);
                    // Once the info exists, isWorkingCopy's PEEK lookup finds it, so the getBuffer
                    // call below takes the working-copy branch.
                    assert(Utils.expect(isWorkingCopy()));

                    assert(Utils.expect(bufferManager.getBuffer(this) == null));
                    // Do this last since it needs the problemRequestor installed.
                    if (OPEN_BUFFER_WHEN_BECOMING_WORKING_COPY) {
                        // Because the unit is now a working copy, the buffer comes from the
                        // owner's newBuffer with no length limit. The unit is also registered as
                        // the buffer's listener.
                        final IBuffer buffer = getBuffer(true, Long.MAX_VALUE);
                        // The addRef and release inside the assert cancel out. A result of 2
                        // confirms that the new buffer holds exactly one reference.
                        assert(Utils.expect(buffer.addRef() > 0 && buffer.release() == 2));
                        // Returns the reference that creation gave this caller, following the
                        // convention stated in getBuffer that the creator owes a release.
                        buffer.release();
                    }
                }
            }
        }
        finally
        {
            // Done in finally, so the reference returned by removeBuffer is released even if
            // setting up the working copy throws.
            if (oldBuffer != null) {
                oldBuffer.release();
            }
        }

    }

    private BufferManager getBufferManager() {
        // The process-wide buffer registry, keyed by handle, so equal handles share one buffer
        // entry.
        return BufferManager.getDefault();
    }

    @Override
    public IBuffer getBuffer(final boolean create,
                             final long lengthLimit) throws PrologModelException
    {
        // With create false, returns the registered buffer or null and leaves the reference count
        // alone. With create true, reuses the registered buffer, or makes one and registers it.
        // getBuffer is also called from becomeWorkingCopy while this lock is held, which works
        // because Java monitors are reentrant.
        synchronized(getWorkingCopyLock()) {
            final IBuffer oldBuffer = getBufferManager().getBuffer(this);

            // TODO: getParentBuffer()
            
            if (!create) {
                return oldBuffer; // If there was none, return it without incrementing the (non-existent) refcount.
            } else {
                // Bad name, really creates or opens buffers
                if (oldBuffer != null) {
                    // An existing buffer is returned without addRef, so only a newly made buffer
                    // carries a reference the caller owes.
                    return oldBuffer;
                }

                final boolean isWorkingCopy = isWorkingCopy();

                IBuffer buffer;
                try {
                    if (isWorkingCopy) {
                        // Working copies take their buffer from the owner and ignore lengthLimit.
                        // Other units get one from the buffer manager that respects lengthLimit.
                        buffer = getWorkingCopyOwner().newBuffer(this, Long.MAX_VALUE);
                    } else {
                        buffer = getBufferManager().newBuffer(this, lengthLimit);
                    }
                } catch (PrologModelException e) {
                    // A PrologModelException passes through unchanged, and a CoreException is
                    // wrapped, so callers see only PrologModelException.
                    throw e;
                } catch (CoreException e) {
                    throw new PrologModelException(e);
                }

                // Registration and listener setup happen under the lock, so another getBuffer on
                // this handle sees the new buffer and does not make a second one.
                getBufferManager().addBuffer(this, buffer);
                buffer.addBufferChangeListener(this);

                // The creation added a refcount.  If we created it (a sensible convention), we owe a release.
                return buffer;
            }
        }
    }

    private boolean isWorkingCopy()
    {
        PrologModelManager manager = PrologModelManager.getPrologModelManager();
        // Working-copy status is only whether the model manager holds per-working-copy info for
        // this handle. PEEK asks without creating info, so the check changes no use count.
        return (manager.getPerWorkingCopyInfo(this, PrologModelManager.PEEK, null) != null);
    }


    public boolean isWorkingCopyDEBUG()
    {
        return isWorkingCopy();
    }


    private Object getWorkingCopyLock() {
        // The owner chooses the lock object for each handle. becomeWorkingCopy, getBuffer and
        // discardWorkingCopy all synchronize on it.
        return getWorkingCopyOwner().getWorkingCopyLock(this);
    }

    private IWorkingCopyOwner getWorkingCopyOwner() {
        return workingCopyOwner; // constant non-null
    }


    public void becomeWorkingCopyBROKEN() {
    }

    protected void close() {
    }
    // TODO: Call close() at the right time...


    @Override
    public void discardWorkingCopy()
    {
        // Decrements the use count but removes the buffer only at zero. Example: two callers ran
        // becomeWorkingCopy (count 2). The first discard leaves 1 and keeps the buffer, and the
        // second reaches 0, unregisters the buffer and releases it.
        final PrologModelManager manager = PrologModelManager.getPrologModelManager();
        synchronized(getWorkingCopyLock()) {
            // 1. Check whether there delegate info.
            // If there is then decrement the use count.
            // Do not destroy the delegate info and close the unit yet,
            // since shared working copy (used in code assist) may just ask
            // again for a working copy);
            final int normalUseCount = manager.discardPerWorkingCopyInfo(this);
            if (normalUseCount == 0) {
                IBuffer removed = getBufferManager().removeBuffer(this);
                if (removed != null) {
                    removed.release();
                }
            }
        }
    }

    @Override
    public void bufferAboutToBeChanged(final IBuffer buffer) {
        if (!buffer.isClosed()) {
            setIsOutOfSync();
        } else {
            // e.g. after ISavedState. "close" means "unneeded for now"
        }
    }

    @Override
    public void bufferChanged(final IBuffer buffer) {
        if (buffer.isClosed()) {
            // Clear disk cache timestamp?
            getAndClearIsOutOfSync();
            final IBuffer removed = getBufferManager().removeBuffer(this);
            // Only this buffer, or none at all, is expected to be registered for the handle.
            assert(removed == null || removed == buffer);

            if (removed != null) {
                removed.release();
            }
        } else {
            // open() == false && text changed?
            setIsOutOfSync();
        }
    }

    @Override
    public LoadUnitAST reconcile(final IProgressMonitor progressMonitor,
                                 final boolean forceReconcile) throws PrologModelException
                                         {
        // Thread renaming only while assertions are enabled
        boolean assertions = false;
        // The assignment runs only when assertions are enabled, which gives a flag that controls
        // the thread renaming below.
        assert(assertions = true);

        String threadName = null;
        try
        {
            // Puts the unit's name into the thread's name while reconciling. The outer finally
            // restores the old name even when the reconcile throws.
            if (assertions) {
                threadName = Thread.currentThread().getName();
                final String tmpName = "Reconciling " + this.toString();
                Thread.currentThread().setName(tmpName);
            }
            assert(DEBUG.ENTER(this + ".reconcile(" + forceReconcile + ")"));

            final PrologModelManager manager = PrologModelManager.getPrologModelManager();

            final PrologModelManager.PerWorkingCopyInfo perWorkingCopyInfo = manager.getPerWorkingCopyInfo(this, PrologModelManager.DONT_CREATE, null);
            try
            {
                if (perWorkingCopyInfo == null) {
                    // works space closed???
                    assert(Utils.noop());
                    return null;
                }
                final IProblemRequestor problemRequestor = perWorkingCopyInfo != null ? perWorkingCopyInfo.getProblemRequestor() : null;
                assert(DEBUG.NESTING("{0}#perWorkingCopyInfo=={1}", this, perWorkingCopyInfo));
                assert(DEBUG.NESTING("{0}#problemRequestor=={1}{2}",
                                     this, problemRequestor,
                                     problemRequestor == null ? " (ERROR?)" : ""));

                // No temporary cache is expected at this point, so the openWhenClosed reached from
                // here creates one and also resets it.
                assert(PrologModelManager.getPrologModelManager().hasTemporaryCache() == false);

                // The requestor comes from the working-copy info and may be null, in which case
                // makeConsistent reports no problems.
                final LoadUnitAST wcInfo =
                    makeConsistent(problemRequestor, // passed in problemRequestor might be null!
                                   progressMonitor,
                                   FROM_RECONCILER,
                                   forceReconcile);
                assert(DEBUG.NESTING("{0}.makeConsistent({1})=={2}{3}",
                                     this, problemRequestor, wcInfo,
                                     wcInfo == null ? " (ERROR?)" : ""));
                return wcInfo;
            }
            finally
            {
                if (perWorkingCopyInfo != null) {
                    manager.discardPerWorkingCopyInfo(this);
                }
                assert(DEBUG.EXIT("{0}.reconcile()", this));
            }
        }
        finally
        {
            if (threadName != null) {
                Thread.currentThread().setName(threadName);
            }
        }
    }

    /**
     * Splits 110 progress units: 80 for the model, 10 for early problems, 10 for late problems and
     * 10 for the AST. Example: with a null requestor, 30 units remain after the model, and
     * setWorkRemaining(10) rescales so the AST step gets the rest.
     */
    private LoadUnitAST makeConsistent(final IProblemRequestor problemRequestor,
                                       final IProgressMonitor progressMonitor_,
                                       final boolean fromReconciler,
                                       final boolean forceReconcile) throws PrologModelException {

        final SubMonitor pm = SubMonitor.convert(progressMonitor_, 110);
        LoadUnitAST ast = null;
        assert(DEBUG.ENTER("{0}.makeConsistent({1})", this, problemRequestor));
        try {

            // Should get source?
            // TODO: LoadUnitChangeDelta ...
            final PrologLoadUnitModel model = getBestEffortModel(fromReconciler, pm.newChild(80)); // getModel accepts progress == null
            assert(Utils.expect(model == null || model.getRootModel().hasResolverMap_DBG()));
            assert model != null;

            // beginReporting and endReporting bracket both kinds of problems. endReporting sits in
            // a finally so the session is closed even when propagation throws.
            if (problemRequestor != null) {
                problemRequestor.beginReporting();
                try {
                    // First report early errors
                    model.propagateEarlyProblems(problemRequestor, pm.newChild(10)); // Does nothing if no prolog parse errors
                    // TODO: load those errors directly into problemsBuffer

                    // Extends the source range covered by the containing LoadUnitModel's SourceLocation
                    if (Plugin.getDefault().getPreferenceStore().getBoolean("P_SHOW_PROBLEMS_WHILE_EDITING")) {
                        // Late problems are reported only when the plugin's own preference store
                        // holds true under the literal key "P_SHOW_PROBLEMS_WHILE_EDITING". This
                        // is a different store from the combined store that getPreferenceStore
                        // returns.
                        model.propagateLateProblems(problemRequestor, pm.newChild(10));
                    }
                }
                finally {
                    problemRequestor.endReporting();
                }
            }
            pm.setWorkRemaining(10);

            // reconcile returns this wrapper, built from the consistent model.
            ast = new LoadUnitAST(model, pm.newChild(10));
            return ast;
        } finally {
            assert(DEBUG.EXIT( this + "{0}.makeConsistent({1})=={2}",
                               this, problemRequestor, ast != null ? ast : "ERROR"));
        }
    }

    /**
     * Always asks with a null load context and FORCE_RECONCILE. The null context makes
     * openWhenClosed take the heuristic path that looks for the unit inside a parent's model. The
     * caller's monitor is marked done in finally.
     */
    private PrologLoadUnitModel getBestEffortModel(final boolean fromReconciler,
                                                   final IProgressMonitor monitor)
                                                           throws PrologModelException
    {
        final SubMonitor pm = SubMonitor.convert(monitor);

        try {

            final LoadContext loadContext = null; // TEMP
            final boolean forceReconcile = FORCE_RECONCILE;
            
            final PrologLoadUnitModel model = getModel(loadContext, pm, fromReconciler, forceReconcile);
            return model;
        } finally {
            if (monitor != null) {
                monitor.done();
            }
        }
    }


    private boolean getAndClearIsOutOfSync() {
        // The flag lives in the model manager's shared collection, not in this handle, so any
        // equal handle sees it. remove returns true only if the handle was present, so a true
        // result is consumed once.
        return PrologModelManager.getPrologModelManager().getElementsOutOfSynchWithBuffers().remove(this);
    }
    private boolean setIsOutOfSync() {
        // Returns whether the add changed the collection. It is called from the buffer callbacks
        // and when a reload after an edit fails.
        return PrologModelManager.getPrologModelManager().getElementsOutOfSynchWithBuffers().add(this);
    }


    private PrologLoadUnitModel getInfoModel(final LoadContext loadContext,
                                             final IProgressMonitor progressMonitor,
                                             final boolean fromReconciler,
                                             final boolean forceReconcile) throws PrologModelException {
        // Display.getCurrent() is non-null only on an SWT UI thread, so these assertions check
        // that models are not built on the UI thread.
        assert(Utils.expect(Display.getCurrent() == null || progressMonitor != null)); // Attempt at forbidding Display#readAndDispatch()
        assert(Utils.expect(Display.getCurrent() == null)); // Hard, we might be in Display thread but progressMonitor == null || progressMonitor instanceof NullProgressMonitor

        // Always null here; it only appears in trace messages.
        final IProblemRequestor problemRequestor = null;
        assert(DEBUG.skip() ||
               DEBUG.ENTER("{0}.getInfoModel({1},{2})", this, problemRequestor, forceReconcile));
        try {
            // The lookup is keyed by this handle and loadContext and builds nothing.
            PrologLoadUnitModel model = getCachedModel(loadContext);

            Boolean isStampOutOfSync = null;
            // The comparison of buffer and model stamps only sets isStampOutOfSync, which is read
            // only inside an assertion. The choice whether to reuse the cache depends on the
            // out-of-sync flag and forceReconcile.
            if (model != null) {
                final long modelStamp = model.getStamp();
                long bufferStamp = -1L;

                // With create false, no buffer is made. A null result means the model came from
                // the file system contents.
                final IBuffer buffer = getBuffer(false, Long.MAX_VALUE);
                if (buffer != null) {
                    try {
                        bufferStamp = buffer.getModificationStamp();
                    }
                    finally {
                        buffer.release();
                    }
                    if (bufferStamp != -1L) {
                        if (modelStamp != -1L) {
                            if (modelStamp == bufferStamp) {
                                assert(Utils.happens());
                                isStampOutOfSync = Boolean.FALSE;
                            }
                            else {
                                assert(Utils.happens());
                                isStampOutOfSync = Boolean.TRUE;
                            }
                        }
                        else {
                            assert(Utils.tellme()); // model was pushed out of cache
                        }
                    }
                    else {
                        // fromDisk == true ?
                        if (modelStamp != -1L)  {
                            assert(Utils.tellme());
                            // buffer was closed after caching info model
                        } else {
                            assert(Utils.tellme()); // buffer was closed, model was pushed out of cache
                        }

                    }
                } else {
                    // No buffer and using local file system contents
                    assert(Utils.noop()); // case 2
                }
            }

            // Consumed before branching, so the flag is cleared whichever branch follows. If
            // reloading fails, the finally block below sets it again.
            final boolean isOutOfSync = getAndClearIsOutOfSync();
            if (isOutOfSync) {
                assert(DEBUG.skip() ||
                       DEBUG.NESTING("{0}.getAndClearIsOutOfSync()==true, from getInfoModel({1})", this, problemRequestor));
                model = null;
            } else { // (!outOfSync)
                // forceReconcile drops even a cached model that is not out of sync, so the model
                // is rebuilt.
                if (forceReconcile) {
                    // Forcing reconcile and not outOfSync (earlier criteria) ==> no use in polluting cache (after openWhenClosed)
                    if (model != null) {
                        assert(DEBUG.skip() ||
                               DEBUG.NESTING(this + "#forceReconcile==true && !" + this + ".getAndClearIsOutOfSync(), from getCachedInfo(" + problemRequestor + ")"));
                        model = null;
                    }
                } else { // (!forceReconcile)
                    assert(DEBUG.skip() ||
                           DEBUG.NESTING(this + ".getAndClearIsOutOfSync()==false && !forceReconcile, from getInfoModel(" + problemRequestor + ")"));
                    // ok
                }
            }

            // A cached model is returned only when the unit is not out of sync and forceReconcile
            // is false.
            if (model != null) {
                assert(Utils.happens(isStampOutOfSync != null && isStampOutOfSync.booleanValue() && !fromReconciler));
                return model;
            } else {
                assert(model == null);

                assert(DEBUG.skip() ||
                       DEBUG.NESTING("{0}#model==null in getInfoModel({1})", this, problemRequestor));
                // 3. Or trash existing syntax tree iff
                {
                    assert(DEBUG.skip() ||
                           DEBUG.NESTING("{0}#openWhenClosed({1}) from in getInfoModel({1})", this, problemRequestor));
                    try {
                        // Example: after an edit, the flag is consumed here as true, so
                        // openWhenClosed removes stale index entries and rebuilds the model.
                        model = openWhenClosed(loadContext, isOutOfSync, progressMonitor, fromReconciler, PrologModelManager.getPrologModelManager());
                    }
                    finally {
                        // openWhenClosed either returns a model or throws, so a null model here
                        // means it threw. An out-of-sync unit is then flagged again, so the next
                        // request retries the reload.
                        if (model == null) {
                            if (isOutOfSync) {
                                setIsOutOfSync();
                                // TODO: still out of sync, propagate out of sync to dependencies
                            } else {
                                // Initial opening failed?
                                // TODO: something fishy?
                            }
                        }
                    }
                    assert(model != null);

                    assert(DEBUG.skip() ||
                           DEBUG.NESTING("{0}#openWhenClosed({1})=={2} from in getInfoModel({1})", this, problemRequestor, model));
                    return model;
                }
            }
        } finally {
            assert(DEBUG.skip() || DEBUG.EXIT("{0}.getInfoModel({1})", this, problemRequestor));
        }
    }

    private PrologLoadUnitModel openWhenClosed(final LoadContext loadContext,
                                               final boolean isOutOfSync,
                                               final IProgressMonitor progressMonitor_,
                                               final boolean fromReconciler,
                                               final PrologModelManager modelManager)
                                                       throws PrologModelException
    {
        // Whichever call first obtains the temporary cache owns it: that call freezes all models
        // gathered there, publishes them and resets the cache. A nested call made while the cache
        // exists leaves these steps to the outer call.
        final SubMonitor sm = SubMonitor.convert(progressMonitor_, 100);
        try {
            if (isOutOfSync) {
                assert(Utils.happens()); // TODO: stamp story
            }
            final boolean hadTempInfoCache = modelManager.hasTemporaryCache();
            TemporaryCache tempInfoCache = null;
            boolean removeInfoOnFailure = false;
            try {
                tempInfoCache = modelManager.getTemporaryCache();
                // add reports whether this call inserted the handle. Only then does a
                // PrologModelException remove it, which keeps an entry added by an outer call.
                removeInfoOnFailure = tempInfoCache.add(this);

                // Parse/load the input if out-of-synch or a heuristic creation
                // Might also be buffer-less LoadUnits, cf, PrologModelManager.CREATE.
                //
                // TODO: Where do we handle #!...?  Don't treat this as a comment to be removed, that breaks line numbers...
                // TODO: convert spaces/tabs to 000 in multiline comments to avoid disturbing 'position' structure

                boolean forceHeuristicBuild = loadContext == null; // Not reconciling
                // Non-heuristic, non-cached, reconciling context
                PrologLoadUnitModel model = null;

                // Runs when the unit is out of sync or no load context was given. In the call that
                // owns the temporary cache, it tries to find this unit's model as a sub-model
                // inside a parent's root model before building it alone.
                if (isOutOfSync || forceHeuristicBuild) {

                    if (isOutOfSync) {
                        // Stale index entries for this unit are removed before any reload.
                        tempInfoCache.indexRemoveElement(this, true);
                    }

                    // A nested call skips the parent search and goes straight to building.
                    if (hadTempInfoCache) {
                        ;
                    } else {
                        final IPrologModelParent parent;
                        if (loadContext != null) {
                            // This happens on true reconcile, since the models are thrown out?
                            parent = loadContext.getParent();
                        } else { // (loadContext == NULL)?
                            // Without a load context, chooses among the parents recorded for this
                            // unit: the first one whose chain root the manager prefers, otherwise
                            // the first one seen. Example: seen parents [A, B], where only B's
                            // root is preferred, gives B.
                            final PrologModelManager manager = PrologModelManager.getPrologModelManager();
                            final IPrologModelParent[] seenParents = manager.getSeenParents(this);
                            if (seenParents != null && seenParents.length > 0) {
                                IPrologModelParent bestParent = seenParents[0];
                                for (final IPrologModelParent p : seenParents) {
                                    final IPrologLoadUnitHandle[] parentChain = p.getUnits();
                                    final IPrologLoadUnitHandle parentRoot = parentChain[0];
                                    if (manager.isPreferred(parentRoot)) {
                                        bestParent = p;
                                        break;
                                    }
                                }
                                parent = bestParent;
                            } else {
                                parent = null;
                            }
                        }
                        if (parent != null) {

                            // Element 0 of the chain is the root unit, and later elements lead
                            // down towards this unit.
                            final IPrologLoadUnitHandle[] parentChain = parent.getUnits();
                            final IPrologLoadUnitHandle rootUnit = parentChain[0];

                            // Embedded libraries
                            if (isOutOfSync) {
                                // Out of sync, the index entries of every unit in the parent chain
                                // are removed as well.
                                for (final IPrologLoadUnitHandle u : parentChain) {
                                    tempInfoCache.indexRemoveElement(u, true);
                                }
                            }

                            // Loads the root through the public getModel with a fresh LoadContext.
                            // That call goes back through getInfoModel, and because this call
                            // already holds the temporary cache, a nested openWhenClosed can find
                            // it present and leave freezing and publishing to this call.
                            final PrologLoadUnitModel rootModel =
                                rootUnit.getModel(new LoadContext(new Operators(1)), // TODO: fill with std Operators, compute IPrologLoadUnitElement/IPrologLoadUnitHandle#children() first/deep
                                                  sm.newChild(30));
                            if (rootModel != null) {
                                PrologLoadUnitModel rootEquivModel = rootModel;
                                // Follows the chain one sub-model at a time. Example: for chain
                                // [R, L1, L2], this is model(R).getSubModel(L1).getSubModel(L2),
                                // then getSubModel(this). A null at any step stops the walk with
                                // null, so the unit is built on its own below.
                                for (int i = 1; i < parentChain.length; i++) {
                                    final IPrologLoadUnitHandle subUnit = parentChain[i];
                                    final PrologLoadUnitModel subUnitModel = rootEquivModel.getSubModel(subUnit);
                                    if (subUnitModel == null) {
                                        rootEquivModel = subUnitModel;
                                        assert(Utils.noop());
                                        break;
                                    }
                                    rootEquivModel = subUnitModel;
                                }
                                if (rootEquivModel != null) {
                                    model = rootEquivModel.getSubModel(this);
                                    assert((model != null) || Utils.noop()); // Will happen
                                } else {
                                    // Quit, should not happen
                                    assert(Utils.noop());
                                }
                                if (model != null) {
                                    assert(equals(model.getUnit()));
                                } else {
                                    assert(Utils.noop());
                                }
                            } else {
                                assert(Utils.noop()); // TODO: WHY
                            } // rootModel != null
                        } // parent exists
                    }
                } // isOutOfSync || forceHeuristicBuild
                // Resets the remaining work to 100 whatever the root load used, so the build gets
                // 70 of the new total.
                sm.setWorkRemaining(100);
                // Cancellation is checked before the build, the costliest step.
                if (sm.isCanceled()) {
                    throw new OperationCanceledException();
                }
                // Reached when the parent lookup found nothing, or was skipped, as for an in-sync
                // call that has a load context.
                if (model == null) {
                    boolean successful = false;
                    try {
                        // Memento?
                        model = buildStructure(loadContext, this, sm.newChild(70));
                        successful = true;
                    }
                    finally {
                        // !hasTemporaryCache
                        if (hadTempInfoCache) {
                            if (successful) {
                                assert(Utils.noop());
                            } else { // (!successful)
                                assert(Utils.noop());
                            }
                        } else {
                            if (successful) {
                                assert(Utils.noop());
                            } else { // (!successful)
                                assert(Utils.noop());
                            }
                        }
                    }
                    assert(model != null);
                    assert(equals(model.getUnit()));
                    // Adding the built model to the temporary cache lets it be frozen and
                    // published together with any models built by nested calls.
                    tempInfoCache.addModel(model);
                } else { // (model != null)
                    assert(Utils.noop());
                }
                assert(model != null);
                

                if (hadTempInfoCache) {
                    // if sub-parse
                } else {
                    assert(Utils.expect(!hadTempInfoCache));

                    if (hadTempInfoCache == false) {
                        // Only the call that owns the cache freezes its models, using one tick of
                        // the progress split.
                        tempInfoCache.freezeModels(sm.split(1));
                    }
                    assert(Utils.invariant(model.isFrozen()));
                    if (tempInfoCache.isEmpty() == false) {
                        boolean putInfos = true;
                        // Models built for the reconciler are published to the model manager only
                        // when P_SAVE_RECONCILER_MODELS is true in the combined store. Otherwise
                        // the model is returned but not put into the manager.
                        if (fromReconciler) {
                            final boolean saveReconcilerData = getPreferenceStore().getBoolean(PreferenceConstants.P_SAVE_RECONCILER_MODELS);
                            if (!saveReconcilerData) {
                                putInfos = false;
                            }
                        } else {
                            // TemporaryCache (put)incremented by parallel thread and reconciling thread?
                            assert(Utils.noop());
                        }

                        if (putInfos) {
                            modelManager.putInfos(tempInfoCache);
                        }
                    } else {
                        assert(Utils.tellme());
                    }
                }
                return model;
            } catch (final PrologModelException e) {
                // On failure, undoes only this call's own insertion into the temporary cache, then
                // rethrows.
                if (removeInfoOnFailure) {
                    assert(tempInfoCache != null);
                    tempInfoCache.remove(this);
                }
                throw e;
            } finally {
                if (hadTempInfoCache) {
                    // Cache manager is shared while reconciling, so don't reset
                } else {
                    // Only the owning call resets the cache, so models from nested calls stay in
                    // it until the outer call has published them.
                    modelManager.resetTemporaryCache();
                }
            }
        } finally {
            if (progressMonitor_ != null) {
                // Marks the caller's monitor done on every exit path, including failures.
                progressMonitor_.done();
            }
        }
    }

    private PrologLoadUnitModel buildStructure(final LoadContext loadContext,
                                               final IPrologLoadUnitHandle unit,
                                               final IProgressMonitor monitor)
                                                       throws PrologModelException {

        // Creates the model for the unit and its load context, which may be null. ensureUpToDate
        // then does the actual loading, using one of two progress units.
        final SubMonitor sm = SubMonitor.convert(monitor, 2);

        assert(unit != null);

        try {

            // Model wrapper
            final PrologLoadUnitModel model = new PrologLoadUnitModel(unit, loadContext);
            model.ensureUpToDate(loadContext, sm.newChild(1));

            return model;
        } finally {
            if (monitor != null) {
                monitor.done();
            }
        }
    }

    public PrologLoadUnitInfo createInfo() {
        // Records whether the unit is a working copy at the moment of the call, so the info does
        // not follow later changes.
        return new PrologLoadUnitInfo(this, isWorkingCopy());
    }

    @Override
    public URI getURI() {
        // For a file handle, uri is null, so this returns null.
        assert(uri == null || file == null); // Invariant
        return uri;
    }


    @Override
    public PrologLoadUnitModel getModelDoNotUse(final IProgressMonitor progressMonitor) throws PrologModelException {

        // A null context with no forcing returns the cached model unless the unit is out of sync,
        // and otherwise takes the heuristic build path in openWhenClosed.
        final LoadContext loadContext = null;
        final boolean fromReconciler = false;
        final boolean forceReconcile = false;

        // The UI-thread check here only feeds assertions. With assertions enabled, a call from the
        // UI thread also trips the assertion in getInfoModel.
        if (Display.getCurrent() != null) {
            // HEISENBUG; breaks update
            assert(Utils.tellme());
        } else {
            // Used to ensure !Display#readAndDispatch
            assert(Utils.noop());
        }

        return getModel(loadContext, progressMonitor, fromReconciler, forceReconcile);
    }

    @Override
    public PrologLoadUnitModel getModel(final LoadContext loadContext,
                                        final IProgressMonitor progressMonitor)
                                                throws PrologModelException
    {
        // Requires a load context and never forces a reload, so an in-sync cached model is reused.
        assert(loadContext != null);

        final boolean forceReconcile = NO_FORCE_RECONCILE;
        final boolean fromReconciler = false; // TODO
        
        return getModel(loadContext, progressMonitor, fromReconciler, forceReconcile);
    }

    private PrologLoadUnitModel getModel(final LoadContext loadContext,
                                         final IProgressMonitor progressMonitor,
                                         final boolean fromReconciler,
                                         final boolean forceReconcile)
                                                 throws PrologModelException
    {
        // Do not use ((loadContext != null) == (progressMonitor != null));
        // Heuristic from the Navigator.

        final PrologLoadUnitModel model = getInfoModel(loadContext, progressMonitor, fromReconciler, forceReconcile);
        // getInfoModel returns a model or throws, which is what this assertion checks.
        assert(model != null);
        return model;
    }

    @Override
    public PrologLoadUnitModel getModel(final IProgressMonitor pm) throws PrologModelException
    {
        try
        {
            // On a PrologModelException, falls back to the model cached under a null load context,
            // which can be null or out of date. Unchecked exceptions propagate.
            return getModelDoNotUse(pm);
        }
        catch (final PrologModelException e)
        {
            assert(Utils.noop());
            return getCachedModel();
        }

    }

    @Override
    public PrologLoadUnitModel getCachedModel(final LoadContext loadContext) {
        assert(DEBUG.ENTER("{0}.getCachedModel({1})", this, loadContext));
        try {
            final PrologLoadUnitModel model = PrologModelManager.getPrologModelManager().getCachedModel(this, loadContext);
            assert(DEBUG.NESTING("{0}.getCachedModel({1})=={2}", this, loadContext, model));
            return model;
        } finally {
            assert(DEBUG.EXIT("{0}.getCachedModel({1})", this, loadContext));
        }
    }

    @Override
    public PrologLoadUnitModel getCachedModel() {
        // Looks up the model cached under a null load context, the same key that getModelDoNotUse
        // and the reconcile path use.
        return getCachedModel(null);
    }

    @Override
    public void addModelChangedListener(final IPrologModelListener listener) {
        // Passes this handle as the key to the static registry, so listeners added through equal
        // handles share one entry.
        PrologLoadUnitModelManager.addModelChangedListener(this, listener);
    }

    @Override
    public void removeModelChangedListener(final IPrologModelListener listener) {
        PrologLoadUnitModelManager.removeModelChangedListener(this, listener);
    }

    @Override
    public String toString() {
        // The file form is preferred, then the URI. reconcile uses this text in the thread name.
        final IFile f = getFile();
        final URI u = getURI();
        if (f != null) {
            return "<PLU Handle " + f + ">";
        } else if (u != null) {
            return "<PLU Handle " + u + ">";
        } else {
            return super.toString();
        }
    }

    @Override
    public IPreferenceStore getPreferenceStore() {
        // The combined store, which openWhenClosed reads for P_SAVE_RECONCILER_MODELS.
        return Plugin.getDefault().getCombinedPreferenceStore();
    }
}
