/*
 * Collects the Prolog problems of load units after indexing and turns them into workspace markers.
 * The outer job's run walks the self-contained rooted units (non-included ones first, then
 * included ones), then the non-self-contained rooted units. For each unit, process fetches its
 * model, and processModel gathers its early and late problems, and recursively those of its
 * sub-models, into the shared allProblems map. The shared processed set makes sure each unit is
 * handled only once. Touched units without problems still get an entry. A nested WorkspaceJob,
 * scheduled at the end of run under a combined marker rule, then reconciles each file's markers:
 * identical existing markers are kept, missing ones are created and the rest are deleted.
 */
package se.melnenex.sicstus.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.indexer.PrologIndexerJob;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Problem;
import se.melnenex.sicstus.utils.Utils;

/**
 * Runs as a system job at build priority, and renames the running thread after itself while it
 * runs.
 */
abstract class AbstractPostIndexingJob extends Job {

    private static final boolean USE_MARKER_ATTRIBUTES_MAP = true;
    private static final boolean KEEP_VALID_MARKERS = true;
    /**
     * Initial value of existingMarkers when no lookup happens, so its length can be reported as
     * zero.
     */
    private static final IMarker[] NO_MARKERS = {};
    private static final boolean INCLUDE_SUBTYPES = true;
    private final PrologModelManager prologModelManager;
    public static final boolean ONLY_PROCESS_TOUCHED = true;

    /**
     * Works only from the outer job's allProblems map. It reads that map from another job, so it
     * is scheduled only after run has finished filling it.
     */
    private abstract class ProblemMarkerJob extends WorkspaceJob {

        private ProblemMarkerJob(String name) {
            super(name);
        }

        private static final boolean BATCH_REMOVE_MARKERS = true;
        
        /**
         * Uses one work unit per entry of allProblems. Units whose file no longer exists are
         * skipped and only shrink the remaining work. Units with a null file are passed over. The
         * loop stops at the first unit that reports cancellation.
         */
        protected IStatus runAllInWorkspace(IProgressMonitor monitor)
                throws CoreException {
            long startTime = System.nanoTime();
            // Counts down once per entry, so setWorkRemaining can drop the share of a deleted file
            // that never receives a child monitor.
            int workRemaining = allProblems.size();
            SubMonitor sm = SubMonitor.convert(monitor, workRemaining);
            for (Map.Entry<IPrologLoadUnitHandle, List<Problem>> entry : allProblems
                    .entrySet()) {
                workRemaining--;
                IPrologLoadUnitHandle unit = entry.getKey();
                List<Problem> problems = entry.getValue();
                IFile file = unit.getFile();
                if (file != null && !file.exists()) {
                    sm.setWorkRemaining(workRemaining);
                } else if (file != null) {
                    IStatus status = runOneInWorkspace(unit, problems,
                            sm.newChild(1));
                    // Returning here leaves the markers of all later units untouched.
                    if (status.getSeverity() == IStatus.CANCEL) {
                        return status;
                    }
                }
            }
            if (PrologIndexerJob.TIME_PROFILING) {
                long endTime = System.nanoTime();
                long totalTime = endTime - startTime;
                System.err.print("Collecting Problems"
                        + " Setting Markers " + (totalTime / 1000000)
                        + "ms total" + "\n");
            }
            return Status.OK_STATUS;
        }

