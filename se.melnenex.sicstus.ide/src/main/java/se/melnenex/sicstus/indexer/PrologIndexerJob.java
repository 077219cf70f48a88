/*
 * Keeps a Prolog element index up to date as workspace resources change, running as a background
 * Eclipse job. A resource change listener visits each post-change delta and appends changed, added
 * and removed Prolog files to a shared dirty-resource queue. It then schedules the job, unless
 * scheduling is blocked while the delta is visited. A run drains that queue, expanding containers
 * into their members, and turns files into elements. It closes that set over loaders and
 * sole-parent loadees, clears their old entries from a temporary cache, and re-indexes them with
 * cached load units first. The result is then handed to the model manager. A shared scheduling
 * rule keeps other indexer-related jobs and runWithIndexRule callers from running alongside it.
 * getDefault creates, installs and starts the single instance, and uninstallDefault tears it down.
 */
package se.melnenex.sicstus.indexer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;

import se.melnenex.sicstus.core.IIndexChangedListener;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.IPrologModelParent;
import se.melnenex.sicstus.core.IndexChangedEvent;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.TemporaryCache;
import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.utils.Utils;

/**
 * Prolog element indexer.
 */

public class PrologIndexerJob extends Job implements ISchedulingRule {
    
    /**
     * The single instance, created lazily by getDefault(true) and cleared by uninstallDefault.
     * Both methods are synchronized on the class, so every write to this field goes through that
     * lock.
     */
    static PrologIndexerJob defaultIndexer = null;

    // We need our own rule for the Indexer Job, both so that we we can use
    // it to mark all Jobs that have implicit dependencies (through the
    // PrologIndexer) on each other, and so that one can use 
    // runWithIndexRule(Runnable) to ensure that, for a while, there is
    // no concurrent indexer-related activity.
    private static final ISchedulingRule INDEX_JOB_RULE_ = new ISchedulingRule() {
        // Conflicts only with itself, by identity, so two jobs holding this rule never run at the
        // same time, while jobs with unrelated rules are unaffected.
        public boolean isConflicting(ISchedulingRule rule) {
            if (rule == this)
                return true;
            return false;
        }

        // Contains only itself, by identity, matching isConflicting.
        public boolean contains(ISchedulingRule rule) {
            if (rule == this)
                return true;
            return false;
        }
    };

    /**
     * Blocks the calling thread until the index rule is free, which may take as long as a whole
     * indexing run. It then runs r and releases the rule in finally, even if r throws. The rule is
     * Holder.INDEX_JOB_RULE, which may also include the workspace root. Because of the blocking
     * wait, the assertion forbids calling this from the UI thread.
     */
    public static void runWithIndexRule(Runnable r) {
        assert Utils.invariant(Display.getCurrent() == null): "Must not be called from UI thread";
        IJobManager m = Job.getJobManager();
        // A null monitor means the wait cannot be canceled and reports no progress.
        m.beginRule(Holder.INDEX_JOB_RULE, null);
        try {
            r.run();
        } finally {
            m.endRule(Holder.INDEX_JOB_RULE);
        }
    }

    /**
     * returns the default indexer job instance. May return <code>null</code> if
     * <code>create</code> is false and no default indexer exists.
     * 
     * @param create 
     */
    public static synchronized PrologIndexerJob getDefault(boolean create) {
        if ( create && defaultIndexer == null ) {
            defaultIndexer = new PrologIndexerJob();
            // Replaces the rule the constructor set (the job itself) with the shared index rule.
            // This job and any job given setIndexingRule then exclude each other.
            defaultIndexer.setRule(PrologIndexerJob.Holder.INDEX_JOB_RULE);
            defaultIndexer.install();
            defaultIndexer.workspaceNeedsIndexing();
            defaultIndexer.startIndexing();
        }
        return defaultIndexer;
    }

    /**
     * Returns true only if an instance existed and was uninstalled. A later getDefault(true)
     * builds a fresh instance with empty queues.
     */
    public static synchronized boolean uninstallDefault() {
        if ( defaultIndexer != null ) {
            defaultIndexer.uninstall();
            defaultIndexer = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Package-private, so instances come from getDefault. By default the job's rule is the job
     * itself, using its own contains and isConflicting. setUser(false) keeps the job a system job
     * rather than a user job. The model manager is fetched once here and used when draining the
     * resource queue.
     */
    PrologIndexerJob() {
        super(NAME);
        setRule(this);
        setUser(false);
        modelManager = PrologModelManager.getPrologModelManager();
        assert modelManager != null;
    }

    /**
     * Queues every open project as a root resource. Closed projects are skipped. Each project is
     * expanded into its members later, inside queuedResourceElements, and is scheduled only if
     * indexing has been started.
     */
    public void workspaceNeedsIndexing() {
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        for (IProject project : projects) {
            if (project.isAccessible()) {
                resourceNeedsIndexing(project);
            }
        }
    }

    
    /**
     * Installs the workbench listener only when a workbench exists. The resource listener is
     * registered either way.
     */
    void install() {
        IWorkbench workbench = PlatformUI.getWorkbench();
        assert Utils.expect(workbench != null);
        if (workbench != null) {
            workbenchListener = new WorkbenchListener(this);
            workbench.addWorkbenchListener(workbenchListener);
        }
        
        // Subscribes only to POST_CHANGE events, which the listener checks again before visiting
        // the delta.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceChangeListener, IResourceChangeEvent.POST_CHANGE);
    }

    /**
     * Tears down in order: stop, then cancel or wait for a running job. The listeners are removed
     * in finally, so they are detached even if the wait is interrupted.
     */
    private void uninstall() {
        try {
            // Clearing started first means a running job throws OperationCanceledException at its
            // next element check, and later change events only queue work without scheduling.
            stopIndexing();
            if (cancel()) {
                // cancel() returning true means the Job was not running
                assert Utils.noop();
            } else {
                // Was running, so cancel() returned false
                try {
                    // The job was already running, so this waits for it to finish. An interruption
                    // is logged and the teardown continues.
                    join();
                } catch (InterruptedException e) {
                    PluginLog
                            .logError(e);
                }
                assert Utils.noop();
            }
        } finally {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceChangeListener);
            // The workbench may already be shut down, so the listener is removed only while it is
            // still running. When shutdown happened first, the listener removed itself in
            // postShutdown.
            if (workbenchListener != null && PlatformUI.isWorkbenchRunning()) {
                PlatformUI.getWorkbench().removeWorkbenchListener(workbenchListener);
            }
            workbenchListener = null;
        }
    }


    /**
     * Marks indexing as started and requests a run. Resources queued while indexing was stopped
     * are picked up by this run.
     */
    public void startIndexing() {
        setStarted(true);
        scheduleSchedule();
    }

    /**
     * While any delta visit holds a block, the request is only recorded in schedulingBlocked, and
     * unBlockIndexing schedules it later. Otherwise Job.schedule is called; per the Eclipse job
     * API, scheduling a job that is already waiting has no extra effect.
     */
    private void scheduleSchedule() {
        synchronized (this) {
            if (schedulingBlockedCount > 0) {
                this.schedulingBlocked = true;
            } else {
                schedule();
            }
        }
    }

    
    /**
     * Does not cancel the job. A running job notices the cleared flag at its next element check,
     * and a run that starts while stopped does nothing.
     */
    public void stopIndexing() {
        setStarted(false);
    }

    /**
     * Returns the count as it was before the increment, so the first block returns 0. Blocks nest,
     * and each one must be matched by unBlockIndexing.
     */
    private int blockIndexing() {
        synchronized (this) {
            return schedulingBlockedCount++;
        }
    }
    
    /**
     * Only the last unblock can schedule, and only if a request was deferred. For example, with
     * two overlapping blocks the count goes 2, then 1, then 0. A request made meanwhile sets the
     * flag, the first unblock does nothing, and the second schedules exactly once.
     */
    private void unBlockIndexing() {
        synchronized (this) {
            assert schedulingBlockedCount > 0;
            --schedulingBlockedCount;
            if (schedulingBlockedCount == 0) {
                if (schedulingBlocked) {
                    schedulingBlocked = false;
                    // The count is zero here, so scheduleSchedule calls schedule directly. Calling
                    // it while holding this monitor is fine because Java monitors are reentrant.
                    scheduleSchedule();
                }
            } else {
                assert Utils.noop();
            }
        }
    }
    
    
    
    /**
     * Always queues the resources, but schedules only when at least one was given and indexing is
     * started. An empty array changes nothing, and resources queued while stopped wait for
     * startIndexing.
     */
    public void resourcesNeedIndexing(IResource[] resources) {
        assert resources != null;
        scheduleResources(resources);
        if (resources.length > 0 && isStarted()) {
            scheduleSchedule();
        } else {
            assert Utils.noop();
        }
    }

    public void resourceNeedsIndexing(IResource resource) {
        assert resource != null;
        resourcesNeedIndexing(new IResource[] { resource });
    }

    /**
     * Duplicates collapse in the set. Like resources, the elements are only scheduled when at
     * least one was given and indexing is started.
     */
    public void elementsNeedIndexing(IPrologElement[] elements) {
        assert elements != null;
        Collections.addAll(globalDirtyElements, elements);
        if (elements.length > 0 && isStarted()) {
            scheduleSchedule();
        }
    }

    /**
     * Appends to the synchronized FIFO list. A resource queued twice is kept twice and processed
     * twice when drained, which yields the same element, collected in a set.
     */
    private void scheduleResources(IResource[] resources) {
        assert resources != null;
        assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.ENTER("Prolog Indexer scheduling resources " + Arrays.toString(resources));
        try {
            for ( IResource r : resources ) {
                assert r != null;
                assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.NESTING("Adding root resource " + r);
                globalDirtyResources.add(r);
            }
        } finally {
            assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.EXIT("Prolog Indexer done scheduling resources " + Arrays.toString(resources));
        }
    }

    /**
     * A run has two phases. First it gathers the dirty elements and their dependents and clears
     * their old entries from a fresh temporary cache. Then it re-indexes them, unit by unit, and
     * publishes the cache to the model manager. Cancellation leaves the method as an
     * OperationCanceledException, but the finally blocks still reset the cache and restore the
     * thread name.
     */
    protected IStatus run(IProgressMonitor monitor_) {
        String oldName = Thread.currentThread().getName();
        // true iff assertions are enabled
        boolean assertions = false;
        // The assignment inside the assert runs only when assertions are enabled, so the flag is
        // true exactly then.
        assert assertions = true;
        try {
            long startTime = System.nanoTime();
            // The thread is renamed to the job name for the run. The outer finally restores the
            // old name.
            Thread.currentThread().setName(getName());
            IProgressMonitor outerMonitor = monitor_;
            // The progress budget starts at 100 ticks and is re-estimated repeatedly below.
            SubMonitor sm_ = SubMonitor.convert(outerMonitor, 100);
            assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.ENTER(NAME);
            try {              
              long putInfoEndTime;
              long putInfoStartTime;
              long indexingEndTime;
              long indexingStartTime;
              // When indexing is stopped, a run does nothing and returns OK. The queued resources
              // and elements stay queued for the next start.
              if (!isStarted()) {
                  assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.NESTING("Prolog Indexer is stopped");
                  indexingEndTime = 0;
                  indexingStartTime = 0;
                  putInfoEndTime = 0;
                  putInfoStartTime = 0;
              } else {
               try {

                indexingStartTime = System.nanoTime();
                PrologModelManager modelManager = PrologModelManager.getPrologModelManager();

                boolean hadTempInfoCache = modelManager.hasTemporaryCache();
                // Normally no temporary cache exists yet. If one did, the freeze, reset and
                // indexed-event steps below are all skipped for that run.
                assert Utils.invariant(hadTempInfoCache == false);
                try {
                    assert temporaryCache == null;
                    // The cache is bound to this job's index. The field is read by
                    // getAffectedElements and indexModel, so those methods only work while a run
                    // is in progress.
                    temporaryCache = modelManager.getTemporaryCache(index_);
                    assert temporaryCache.getIndex() == index_;
                    // For the duration of the run, index change events are forwarded to this job's
                    // own listeners. The outer finally removes the forwarder.
                    index_.addIndexChangedListener(indexChangeListener);
                    // The field set is emptied by the loop below. Elements left in it by a
                    // canceled run are therefore processed by the next run.
                    Set<IPrologElement> affectedElements = globalAffectedElements_;
                    IPrologElement[] queuedResourceElements;
                    // Drains the queued resources into file elements, worth one tick.
                    queuedResourceElements = queuedResourceElements(sm_.split(1));
                    
                    // Adds each file element and, transitively, the units affected by it, as
                    // decided by getAffectedElements.
                    propagateDirtyElements(queuedResourceElements, affectedElements);
                    // A snapshot, so elements added concurrently by elementsNeedIndexing do not
                    // disturb this iteration.
                    IPrologElement[] dirtyElements = globalDirtyElements.toArray(new IPrologElement[0]);
                    
                    propagateDirtyElements(dirtyElements, affectedElements);
                    // Every snapshot entry is now in the affected set, so all of them leave the
                    // global set. Elements added after the snapshot stay queued unless they also
                    // became affected.
                    globalDirtyElements.removeAll(affectedElements);
                    
                    sm_.worked(3);
                    

                    // Only with assertions enabled does this record every removed element, for
                    // comparison with the cache's own removed list after indexing.
                    final Set<IPrologElement> removedElements = assertions ? new HashSet<IPrologElement>() : null;
                    for (IPrologElement element : affectedElements ) {
                        assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.NESTING("removing affected element " + element);
                        // Old index entries of every affected element are dropped before
                        // re-indexing, so entries that the new models no longer produce disappear.
                        temporaryCache.indexRemoveElement(element, FORCE);
                        if (assertions) {
                            removedElements.add(element);
                        }
                    }
                    

                    sm_.worked(3);
                    sm_.setWorkRemaining(affectedElements.size());
                    assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.NESTING("" + affectedElements.size() + " affected elements to process");
                    final int nAffected = affectedElements.size();
                    
                    // while affectedElements is not empty
                    while (! affectedElements.isEmpty() ) {
                        // The remaining budget is reset on each iteration so that later splits
                        // always have ticks to take.
                        sm_.setWorkRemaining(100); // avoid wrap-around

                        IPrologElement[] elements;
                        // An array copy is iterated, because index() removes elements from the set
                        // during the loop.
                        elements = affectedElements.toArray(new IPrologElement[0]);
                        
                        final boolean USE_HEURISTIC_COMPARE = PrologIndexerJob.USE_HEURISTIC_COMPARE;
                        // USE_HEURISTIC_COMPARE is true, so the elements are always sorted before
                        // indexing.
                        if (USE_HEURISTIC_COMPARE) {
                            // heuristic compare, group by file, alphabetical order
                            Arrays.sort(elements, new Comparator<IPrologElement>() {
                                // The order is: preferred elements first. Two load units are then
                                // ordered by heuristicCompare. Otherwise files come before
                                // non-files, and files with fewer path segments come first. Any
                                // remaining tie is broken by toString. For example, src/a.pl, with
                                // 2 segments, sorts before src/lib/b.pl, with 3.
                                public int compare(IPrologElement o1, IPrologElement o2) {
                                    // preferred elements first
                                    final boolean preferred1 = PrologModelManager.getPrologModelManager().isPreferred(o1);
                                    final boolean preferred2 = PrologModelManager.getPrologModelManager().isPreferred(o2);
                                    if (preferred1 && !preferred2 ) {
                                        return -1;
                                    } 
                                    if (preferred2 && !preferred1 ) {
                                        return 1;
                                    } 
                                    if (o1 instanceof IPrologLoadUnitHandle &&
                                        o2 instanceof IPrologLoadUnitHandle) {
                                        return PrologModelManager.heuristicCompare((IPrologLoadUnitHandle)o1, (IPrologLoadUnitHandle)o2);
                                    }
                                    // Other element types: files first, shallower paths first
                                    IResource r1 = PrologModelManager.getPrologModelManager().getResource(o1);
                                    IResource r2 = PrologModelManager.getPrologModelManager().getResource(o2);
                                    if ( r1 instanceof IFile && !(r2 instanceof IFile)) {
                                        return -1;
                                    }
                                    if ( r2 instanceof IFile && !(r1 instanceof IFile)) {
                                        return 1;
                                    }
                                    if ( r1 instanceof IFile ) {
                                        assert r2 instanceof IFile;
                                        IPath p1 = ((IFile)r1).getProjectRelativePath();
                                        IPath p2 = ((IFile)r2).getProjectRelativePath();
                                        if ( p1.segmentCount() < p2.segmentCount() ) {
                                            return -1;
                                        }
                                        if ( p2.segmentCount() < p1.segmentCount() ) {
                                            return 1;
                                        }
                                    }
                                    // use toString rather than identity
                                    return o1.toString().compareTo(o2.toString());
                                }});
                        }
                        // Of 10 remaining ticks, 7 go to indexing the elements, one tick each.
                        sm_.setWorkRemaining(10); // avoid wrap-around
                        SubMonitor indexSM = sm_.split(7);
                        // The first pass indexes only load units that still have a cached model
                        // for the default context. The second pass indexes everything still
                        // affected. For example, with A cached and B not, pass one indexes A, and
                        // pass two skips A because it was removed and indexes B.
                        for (int i = 0; i < 2; i++) {
                            boolean onlyIfCached = (i == 0); // first pass: only units with a cached model
                            for ( IPrologElement element : elements ) {
                                if (onlyIfCached) {
                                    // Skips elements already removed because an earlier unit's
                                    // model contained them as submodels.
                                    if (!affectedElements.contains(element) ) {
                                        assert Utils.noop();
                                        continue;
                                    }
                                       
                                    if ( ! (element instanceof IPrologLoadUnitHandle) ) {
                                        continue; // only load units can have a cached model
                                    }
                                    IPrologLoadUnitHandle unit = (IPrologLoadUnitHandle)element;
                                    PrologLoadUnitModel m = unit.getCachedModel(DEFAULT_LOAD_CONTEXT);
                                    if ( m == null ) {
                                        continue ; // we only want the element that were already cached
                                    }
                                    assert Utils.noop();
                                }
                                // remove returns false when an earlier index() already handled
                                // this element as a submodel. In that case only the progress
                                // estimate shrinks.
                                if (affectedElements.remove(element)) {

                                    // Checked before each element, so stopIndexing during a run
                                    // cancels at the next element. The unprocessed elements stay
                                    // in globalAffectedElements_.
                                    if ( ! isStarted() ) {
                                        throw new OperationCanceledException();
                                    }

                                    int oldSize = affectedElements.size();
                                    // index() only removes elements, the unit itself and its
                                    // submodel units, and never adds any. The assertions below
                                    // check this.
                                    index(element, indexSM.split(1), affectedElements);
                                    assert oldSize >= affectedElements.size();
                                    assert !affectedElements.contains(element);
                                } else {
                                    // The element was already handled, so the remaining work is
                                    // re-estimated from the number of elements still affected.
                                    indexSM.setWorkRemaining(affectedElements.size());
                                }
                            }
                        }
                    } // while affectedElements
                    indexingEndTime = System.nanoTime();
                    assert index_ == temporaryCache.getIndex();
                    
                    // The whole index is dumped only when indexer debugging is on.
                    if ( PrologIndex.DEBUG.isDebugging() ) {
                        temporaryCache.dumpIndex();
                    }
                    assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.NESTING("" + nAffected + " affected elements processed");
                    if (assertions) {
                        List<IPrologElement> temporaryCacheRemovedElements = Arrays.asList(temporaryCache.getRemovedElements());
                        if ( temporaryCacheRemovedElements.containsAll(removedElements) ) {
                            if ( removedElements.containsAll(temporaryCacheRemovedElements) ) {
                                assert Utils.noop();
                            } else {
                                assert Utils.noop();
                            }
                        } else {
                            if ( removedElements.containsAll(temporaryCacheRemovedElements) ) {
                                assert Utils.noop();
                            } else {
                                assert Utils.noop();
                            }
                        }
                    }
                    putInfoStartTime = System.nanoTime();
                    // Publishes only when the cache holds something. Freezing happens only if this
                    // run created the cache.
                    if ( ! temporaryCache.isEmpty() ) {
                        assert Utils.expect(hadTempInfoCache == false);
                        if ( ! hadTempInfoCache ) {
                          temporaryCache.freezeModels(sm_.split(1));
                        }
                        // The model manager takes over the cache's content before the cache is
                        // reset in finally.
                        modelManager.putInfos(temporaryCache);
                    } else {
                        assert Utils.noop();
                    }
                    putInfoEndTime = System.nanoTime();
                } finally {
                    // Runs even after a cancel or an exception. The next run then finds no
                    // temporary cache and asserts that the field is null.
                    if ( ! hadTempInfoCache ) {
                        temporaryCache.reset();
                        modelManager.resetTemporaryCache();
                    }
                    temporaryCache = null;
                }
                // Indexed events fire only after a normal finish, since this code sits outside the
                // finally.
                if ( ! hadTempInfoCache ) {
                    index_.fireIndexed();
                    modelManager.fireIndexed();
                }
               } finally {
                   index_.removeIndexChangedListener(indexChangeListener);
               }
              }
              long endTime = System.nanoTime();
              long totalTime = endTime - startTime;
              // Nanoseconds are divided by 10^9 with integer division, so 2.7 seconds prints as
              // 2s. A stopped run prints zeros for both phases.
              if (TIME_PROFILING) {
                  System.err.print(
                          ("Indexing " + ((indexingEndTime - indexingStartTime)/1000000000) + "s, " +
                              "putinfos " + ((putInfoEndTime - putInfoStartTime)/1000000000) + "s" + 
                              ", "+
                              (totalTime)/1000000000 + "s total" +
                          "\n"));
              }
            } finally {
                // The monitor passed by the framework is always completed, even when the run is
                // canceled.
                if (monitor_ != null)
                    monitor_.done();
                assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.EXIT(NAME);
            }
            // Returns OK both after a full run and when stopped. A canceled run leaves by
            // exception instead.
            return Status.OK_STATUS;
        } finally {
            Thread.currentThread().setName(oldName);
        }
    }

    /**
     * A depth-first closure. add returns false for an element already in the set, so each element
     * is expanded once and cycles stop. For example, if A and B each affect the other, A adds B,
     * and B's expansion finds A already present.
     */
    private void propagateDirtyElements(IPrologElement[] elements, Set<IPrologElement> affectedElements) {
        assert elements != null;
        for ( IPrologElement element : elements ) {
            assert element != null;
            if (affectedElements.add(element)) {
                // only descend if not already visited
                propagateDirtyElements(getAffectedElements(element), affectedElements);
            }
        }
    }

    /**
     * Drains the queue of dirty resources, expanding containers into their
     * members, and collects the elements of the indexed files.
     *  
     * @param monitor the progress monitor to report the progress to.
     * @return an array with containing all dirty elements detected. Will never
     * be <code>null</code> but may contain no elements.
     */
    private IPrologElement[] queuedResourceElements(IProgressMonitor monitor) {
        // Drains the queue breadth-first. The head is removed and container members are appended
        // at the tail. For example, a queue holding project P yields P's folder src and P's Prolog
        // file x.pl. Later, x.pl becomes an element and src is expanded in turn. Change events may
        // append to the queue concurrently.
        final int initialQueueSize = globalDirtyResources.size();
        Set<IPrologElement> dirty = new HashSet<IPrologElement>();
        assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.ENTER("Queing resource elements for " + globalDirtyResources.size() + " resources");
        // Progress starts sized to the queue and is re-estimated after each resource, because
        // expansion grows the queue.
        SubMonitor sm = SubMonitor.convert(monitor, globalDirtyResources.size());
        IContentType prologContentType = PrologCore.getPrologSourceContentType();
        while (! globalDirtyResources.isEmpty() ) {
            final int oldQueueSize = globalDirtyResources.size();
            if (sm.isCanceled())
                throw new OperationCanceledException();
            // Removing from the head of the linked list is cheap. A canceled monitor stops the
            // drain before the next resource.
            IResource resource = globalDirtyResources.remove(0);
            assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.ENTER("Processing " + resource);
            try {
              IProject resourceProject = resource.getProject();
              if ( resourceProject == null ) {
                  assert Utils.noop();
              } else {
                  if ( !resourceProject.isAccessible() ) {
                      assert Utils.noop();
                  }
              }
              // Only containers that pass every filter are expanded: accessible, not hidden, not
              // team-private, indexed, and not ignored.
              if (resource.isAccessible() &&
                 (! resource.isHidden()) &&
                 (! resource.isTeamPrivateMember()) &&
                 modelManager.isIndexed(resource) &&
                 (! modelManager.isIgnored(resource))
                 ) { 
                  if ( ! (resource instanceof IContainer) ) {
                      // nothing to expand
                      assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.NESTING("Resource not a container " + resource);
                  } else {
                      assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.NESTING("Adding container members");
                      IContainer container = (IContainer) resource;
                      
                      try {
                          boolean processMembers;
                          // Projects are expanded only if they are Prolog projects. Other
                          // containers are expanded unless they are themselves symbolic links.
                          if (container instanceof IProject) {
                              IProject project = (IProject) container;
                              if (!PrologCore.isPrologProject(project)) {
                                  processMembers = false;
                              } else {
                                  assert Utils.noop();
                                  processMembers = true;
                              }
                          } else {
                              processMembers = ! isSymbolicLink(resource);
                          }
                          if ( processMembers ) {
                              for (IResource r : container.members()) {                                
                                  // Members that are symbolic links are never queued, so linked
                                  // trees are not walked.
                                  if ( isSymbolicLink(r) ) {
                                      assert Utils.noop();
                                      continue;
                                  }
                                  assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.NESTING("Adding container member "+ r);
                                  if ( r instanceof IFile) {
                                      IFile file = (IFile)r;
                                      // Files are queued only if PrologCore calls them Prolog
                                      // sources. The content-type test is made later, in index().
                                      if (PrologCore.isPrologSourceFile(file)) {
                                          // Force skipping the content type test below
                                          final boolean skipContentFilteringHere = true;
                                          if (skipContentFilteringHere) {
                                              globalDirtyResources.add(r);
                                          } else {
                                              IContentDescription description = file.getContentDescription();
                                              if (description != null) {
                                                  IContentType contentType= description.getContentType();
                                                  if ( contentType != null ) {
                                                      if (contentType.isKindOf(prologContentType)) {
                                                          globalDirtyResources.add(r);
                                                      } else {
                                                          assert Utils.noop();
                                                      }
                                                  }  else {
                                                      assert Utils.noop(); // unknown content type
                                                  }
                                              } else {
                                                  assert Utils.noop(); // no content description
                                              }
                                          }
                                      } else {
                                          assert Utils.noop(); // not a Prolog source file
                                      }
                                  } else {
                                      // Folders are queued without testing them here. The filters
                                      // above apply when they are dequeued.
                                      globalDirtyResources.add(r);
                                  }
                              } // for
                          } else {
                              assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.NESTING("Skipping");
                          }
                      } catch (CoreException e) {
                          // A failure listing members is logged. Only this container's members are
                          // lost, and the drain goes on.
                          PluginLog.logError(e);
                      }
                  } // else resource isn't a container
                  
              } else { // resource not accessible
                  assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.NESTING("Resource hidden, not accessible or marked as not indexed " + resource);
              }

              // The remaining work is the current queue length plus this resource.
              sm.setWorkRemaining(globalDirtyResources.size()+1);
              // Unlike expansion, this needs no accessibility check, and fileElement is called
              // with FORCE. A deleted file can therefore still produce an element, whose old
              // entries the run removes before index() skips it as inaccessible.
              if ( modelManager.isIndexed(resource) && ! modelManager.isIgnored(resource) ) {
                  if (resource instanceof IFile) {
                      IPrologElement element = fileElement((IFile) resource, FORCE);
                      if ( element != null ) {
                        dirty.add(element);
                      } else {
                        assert Utils.noop();
                      }
                  }
              } else {
                  assert Utils.noop();
              }
              sm.worked(1);
            } finally {
              assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.EXIT("Processed " + resource + " enqueued " + (globalDirtyResources.size() + 1 - oldQueueSize) + " elements");
            }
        } // while globalDirtyResources is not empty
        assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.EXIT("Queing resource elements for " + initialQueueSize + " resources, resulting in " + dirty.size() + " elements");
        // Never null. The array is empty when no queued file yields an element.
        return dirty.toArray(new IPrologElement[dirty.size()]);
    }

    /**
     * Tries three sources in turn: resource attributes, then the file store's symlink attribute
     * when the file system supports it, then a comparison with the canonical path. CoreException
     * is logged and reported as no link.
     */
    private boolean isSymbolicLink(IResource resource) {
        try {
          // Uses the resource attributes, then the file store's symlink
          // attribute, and finally compares the file with its canonical form.
          
          URI locationURI = null;
          // Resource attributes can be null, for example for a resource that does not exist. The
          // check then moves on to the file store.
          ResourceAttributes atts = resource.getResourceAttributes(); // might be null
          if (atts != null) {
              if (locationURI == null) {
                  locationURI = resource.getLocationURI();
              }
              // The attribute counts only for a resource with a location.
              if ( locationURI != null ) {
                  if (atts.isSymbolicLink()) {
                      assert Utils.noop();
                      return true;
                  }
              }
          }
          
          if (locationURI == null) {
              locationURI = resource.getLocationURI();
          }
          // A resource with no location cannot be checked, so it is not treated as a link.
          if (locationURI == null) {
              assert Utils.noop();
              return false;
          }
          
          IFileStore fileStore =
              EFS.getStore(locationURI);
          // When the file system reports symlink attributes, that answer is final. A store that
          // does not exist is not a link.
          if ((fileStore.getFileSystem().attributes() & EFS.ATTRIBUTE_SYMLINK) != 0) {
              IFileInfo info = fileStore.fetchInfo();
              if ( info.exists() && info.getAttribute(EFS.ATTRIBUTE_SYMLINK)) {
                  return true;
              } else {
                  return false;
              }
          }
          // Fall back if no EFS.ATTRIBUTE_SYMLINK
          File f = URIUtil.toFile(locationURI);
          if ( f == null ) {
              // Virtual folders have no file on disk and are never links.
              if ( "virtual".equals(locationURI.getScheme()) ) {
                  return false;
                  
              } else {
                  assert Utils.unexpected();
                  return false;
              }
          } else {
              File cf;
              try {
                  // Any path whose canonical form differs counts as a link. If canonicalization
                  // fails, cf is null, equals returns false, and the result is true.
                  cf = f.getCanonicalFile();
              } catch (IOException e) {
                  cf = null;
              }
              return !f.equals(cf);
          }
      } catch (CoreException e) {
        PluginLog.logError(e);
      }
      return false;
    }
    

    /**
     * force skips only the accessibility test. Hidden and team-private files always yield null, as
     * do files for which PrologCore.create returns nothing.
     */
    private IPrologElement fileElement(IFile file, boolean force) {
        IPrologElement element = null;
        boolean process = true;
        if (!force && !file.isAccessible()) {
            process = false;
        } else if (file.isHidden()) {
            process = false;
        } else if (file.isTeamPrivateMember()) {
            process = false;
        }
        if (process) {
            element = PrologCore.create(file);
        }
        return element;
    }

    /**
     * Only load units are indexed. Other element kinds are removed from the affected set by the
     * caller and then ignored.
     */
    private void index(IPrologElement element,
            SubMonitor progressMonitor, Set<IPrologElement> affectedElements)
    {
      if (element instanceof IPrologLoadUnitHandle) {
        IPrologLoadUnitHandle unit = (IPrologLoadUnitHandle) element;
        index(unit, progressMonitor, affectedElements);
      }
    }

    /**
     * Index the given unit. Do nothing if not accessible, not a Prolog file or
     * has already been indexed.
     * 
     * @param unit
     * @param progressMonitor
     * @param affectedElements 
     */
    private void index(IPrologLoadUnitHandle unit,
            SubMonitor progressMonitor, Set<IPrologElement> affectedElements)
    {
        // The 10 ticks split into 7 for building the model, 2 for indexing it, and 1 at the end.
        SubMonitor sm = SubMonitor.convert(progressMonitor, 10);
        if (sm.isCanceled())
            throw new OperationCanceledException();
        String oldSubTask = null;
        sm.subTask(oldSubTask = ("Indexing "+unit));
        assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.ENTER("Obtaining model for " + unit) ;
        try {
        PrologLoadUnitModel model = null;

        boolean skip = false;
        try {
            // A unit without a file skips all these checks and is still asked for its model.
            IFile f = unit.getFile();
            if (f != null) {
                if (!f.isAccessible())
                    skip = true;
    
                if (!skip) {
                    if (!PrologCore.isPrologSourceFile(f)) {
                        skip = true;
                    } else {
                        assert Utils.noop();
                    }
                }
                
                if ( !skip ) {
                    // A file with no content description is skipped. A description without a
                    // content type does not cause a skip.
                    IContentDescription description = f.getContentDescription();
                    if ( description != null ) {
                        IContentType contentType= description.getContentType();
                        if ( contentType != null ) {
                            if (!contentType.isKindOf(PrologCore.getPrologSourceContentType())) {
                                skip = true;
                            } else {
                                assert Utils.noop();
                            }
                        }  else {
                            assert Utils.noop(); // unknown content type
                        }
                    } else {
                        assert Utils.noop(); // no content description
                        skip = true;
                    }
                }
            }
        } catch (CoreException e) {
            // A failure while checking, such as reading the content description, is logged and the
            // unit is skipped.
            PluginLog.logError(e);
            skip = true;
        }
        if (!skip) {
            try {
                LoadContext loadContext = DEFAULT_LOAD_CONTEXT;
                // Every unit is built with the same shared default load context, the one the first
                // pass used to look for cached models.
                model = unit.getModel(loadContext, sm.newChild(7));
            } catch (PrologModelException e) {
                // Failures caused by a CoreException are not logged. Any other failure is logged.
                // In both cases there is no model, and only the progress is completed.
                Throwable nested = e.getException();
                if (nested instanceof CoreException) {
                    CoreException coreException = (CoreException) nested;
                    IStatus status = coreException.getStatus();
                    if (status instanceof IResourceStatus) {
                        assert Utils.noop();
                    } else {
                      assert Utils.noop();
                    }
                } else {
                    PluginLog.logError(e);
                }
                model = null;
            }
        }
        if (model == null) {
            assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.NESTING("Failed to obtain model for " + unit) ;
        } else {
            assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.NESTING("Obtained model " + model + (model.getParent() != null ? (" with parent " + model.getParent()) : " without parent")) ;
        }
        if (model != null) {
            indexModel(model, sm.newChild(2), affectedElements);
        } else {
            // With no model, the remaining work is cut to the final tick, so the worked(1) below
            // completes the monitor.
            sm.setWorkRemaining(1);
        }
        sm.worked(1);
        } finally {
        assert PrologIndex.DEBUG.skip() || PrologIndex.DEBUG.EXIT("Done with " + unit) ;
        }
        // This follows the finally, so on cancel or exception the subtask is not updated.
        sm.subTask("Done " + oldSubTask);
    }

    /**
     * Only load units have dependents. Every other element gets the shared empty array.
     */
    private IPrologElement[] getAffectedElements(IPrologElement element) {
        if (element instanceof IPrologLoadUnitHandle) {
            return getAffectedElements((IPrologLoadUnitHandle) element);
        }
        return NO_HANDLES;
    }

    /**
     * Uses the temporary cache, so it may be called only during a run. Every loader of the unit is
     * affected. A loadee is affected only when each of its seen parents belongs to this unit. For
     * example, seen parents [U, U] give 2 of 2, so the loadee is added, while [U, V] give 1 of 2,
     * so it is not.
     */
    private IPrologElement[] getAffectedElements(IPrologLoadUnitHandle unit) {
        Set<IPrologLoadUnitHandle> affected = new HashSet<IPrologLoadUnitHandle>();
        {
            IPrologLoadUnitHandle[] loaders = temporaryCache.getLoaders(unit);
            if ( loaders != null && loaders.length > 0 ) {
                Collections.addAll(affected, loaders);
            }
        }
        IPrologLoadUnitHandle[] loadees = temporaryCache.getLoadees(unit);
        if ( loadees != null ) {
            for ( IPrologLoadUnitHandle loadee : loadees ) {
                IPrologModelParent[] loadeeSeenParents =
                    temporaryCache.getUnitSeenParents(loadee);
                int unitIsParent = 0;
                if ( loadeeSeenParents != null ) {
                    for ( IPrologModelParent loadeeParent: loadeeSeenParents ) {
                        IPrologLoadUnitHandle loadeeParentUnit = loadeeParent.getUnit();
                        if ( unit.equals(loadeeParentUnit) ) {
                            ++unitIsParent;
                        }
                    }
                }
                if ( unitIsParent > 0 ) {
                    // loadeeSeenParents is non-null here, because the count can only be positive
                    // after iterating it.
                    if ( unitIsParent == loadeeSeenParents.length ) {
                      affected.add(loadee);
                    } else {
                      // Mixed case: the loadee also has other parents.
                    assert Utils.noop();
                    }
                } else {
                    assert Utils.noop(); // because unit is not a parent
                }
            }
        }
        // Returns the shared empty array rather than allocating a new one.
        if ( affected.size() == 0 ) {
            return NO_HANDLES;
        } else {
            return affected.toArray(new IPrologLoadUnitHandle[affected.size()]);
        }
    }

    /**
     * Removes the unit and, breadth-first, every transitive submodel unit from the affected set,
     * so they are not indexed again on their own. The model is then indexed into the temporary
     * cache unless the cache already has it.
     */
    private void indexModel(PrologLoadUnitModel model, IProgressMonitor pm, Set<IPrologElement> affectedElements) {
        affectedElements.remove(model.getUnit());
        PrologLoadUnitModel[] subModels = model.getSubModels();
        if (subModels.length > 0) {
            LinkedList<PrologLoadUnitModel> todo = new LinkedList<PrologLoadUnitModel>(Arrays.asList(subModels));
            while (!todo.isEmpty()) {
                PrologLoadUnitModel m = todo.remove();
                IPrologLoadUnitHandle u = m.getUnit();
                Collections.addAll(todo, m.getSubModels());
                affectedElements.remove(u);
            }
        }
        // A model already indexed in this run, for example as part of an earlier unit, is not
        // indexed twice.
        if (temporaryCache.isIndexed(model)) {
            assert Utils.noop();
        } else {
            temporaryCache.indexModel(model, pm);
        }
    }

    /**
     * Guarded by the job's monitor, the same lock used by the scheduling fields, so listener
     * threads and the job thread see consistent values.
     */
    private void setStarted(boolean started) {
        synchronized (this) {
            this.started = started;
        }
    }

    public boolean isStarted() {
        boolean result;
        synchronized (this) {
            result = started;
        }
        return result;
    }
    
    /**
     * Iterates the array that ListenerList returns, so listeners added or removed during delivery
     * do not affect this round. A listener that throws ends delivery and the exception reaches the
     * caller.
     */
    private void fire(final IndexChangedEvent indexChangedEvent) {
        for (Object o : indexChangedListeners.getListeners()) {
            IIndexChangedListener listener = (IIndexChangedListener) o;
            listener.indexChanged(indexChangedEvent);
        }
    }

    /**
     * The list compares by identity, and ListenerList ignores adding the same instance twice.
     */
    public void addIndexChangedListener(IIndexChangedListener listener) {
        indexChangedListeners.add(listener);
    }

    public void removeIndexChangedListener(IIndexChangedListener listener) {
        indexChangedListeners.remove(listener);
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.jobs.ISchedulingRule#contains(org.eclipse.core.runtime.jobs.ISchedulingRule)
     */
    public boolean contains(ISchedulingRule rule) {
        // The job serves as its own rule until getDefault replaces it. It contains only itself, by
        // identity.
        if ( rule == this )
            return true;
        else
            return false;
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.jobs.ISchedulingRule#isConflicting(org.eclipse.core.runtime.jobs.ISchedulingRule)
     */
    public boolean isConflicting(ISchedulingRule rule) {
        // Conflicts only with itself, by identity.
        if ( rule == this )
            return true;
        else
            return false;
    }

    /**
     * Gives the job the indexer's scheduling rule, so that it does not run
     * concurrently with indexing.
     * 
     * @param job The job to give the indexing rule
     */
    public static void setIndexingRule(Job job) {
        // Reading Holder here triggers its one-time initialization, so the preference is read when
        // the first rule is handed out.
        job.setRule(Holder.INDEX_JOB_RULE);
    }
    
    // If the preference says so, the rule also includes the workspace root,
    // using MultiRule.combine(workspace, INDEX_JOB_RULE_).
    private static class Holder {
      /**
       * The rule is fixed once, when Holder is first used. A later change to the preference takes
       * effect only when the class is loaded again.
       */
      private static ISchedulingRule INDEX_JOB_RULE;
      static {
        if ( ! Plugin.getDefault().getCombinedPreferenceStore().getBoolean("P_INDEXING_BLOCKS_WORKSPACE") ) {
          INDEX_JOB_RULE = INDEX_JOB_RULE_;
        } else {
          // The combined rule also conflicts with the workspace root rule, so indexing and
          // workspace-locking operations exclude each other.
          INDEX_JOB_RULE = MultiRule.combine(ResourcesPlugin.getWorkspace().getRoot(), INDEX_JOB_RULE_);
        }
      }
    }

    /**
     * Shutdown handling: preShutdown always lets shutdown proceed. postShutdown removes this
     * listener and cancels the job, without clearing started or the resource listener.
     */
    private static final class WorkbenchListener implements IWorkbenchListener {

      /**
       * Both fields refer to the same job given to the constructor.
       */
      private final PrologIndexerJob iTheJob;
      private final PrologIndexerJob iJob;
      
      private WorkbenchListener(PrologIndexerJob theJob)
      {
        iTheJob = theJob;
        iJob = iTheJob;
      }

      public boolean preShutdown(IWorkbench workbench, boolean forced)
      {
        return true;
      }

      public void postShutdown( IWorkbench workbench )
      {
        workbench.removeWorkbenchListener(this);
        // Cancels a waiting job, or asks a running one to stop. A running job's own checks go
        // through isStarted and its monitor.
        iJob.cancel();
      }
      
    }

    /**
     * Used as the job name, as the thread name during a run, and in debug traces.
     */
    private static final String NAME = "Prolog Indexer";
    private static final IPrologLoadUnitHandle[] NO_HANDLES = new IPrologLoadUnitHandle[0];
    /**
     * Read once, when the class loads. Boolean.getBoolean is true only when the system property
     * equals "true", ignoring case.
     */
    public static final boolean TIME_PROFILING = Boolean.getBoolean("se.melnenex.spider.timeProfiling");
    private static final boolean USE_NULL_MONITOR = false;
    protected static final boolean USE_HEURISTIC_COMPARE = true;
    private static final boolean INDEX_CACHED_FIRST = true;
    /**
     * A single context shared by the cached-model check in the first pass and by model building in
     * index().
     */
    private static final LoadContext DEFAULT_LOAD_CONTEXT = new LoadContext(new Operators(1));
    private static final boolean ASSUME_NO_SYMLINK_IF_UNSUPPORTED = false;
    
    
    /**
     * Written by listener threads and snapshotted by the job, so it is wrapped in a synchronized
     * set.
     */
    private Set<IPrologElement> globalDirtyElements = Collections.synchronizedSet(new HashSet<IPrologElement>());
    /**
     * A FIFO queue shared between listener threads, which append, and the job, which removes from
     * the head, so it is a synchronized list.
     */
    private List<IResource> globalDirtyResources = Collections.synchronizedList(new LinkedList<IResource>());
    /**
     * Read and written only inside run on the job's thread. It carries over unprocessed elements
     * from a canceled run.
     */
    private Set<IPrologElement> globalAffectedElements_ = new HashSet<IPrologElement>();

    /**
     * Guarded by the job's monitor through setStarted and isStarted.
     */
    private boolean started;
  
    /**
     * The index this job maintains. The temporary cache of each run is bound to it.
     */
    private final PrologIndex index_ = new PrologIndex();
    /**
     * Non-null only while a run is in progress, between getTemporaryCache and the inner finally.
     */
    private TemporaryCache temporaryCache;
    private final ListenerList indexChangedListeners = new ListenerList(ListenerList.IDENTITY);
    /**
     * Registered on the index only during a run, and forwards each event to this job's listeners
     * through fire.
     */
    private IIndexChangedListener indexChangeListener = new IIndexChangedListener() {
        public void indexChanged(IndexChangedEvent indexChangedEvent) {
            fire(indexChangedEvent);
        }
      }; 

    private final PrologModelManager modelManager;

    private WorkbenchListener workbenchListener;


    // Scheduling requests made while blocked are deferred until unblocked.
    private boolean schedulingBlocked;
    /**
     * Nesting depth of blockIndexing calls, guarded by the job's monitor. schedulingBlocked
     * records a schedule request deferred while the depth was above zero.
     */
    private int schedulingBlockedCount;

    
    final IResourceChangeListener resourceChangeListener = new IResourceChangeListener() {
        // Visiting the delta blocks scheduling, so the many resourceNeedsIndexing calls made for
        // one event lead to at most one schedule. For example, a delta with 50 changed files
        // queues 50 resources and schedules once, at unblock.
        public void resourceChanged(IResourceChangeEvent event) {
            IResourceDelta delta = event.getDelta();

            // Ignores other event types and events without a delta.
            if (!(event.getType() == IResourceChangeEvent.POST_CHANGE)
                || delta == null) {
                return;
            }
            /*
             * Visit the delta now instead of putting the delta in a queue and
             * do the work later, blocking scheduling of the indexer meanwhile.
             */
            blockIndexing();
            try {
              // The visitor descends into a resource's children only when it returns true for that
              // resource.
              delta.accept(resourceDeltaVisitor);
            } catch (CoreException e) {
                PluginLog.logError(e);
            } finally {
              // Unblocking in finally keeps the nesting count balanced even when the visit fails.
              // An unbalanced count would defer every later scheduling request.
              unBlockIndexing();
            }
        }
    };

    final IResourceDeltaVisitor resourceDeltaVisitor = new IResourceDeltaVisitor() {
        // Decides per resource in the delta. Files are queued when their content or encoding
        // changes, when added, or when removed. Folders that are symbolic links stop the descent.
        // Projects and other changes queue nothing. It returns true, so the visit continues into
        // children, except under linked folders.
        public boolean visit(IResourceDelta delta) throws CoreException {
            /* Queues changed, added and removed files for indexing.
             */
            final IResource resource = delta.getResource();
            final int flags = delta.getFlags();
            final int kind = delta.getKind();

            final boolean flags_CONTENT = (flags & IResourceDelta.CONTENT) != 0;
            final boolean flags_DESCRIPTION = (flags & IResourceDelta.DESCRIPTION) != 0;
            final boolean flags_ENCODING = (flags & IResourceDelta.ENCODING) != 0;
            final boolean flags_OPEN = (flags & IResourceDelta.OPEN) != 0;
            final boolean flags_MOVED_TO = (flags & IResourceDelta.MOVED_TO) != 0;
            final boolean flags_MOVED_FROM = (flags & IResourceDelta.MOVED_FROM) != 0;
            final boolean flags_TYPE = (flags & IResourceDelta.TYPE) != 0;
            final boolean flags_SYNC = (flags & IResourceDelta.SYNC) != 0;
            final boolean flags_MARKERS = (flags & IResourceDelta.MARKERS) != 0;
            final boolean flags_REPLACED = (flags & IResourceDelta.REPLACED) != 0;
            final boolean flags_NO_CHANGE = flags == IResourceDelta.NO_CHANGE;
            
            // The delta kind is tested bitwise, like the flags.
            final boolean kind_ADDED = (kind & IResourceDelta.ADDED) != 0;
            final boolean kind_REMOVED = (kind & IResourceDelta.REMOVED) != 0;
            final boolean kind_CHANGED = (kind & IResourceDelta.CHANGED) != 0;
            final boolean kind_ADDED_PHANTOM = (kind & IResourceDelta.ADDED_PHANTOM) != 0;
            final boolean kind_REMOVED_PHANTOM = (kind & IResourceDelta.REMOVED_PHANTOM) != 0;
            
            if (flags_MARKERS) {
                assert Utils.happens();
            }

            
            boolean processChildren = true;

            if (resource instanceof IFile) {
                // A changed file is re-indexed only for a content or encoding change. Marker-only
                // and other changes are ignored.
                if (kind_CHANGED) {
                    if (flags_CONTENT) {
                        resourceNeedsIndexing(resource);
                    } else if (flags_MARKERS) {
                        assert Utils.happens();
                    } else if (flags_ENCODING) {
                        resourceNeedsIndexing(resource);
                    } else {
                      assert Utils.noop();
                    }
                } else if (kind_ADDED) {
                    // The hidden checks do not prevent queuing. Hidden files are filtered out
                    // later, when the queue is drained.
                    if (resource.isHidden()) {
                      assert Utils.noop();
                    } else if (resource.isHidden(IResource.CHECK_ANCESTORS)) {
                        // Hidden ancestor
                        assert Utils.noop();
                    }
                    resourceNeedsIndexing(resource);
                } else if (kind_REMOVED) {
                    // Deleted or moved
                    resourceNeedsIndexing(resource);
                } else {
                    assert Utils.unexpected(); // unknown file resource delta
                }
            } else if (resource instanceof IFolder) {
                // Children of a linked folder are not visited, so changes under the link queue
                // nothing.
                if (isSymbolicLink(resource)) {
                    processChildren = false;
                }
            } else if (resource instanceof IProject) {
                // Opening a project queues nothing here. The other project cases also only pass
                // through, and the visit goes on into the project's children.
                if (flags_OPEN) {
                    // Indexing of opened projects is disabled.
                    if (Boolean.FALSE) {
                        resourceNeedsIndexing(resource);
                        if (Boolean.FALSE) {
                            return false;
                        }
                    }
                  } else if (flags_NO_CHANGE ) {
                    assert Utils.noop();
                  } else if (flags_DESCRIPTION) {
                    assert Utils.happens();
                  } else if (flags_OPEN  ) {
                    assert Utils.noop();
                  } else if (flags_MARKERS) {
                      assert Utils.happens(); // MARKERS
                  } else {
                    assert Utils.noop();
                  }
            }

            return processChildren;
        }
    };

    /**
     * Passed to fileElement, where it skips the accessibility test, and to indexRemoveElement, for
     * every affected element.
     */
    private static final boolean FORCE = true;
  }