        /**
         * Reconciles one file's markers with its problem list. Each reportable problem either
         * claims an existing indexer marker whose attribute map is equal, or gets a new marker.
         * Existing markers that no problem claims are deleted in one batch afterwards. The counts
         * of created and reused markers feed the final sub-task message.
         */
        protected IStatus runOneInWorkspace(IPrologLoadUnitHandle unit,
                List<Problem> problems, SubMonitor monitor)
                throws CoreException {
            SubMonitor sm = SubMonitor.convert(monitor, problems.size() * 2 + 10);
            IFile file = unit.getFile();
            if (sm.isCanceled()) {
                return Status.CANCEL_STATUS;
            }
            sm.subTask("Setting Problem Markers" + " for " + file);
            // One map is reused for every problem. It serves both as the attributes of a new
            // marker and as the value compared against existing markers.
            Map<String, Object> markerAttributes = null;
            if (USE_MARKER_ATTRIBUTES_MAP) {
                markerAttributes = new HashMap<String, Object>();
            }
            IMarker[] existingMarkers = NO_MARKERS;
            int nMarkersCreated = 0;
            int nMarkersReused = 0;
            try {
                if (KEEP_VALID_MARKERS){
                    // Collect the existing indexer markers so that identical
                    // ones can be kept instead of being recreated.
                    boolean includeSubtypes = INCLUDE_SUBTYPES;
                    int depth = INCLUDE_SUBTYPES ? IResource.DEPTH_INFINITE
                            : IResource.DEPTH_ZERO;
                    // This array doubles as the deletion list. Entries claimed below are set to
                    // null, and whatever remains is deleted after the loop.
                    existingMarkers = file
                            .findMarkers(
                                    "se.melnenex.sicstus.ide.anyIndexerMarker",
                                    INCLUDE_SUBTYPES, IResource.DEPTH_INFINITE);
                }
                // Maps a CHAR_START value to the indexes of existing markers that start there, so
                // a problem only compares against markers at its own offset. For example, markers
                // 0 and 3 both starting at 57 give the entry 57 -> {0, 3}.
                Map<Integer, int[]> existingMarkersCharStartMap = null;
                if (KEEP_VALID_MARKERS) {
                    // A capacity of twice the marker count keeps the HashMap from resizing while
                    // it is filled.
                    existingMarkersCharStartMap = new HashMap<Integer, int[]>(
                            2 * existingMarkers.length);
                    for (int i = 0; i < existingMarkers.length; i++) {
                        IMarker existing = existingMarkers[i];
                        int charStart = existing.getAttribute(
                                IMarker.CHAR_START, -1);
                        // Markers without CHAR_START (read as -1) or starting at 0 are not
                        // indexed. They are never reused, so they end up in the deletion batch.
                        if (charStart > 0) {
                            Integer charStartKey = Integer
                                    .valueOf(charStart);
                            int[] collisions;
                            int[] value;
                            collisions = existingMarkersCharStartMap
                                    .get(charStartKey);
                            if (collisions == null) {
                                value = new int[] { i };
                            } else {
                                // Collisions at the same offset are kept by replacing the stored
                                // array with the returned one that includes index i.
                                value = Utils.append(collisions, i);
                            }
                            existingMarkersCharStartMap.put(charStartKey, value);
                        }
                    }
                }
                for (Problem problem : problems) {
                    String markerType;
                    // The preference severity decides whether the problem is dropped (IGNORE) and
                    // which SEVERITY attribute a non-task marker gets.
                    Severity severity = prologModelManager
                            .getPreferenceSeverity(problem);
                    {
                        if (severity == Severity.IGNORE) {
                            continue;
                        }
                        // Tasks become indexerTask markers and errors or warnings become
                        // indexerProblem markers. Any other problem is skipped without a marker.
                        if (problem.isTask()) {
                            markerType = "se.melnenex.sicstus.ide.indexerTask";
                        } else if (problem.isError() || problem.isWarning()) {
                            markerType = "se.melnenex.sicstus.ide.indexerProblem";
                        } else {
                            assert (Utils.unexpected());
                            continue;
                        }
                    }
                    if(USE_MARKER_ATTRIBUTES_MAP) {
                        // Clearing is required because the map is reused. Otherwise attributes of
                        // the previous problem would leak into this marker and make the equality
                        // check against existing markers fail.
                        markerAttributes.clear();
                    }
                    IMarker marker = null;
                    if (USE_MARKER_ATTRIBUTES_MAP) {
                        markerAttributes.put(IMarker.MESSAGE, problem
                                .getMessage());
                    }
                    if (problem.isTask()) {
                        IError errorType = problem.getErrorType();
                        if (errorType instanceof TaskError) {
                            TaskError task = (TaskError) errorType;
                            // Map the task priority to a marker priority
                            int priority = task.getPriority();
                            // Task priority 0 or below maps to LOW, 1 maps to NORMAL, and 2 or
                            // above maps to HIGH. For example, a task priority of 3 gives
                            // PRIORITY_HIGH.
                            int value = (priority <= 0 ? IMarker.PRIORITY_LOW
                                        : (priority > 1 ? IMarker.PRIORITY_HIGH
                                                    : IMarker.PRIORITY_NORMAL));
                            if (USE_MARKER_ATTRIBUTES_MAP) {
                                markerAttributes.put(
                                        IMarker.PRIORITY, value);
                            }
                        }
                    } else {
                        // INFO adds no SEVERITY attribute, so such a marker carries only its
                        // message and position.
                        switch (severity) {
                        case ERROR:
                            if (USE_MARKER_ATTRIBUTES_MAP) {
                                markerAttributes.put(
                                        IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                            }
                            break;
                        case WARNING:
                            if (USE_MARKER_ATTRIBUTES_MAP) {
                                markerAttributes.put
                                (IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
                            }
                            break;
                        case INFO:
                            assert (Utils.noop());
                            break;
                        case IGNORE:
                            assert (Utils.unexpected());
                            break;
                        default:
                        }
                    }
                    // For example, offset 120 and length 5 give CHAR_START 120 and CHAR_END 125. A
                    // negative offset or length leaves the marker without a position. A negative
                    // offset also finds no index entry, so such a marker is always created anew.
                    int charStart = problem.getOffset();
                    int charEnd = charStart + problem.getLength();
                    if (charStart >= 0 && problem.getLength() >= 0) {
                        markerAttributes.put(IMarker.CHAR_START, charStart);
                        markerAttributes.put(IMarker.CHAR_END, charEnd);
                    }
                    boolean reused = false;
                    // Reuse requires the whole attribute map to equal the existing marker's
                    // attributes: message, severity or priority, start and end.
                    if (KEEP_VALID_MARKERS) {
                        int[] indexes = (existingMarkersCharStartMap != null) ? existingMarkersCharStartMap
                                .get(Integer.valueOf(charStart))
                                : null;
                        if (indexes != null) {
                            for (int markerIndex : indexes) {
                                IMarker existing = existingMarkers[markerIndex];
                                // A null entry is a marker already claimed by an earlier problem.
                                // Two identical problems therefore get two markers rather than
                                // sharing one.
                                if (existing == null || !existing.exists()) {
                                    continue;
                                }
                                Map<String, Object> existingAttributes = existing
                                        .getAttributes();
                                boolean equal = markerAttributes
                                        .equals(existingAttributes);
                                if (!equal) {
                                    continue;
                                }
                                // We can reuse it.
                                // That is, we can skip creating a new marker.
                                reused = true;
                                // Nulling the entry removes this marker from the batch deleted
                                // below, so it survives unchanged.
                                existingMarkers[markerIndex] = null;
                                nMarkersReused++;
                                break;
                            }
                        }
                    } 
                    if (!reused) {
                        file.createMarker(markerType).setAttributes(markerAttributes);
                        nMarkersCreated++;
                    }
                }
            } catch (CoreException e) {
                PluginLog.logError(e);
            }
            try {
                if (KEEP_VALID_MARKERS) {
                    if (BATCH_REMOVE_MARKERS) {
                        if(existingMarkers != null) {
                            // Deletes every existing indexer marker that no problem claimed,
                            // including those of problems now ignored by preference.
                            file.getWorkspace().deleteMarkers(existingMarkers);
                        }
                    }
                }
            } catch (CoreException e) {
                assert(Utils.unexpected());
                PluginLog.logError(e);
            }
            // For example, this reads "(3 created, 5 reused, of 8 existing)", where 8 is the
            // number of indexer markers found before reconciliation.
            String msg = "Done" + " Setting Problem Markers for " + file + " ("
                       + String.valueOf(nMarkersCreated) + " created, "
                       + String.valueOf(nMarkersReused) + " reused"
                       + ", of "
                       + (existingMarkers != null ? String.valueOf(existingMarkers.length) : "?")
                       + " existing"
                       +  ")"
                        ;
            // Setting the system property se.melnenex.spider.LogProblems to true prints each problem
            // as path:line:column on stderr.
            boolean logProblems = Boolean
            .getBoolean("se.melnenex.spider.LogProblems");
            // Uses a text file buffer to turn problem offsets into lines and columns.
            // Disconnecting in finally keeps the buffer manager's connect and disconnect calls
            // balanced even if fetching the buffer fails.
            if (logProblems && file != null) {
                sm.subTask("Logging Problem Markers for " + file);
                IDocument doc = null;
                IPath fullPath = file.getFullPath();
                ITextFileBufferManager textFileBufferManager = FileBuffers
                        .getTextFileBufferManager();
                textFileBufferManager.connect(fullPath,
                        LocationKind.IFILE, sm.split(1));
                try {
                    doc = textFileBufferManager.getTextFileBuffer(fullPath,
                            LocationKind.IFILE).getDocument();
                } finally {
                    textFileBufferManager.disconnect(fullPath,
                            LocationKind.IFILE, null);
                }
                for (Problem p : problems) {
                    IError errorType = p.getErrorType();
                    int offset = p.getOffset();
                    int column = -1;
                    int line = -1;
                    IRegion lineInfo = null;
                    if(doc != null) {
                    try {
                        // Line and column are zero-based here and printed one-based, and 0 stands
                        // for unknown. For example, offset 130 on line index 4, which starts at
                        // offset 120, prints path:5:11.
                        line = doc.getLineOfOffset(offset);
                        lineInfo = doc.getLineInformation(line);
                        column = offset - lineInfo.getOffset(); 
                    } catch (BadLocationException e) {
                        assert(Utils.noop());
                        // ignore
                    }
                    }
                    System.err.println(""
                            + fullPath
                            + ":"
                            + (line < 0 ? 0 : line + 1)
                            + ":"
                            + (column < 0 ? 0 : column + 1)
                            + " "
                            + errorType.getName()
                    );
                    assert(Utils.noop());
                }
                assert(Utils.noop());
            }
            // The sub-task text ends up as the summary of created, reused and existing markers.
            sm.subTask(msg);
            return Status.OK_STATUS;
        }
    }

    /**
     * Every process call in this job shares this single load context, built from new Operators(1).
     */
    private final LoadContext DEFAULT_LOAD_CONTEXT = 
        new LoadContext(new Operators(1));
    private final IPostIndexingJobData data;
    /**
     * Shared by process and processModel. A unit reached both as a sub-model and as a rooted unit
     * has its problems collected only once. Set.add both tests and marks.
     */
    private Set<IPrologLoadUnitHandle> processed = new HashSet<IPrologLoadUnitHandle>();
    /**
     * Filled by the problem requestors during run and read later by the marker job. The keys
     * decide which files get their markers reconciled.
     */
    final Map<IPrologLoadUnitHandle, List<Problem>> allProblems = 
        new HashMap<IPrologLoadUnitHandle, List<Problem>>();
    private final boolean collectProblemsForExternals;
    /**
     * A private copy of the parents map, so this job does not depend on later changes to the
     * data's map.
     */
    private final Map<IPrologLoadUnitHandle, IPrologModelParent[]> seenParents;
    /**
     * Holds the units for which at least one recorded parent is an include. These units are
     * deferred to the second self-contained pass.
     */
    private final Set<IPrologLoadUnitHandle> includedSelfContained;

    /**
     * Takes snapshots of the unit arrays and the parents map from data when the job is created, so
     * scheduling later does not pick up newer data.
     */
    AbstractPostIndexingJob(PrologModelManager prologModelManager, String name, final IPostIndexingJobData data, final boolean collectProblemsForExternals) {
        super(name);
        this.prologModelManager = prologModelManager;
        this.data = data;
        this.collectProblemsForExternals = collectProblemsForExternals;
        setPriority(Job.BUILD);
        setUser(false);
        selfContainedRootedUnits = data.getSelfContainedRootedUnits();
        nonSelfContainedRootedUnits = data.getNonSelfContainedRootedUnits();
        includedSelfContained = new HashSet<IPrologLoadUnitHandle>();
        seenParents = new HashMap<IPrologLoadUnitHandle, IPrologModelParent[]>(
                data.getSeenParents());
        for (Map.Entry<IPrologLoadUnitHandle, IPrologModelParent[]> e : seenParents
                .entrySet()) {
            // For example, a unit with parents [load P, include Q] is added once the include Q is
            // seen, and the break skips the remaining parents.
            for (IPrologModelParent p : e.getValue()) {
                if (p.isInclude()) {
                    includedSelfContained.add(e.getKey());
                    break;
                }
            }
        }
        touchedUnits = data.getTouched();
    }

    /**
     * These are written only when TIME_PROFILING is on and are printed at the end of run.
     */
    long selfContainedRootedUnitsProcessTotalTime = 0;
    long nonSelfContainedRootedUnitsProcessTotalTime = 0;

    private final IPrologLoadUnitHandle[] touchedUnits;

    /**
     * The concrete marker job scheduled by run. It reconciles markers for every unit collected in
     * allProblems.
     */
    private class AllProblemMarkerJob extends ProblemMarkerJob {
        public AllProblemMarkerJob(String name) {
            super(name);
        }
        public IStatus runInWorkspace(IProgressMonitor monitor)
        throws CoreException {
            return runAllInWorkspace(monitor);
        }
    }
    
    private final IPrologLoadUnitHandle[] selfContainedRootedUnits;
    private final IPrologLoadUnitHandle[] nonSelfContainedRootedUnits;
    
    /**
     * Collects problems in a fixed order: non-included self-contained units, then included
     * self-contained units, then non-self-contained rooted units. It then adds touched units and
     * schedules the marker job. Failures inside process are logged, and the job itself returns OK.
     */
    protected IStatus run(IProgressMonitor monitor) {
        // The extra 10 units of work are headroom beyond one unit per rooted unit.
        int workRemaining = 
            getSelfContainedRootedUnits().length
            + getNonSelfContainedRootedUnits().length
            + 10
            ;
        SubMonitor sm = SubMonitor.convert(monitor, workRemaining);
        IStatus OK = Status.OK_STATUS;
        long startTime = System.nanoTime();
        // The thread is renamed to the job name for the duration of the job. The outer finally
        // restores the old name even if collection throws.
        String originalThreadName = Thread.currentThread().getName();
        try {
            Thread.currentThread().setName(getName());
            try {
                IPrologLoadUnitHandle[] selfContainedUnits; 
                boolean sortByTimestamp = false;
                if(sortByTimestamp) {
                    IPrologLoadUnitHandle[] sorted = getSelfContainedRootedUnits().clone();
                    // When sortByTimestamp is set, this orders the newest local time stamps first
                    // and puts units without a file last. For example, stamps 200 and 100 compare
                    // to 1, which is negated to -1, so A comes first.
                    Arrays.sort(sorted,
                            (IPrologLoadUnitHandle unitA, IPrologLoadUnitHandle unitB) -> {
                                // negative if unitA comes first
                                final int A_FIRST = -1;
                                final int B_FIRST = 1;
                                IFile fileA = unitA.getFile();
                                IFile fileB = unitB.getFile();
                                long stampA = fileA != null ? fileA.getLocalTimeStamp() : -1;
                                long stampB = fileB != null ? fileB.getLocalTimeStamp() : -1;
                                // more recent (larger) stamp comes first
                                int cmp = -Integer.signum(Long.compare(stampA, stampB));
                                if (cmp != 0) {
                                    // Units without a time stamp go last
                                    if (stampA == -1) {
                                        cmp = B_FIRST;
                                    } else if (stampB == -1) {
                                        cmp = A_FIRST;
                                    }
                                }
                                return cmp;
                            });
                    selfContainedUnits = sorted;
                } else {
                    selfContainedUnits = getSelfContainedRootedUnits();
                }
                IPrologLoadUnitHandle u;
                long selfContainedRootedUnitsProcessStartTime = System.nanoTime();
                // Allow an included unit to be assigned to a non-included
                // unit (priority is given to the non-included unit)
                for (IPrologLoadUnitHandle _u : selfContainedUnits) { 
                    u = _u;
                    // The first pass skips included units. Their includers are processed first, so
                    // processModel can mark an included unit as processed while walking the
                    // includer's sub-models.
                    if (includedSelfContained.contains(u)) {
                        continue;
                    }
                    if (doProcess(u)) {
                        process(u, DEFAULT_LOAD_CONTEXT, sm.newChild(1));
                    }
                    workRemaining--;
                    sm.setWorkRemaining(workRemaining);
                }
                for (IPrologLoadUnitHandle _u : selfContainedUnits) { 
                    u = _u;
                    // The second pass handles only included units. Any unit already claimed by an
                    // includer in the first pass is stopped by process's processed check.
                    if (!includedSelfContained.contains(u)) {
                        continue;
                    }
                    if (doProcess(u)) {
                        assert (Utils.expect(processed.contains(u)));
                        process(u, DEFAULT_LOAD_CONTEXT, sm.newChild(1));
                    }
                    workRemaining--;
                    sm.setWorkRemaining(workRemaining);
                }
                if (PrologIndexerJob.TIME_PROFILING) {
                    selfContainedRootedUnitsProcessTotalTime = System
                            .nanoTime()
                            - selfContainedRootedUnitsProcessStartTime;
                }
                IPrologLoadUnitHandle[] groundedUnits = getNonSelfContainedRootedUnits();
                long nonSelfContainedRootedUnitsProcessStartTime = System
                        .nanoTime();
                // Of the two iterations, only the second (post) one processes the
                // non-self-contained rooted units.
                for (int i = 0; i < 2; i++) {
                    final boolean post = (i == 1);
                    if (post) {
                        for (IPrologLoadUnitHandle _u : groundedUnits) {
                            u = _u;
                            if (doProcess(u)) {
                                process(u, DEFAULT_LOAD_CONTEXT, sm.newChild(1));
                            }
                            workRemaining--;
                        }
                    }
                }
                if (PrologIndexerJob.TIME_PROFILING) {
                    nonSelfContainedRootedUnitsProcessTotalTime = System
                            .nanoTime()
                            - nonSelfContainedRootedUnitsProcessStartTime;
                }
                // Gives each touched unit an entry even without problems, so the marker job still
                // visits its file and deletes markers left by earlier runs.
                for (IPrologLoadUnitHandle _u : getTouched()) {
                    u = _u;
                    postProcessTouched(u);
                }
                // Markers are set in a separate workspace job rather than here. Its rule combines
                // the marker rules of every file in allProblems.
                WorkspaceJob markerJob = new AllProblemMarkerJob("Setting Prolog Problem Markers");
                IPrologLoadUnitHandle[] units = 
                    allProblems.keySet().toArray(new IPrologLoadUnitHandle[allProblems.keySet().size()]);
                ISchedulingRule rule = createMarkerRule(units);
                markerJob.setRule(rule);
                markerJob.schedule();
            } finally {
                // Marks the progress monitor done even when collection throws.
                if (monitor != null) {
                    monitor.done();
                }
            }
            if (PrologIndexerJob.TIME_PROFILING) {
                long endTime = System.nanoTime();
                long totalTime = endTime - startTime;
                System.err
                        .print("Collecting Problems"
                                + " "
                                + (totalTime / 1000000)
                                + "ms total"
                                + ", nonSelfContainedRootedUnitsProcessTotalTime="
                                + (nonSelfContainedRootedUnitsProcessTotalTime / 1000000)
                                + "ms"
                                + ", selfContainedRootedUnitsProcessTotalTime="
                                + (selfContainedRootedUnitsProcessTotalTime / 1000000)
                                + "ms" + "\n");
            }
            return OK;
        } finally {
            Thread.currentThread().setName(originalThreadName);
        }
    }

    private IPrologLoadUnitHandle[] getTouched() {
        return touchedUnits;
    }

    private IPrologLoadUnitHandle[] getSelfContainedRootedUnits() {
        return selfContainedRootedUnits;
    }

    private IPrologLoadUnitHandle[] getNonSelfContainedRootedUnits() {
        return nonSelfContainedRootedUnits;
    }

    private boolean doProcess(IPrologLoadUnitHandle u) {
        return data.doProcess(u);
    }

    /**
     * Combines one marker rule per unit file. Units without a file add nothing, and the result is
     * null when no unit has a file.
     */
    private ISchedulingRule createMarkerRule(IPrologLoadUnitHandle[] units) {
        ISchedulingRule combinedRule = null;
        IResourceRuleFactory ruleFactory = ResourcesPlugin.getWorkspace()
                .getRuleFactory();
        for(IPrologLoadUnitHandle unit : units) {
            IFile file = unit.getFile();
            if(file != null) {
                ISchedulingRule rule = ruleFactory.markerRule(file);
                combinedRule = MultiRule.combine(rule, combinedRule);
            }
        }
        return combinedRule;
    }

    private void postProcessTouched(IPrologLoadUnitHandle unit) {
        // Existing problem lists are kept. Only units with no entry get NO_PROBLEMS.
        if(!allProblems.containsKey(unit)) {
           allProblems.put(unit, PrologModelManager.NO_PROBLEMS);
        }
    }
    
    /**
     * Skips suppressed reference-project units before touching processed, so they stay unmarked.
     * processed.add runs before the external check, so a file-less unit skipped because externals
     * are not collected still counts as processed. Otherwise it spends 90% of the progress on
     * obtaining the model and 10% on collecting its problems.
     */
    private void process(IPrologLoadUnitHandle unit, LoadContext loadContext,
            IProgressMonitor progressMonitor) {
        if(prologModelManager.suppressProblemsInReferenceProjects
                && prologModelManager.isInReferenceProject(unit)) {
            assert(Utils.noop());
        }
        else if (!processed.add(unit)) {
            // already processed
        } else if (unit.getFile() == null && !collectProblemsForExternals) {
            assert(Utils.noop());
        } else {
            SubMonitor sm = SubMonitor.convert(progressMonitor, 100);
            sm.subTask("Collecting Problems" + " for " + unit);
            try {
                assert(Utils.expect(
                        !PrologModelManager.getPrologModelManager().hasTemporaryCache()));
                PrologLoadUnitModel model;
                // A null model yields no problems, and the unit gets no entry unless it is
                // touched.
                model = unit.getModel(loadContext, sm.newChild(90));
                assert(Utils.expect(model == null || model.getRootModel().hasResolverMap_DBG()));
                if (model != null) {
                    processModel(model, sm.newChild(10));
                }
            } catch (PrologModelException e) {
                PluginLog.logError(e);
            }
            sm.subTask("Done" + " Collecting Problems for " + unit);
        }
    }

    /**
     * Collects problems through one requestor shared by the early and late passes, so both passes
     * add to the same list. The list is created lazily, so a unit without problems gets no entry
     * in allProblems. Sub-models not yet processed are handled recursively, each with one work
     * unit.
     */
    private void processModel(PrologLoadUnitModel model,
            SubMonitor progressMonitor) {
        final IPrologLoadUnitHandle unit = model.getUnit();
        PrologLoadUnitModel[] subModels = model.getSubModels();
        SubMonitor sm = SubMonitor.convert(progressMonitor,
                2 + subModels.length);
        IProblemRequestor problemRequestor = new IProblemRequestor() {
            List<Problem> problems = null;
            // For example, begin, begin, end (2 becomes 1, nothing is stored), end (1 becomes 0,
            // the list is stored). Only the outermost endReporting stores the list.
            int nesting = 0;

            @Override
            public void acceptProblem(Problem problem) {
                if (problem != null) {
                    if (problems == null) {
                        problems = new LinkedList<Problem>();
                    }
                    problems.add(problem);
                }
            }

            @Override
            public void beginReporting() {
                nesting++;
            }

            @Override
            public void endReporting() {
                if (nesting-- == 1) {
                    if (problems != null) {
                        // Replaces any earlier list for this unit. The same list object is stored
                        // again if the late pass ends reporting after the early one.
                        allProblems.put(unit, problems);
                    }
                }
            }

            @Override
            public void acceptProblem(IError error) {
                // should not be triggered
                assert Utils.unexpected();
            }
        };
        model.propagateEarlyProblems(problemRequestor, sm.newChild(1));
        model.propagateLateProblems(problemRequestor, sm.newChild(1));
        for (PrologLoadUnitModel subModel : subModels) {
            // The add marks the sub-model's unit as processed before recursing. Later rooted-unit
            // passes and other parents therefore skip it, which also keeps cycles between models
            // from recursing forever.
            if (processed.add(subModel.getUnit())) {
                processModel(subModel, sm.newChild(1));
            }
        }
    }
    
    /**
     * Deletes the indexer markers on a resource and all of its descendants, including marker
     * subtypes. A CoreException is logged instead of propagated.
     */
    public static void deleteIndexerMarkers(IResource resource) {
        try  {
            resource
                .deleteMarkers
                ("se.melnenex.sicstus.ide.anyIndexerMarker",
                        INCLUDE_SUBTYPES, IResource.DEPTH_INFINITE);
        } catch(CoreException e) {
            PluginLog.logError(e);
        }
    }
}
