package se.melnenex.sicstus.core;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;

import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.core.model.MetaInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.indexer.PostIndexChangedEvent;
import se.melnenex.sicstus.indexer.PrologIndex;
import se.melnenex.sicstus.indexer.PrologIndexerJob;
import se.melnenex.sicstus.launching.IPrologProcess;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Problem;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

/**
 * The singleton behind the Prolog model. It holds
 * <ul>
 * <li>the published load unit infos (the cached models) and the global {@link PrologIndex} that
 * the indexer and the reconciler merge their results into;</li>
 * <li>a per-thread {@link TemporaryCache} that collects the models built by one parse, published
 * by {@link #putInfos(TemporaryCache)};</li>
 * <li>the per-working-copy infos of the units open in editors, and the units whose buffers have
 * changed since their model was built;</li>
 * <li>the resource properties (indexed, ignored, preferred, reference), read from persistent
 * resource properties, then from the project's SPIDER data file, then from the parent
 * folders;</li>
 * <li>the file search path variables and system properties, the element-changed and toplevel
 * event listeners.</li>
 * </ul>
 */
public class PrologModelManager {

    /**
     * Project relative path of the SPIDER data file, an XML memento with <code>fileProperties</code>
     * children (see {@link SpiderData}).
     */
    public static final IPath SPIDER_DATA_PATH = new Path(".spider_data");

    /**
     * The problem list of a unit that has none.
     */
    public static final List<Problem> NO_PROBLEMS = Collections.emptyList();

    /**
     * Modes of {@link #getPerWorkingCopyInfo(IPrologLoadUnitHandle, int, IProblemRequestor)}.
     * CREATE creates a missing info, DONT_CREATE only uses an existing one; both count one more
     * use, which the caller gives back with {@link #discardPerWorkingCopyInfo(IPrologLoadUnitHandle)}.
     * PEEK only looks and counts no use.
     */
    public static final int CREATE = 1;
    public static final int DONT_CREATE = 2;
    public static final int PEEK = 3;

    private static final String PROPERTY_INDEXED = IPrologResourceProperties2.INDEXED;
    private static final String PROPERTY_IGNORED = IPrologResourceProperties2.IGNORED;
    private static final String PROPERTY_PREFERRED = IPrologResourceProperties2.PREFERRED;
    private static final String PROPERTY_REFERENCE = IPrologResourceProperties2.REFERENCE;
    private static final String[] PROPERTY_KEYS = { PROPERTY_PREFERRED, PROPERTY_IGNORED, PROPERTY_INDEXED, PROPERTY_REFERENCE };
    private static final String[] PRELOAD_KEYS = { "prepreload", "preload" };
    private static final String[] PREDEFINED_FILE_SEARCH_PATHS = { "library" };

    private static PrologModelManager instance;

    /**
     * Creates and starts the manager on first use.
     */
    public static synchronized PrologModelManager getPrologModelManager() {
        if (instance == null) {
            PrologModelManager manager = new PrologModelManager();
            instance = manager;
            manager.startup();
        }
        return instance;
    }

    /**
     * Published load unit infos. Guarded by itself.
     */
    private final Map<IPrologLoadUnitHandle, PrologLoadUnitInfo> infos = new HashMap<>();
    /**
     * The index of the published models. Written only under its own monitor.
     */
    private final PrologIndex index = new PrologIndex();
    private final ThreadLocal<TemporaryCache> temporaryCache = new ThreadLocal<>();
    /**
     * Guarded by itself.
     */
    private final Map<IPrologLoadUnitHandle, PerWorkingCopyInfo> perWorkingCopyInfos = new HashMap<>();
    private final Set<IPrologLoadUnitHandle> elementsOutOfSynchWithBuffers = Collections.synchronizedSet(new HashSet<IPrologLoadUnitHandle>());
    /**
     * Parsed SPIDER data files with the modification stamp they were read at. Guarded by itself.
     */
    private final Map<IFile, Pair<Long, SpiderData>> spiderDataCache = new HashMap<>();

    private final ListenerList elementChangedListeners = new ListenerList(ListenerList.IDENTITY);
    private final ListenerList toplevelEventListeners = new ListenerList(ListenerList.IDENTITY);

    private FileSearchPathVariableManager fileSearchPathVariableManager;
    private SystemPropertyManager systemPropertyManager;

    /**
     * Read by the post-indexing job; follows P_SUPPRESS_PROBLEMS_IN_REFERENCE_PROJECTS.
     */
    volatile boolean suppressProblemsInReferenceProjects;

    private final IFileSearchPathVariablesChangeListener pathVariablesListener = new IFileSearchPathVariablesChangeListener() {
        @Override
        public void pathVariablesChanged(IFileSearchPathVariableChangeEvent[] changes) {
            // Paths resolve differently now, so every model may be out of date.
            scheduleIndexInvalidation();
        }
    };

    private final IPropertyChangeListener preferenceListener = new IPropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            String key = event.getProperty();
            if (PreferenceConstants.P_SUPPRESS_PROBLEMS_IN_REFERENCE_PROJECTS.equals(key)) {
                suppressProblemsInReferenceProjects = getPreferenceStore().getBoolean(key);
            }
            if (IProblemRequestor.REGISTERED_INDEXING_AFFECTING_PREFERENCE_KEYS.contains(key)) {
                scheduleIndexInvalidation();
            }
        }
    };

    private final Job indexInvalidationJob = new Job("Invalidating Prolog index") {
        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // Dropping the cached models makes the indexer rebuild them with the new settings.
            synchronized (infos) {
                infos.clear();
            }
            PrologIndexerJob indexer = PrologIndexerJob.getDefault(false);
            if (indexer != null) {
                indexer.workspaceNeedsIndexing();
            }
            return Status.OK_STATUS;
        }
    };

    private PrologModelManager() {
        indexInvalidationJob.setSystem(true);
    }

    public void startup() {
        fileSearchPathVariableManager = new FileSearchPathVariableManager(PREDEFINED_FILE_SEARCH_PATHS);
        fileSearchPathVariableManager.startup(null);
        fileSearchPathVariableManager.addChangeListener(pathVariablesListener);
        systemPropertyManager = new SystemPropertyManager();
        systemPropertyManager.startup(null);

        IPreferenceStore store = getPreferenceStore();
        suppressProblemsInReferenceProjects = store.getBoolean(PreferenceConstants.P_SUPPRESS_PROBLEMS_IN_REFERENCE_PROJECTS);
        store.addPropertyChangeListener(preferenceListener);

        PrologIndexerJob.setIndexingRule(indexInvalidationJob);
        // The indexer listens to the workbench, so it needs one.
        if (store.getBoolean(PreferenceConstants.P_INDEXING) && PlatformUI.isWorkbenchRunning()) {
            PrologIndexerJob.getDefault(true);
        }
    }

    public void shutdown() {
        PrologIndexerJob.uninstallDefault();
        indexInvalidationJob.cancel();
        getPreferenceStore().removePropertyChangeListener(preferenceListener);
        fileSearchPathVariableManager.removeChangeListener(pathVariablesListener);
        fileSearchPathVariableManager.shutdown(null);
        systemPropertyManager.shutdown(null);
    }

    public IPreferenceStore getPreferenceStore() {
        return Plugin.getDefault().getCombinedPreferenceStore();
    }

    public FileSearchPathVariableManager getFileSearchPathVariableManager() {
        return fileSearchPathVariableManager;
    }

    public SystemPropertyManager getSystemPropertyManager() {
        return systemPropertyManager;
    }

    // ---------------------------------------------------------------------------------------
    // Listeners and events

    public void addElementChangedListener(IElementChangedListener listener) {
        elementChangedListeners.add(listener);
    }

    public void removeElementChangedListener(IElementChangedListener listener) {
        elementChangedListeners.remove(listener);
    }

    private void fireElementChanged(ElementChangedEvent event) {
        for (Object listener : elementChangedListeners.getListeners()) {
            ((IElementChangedListener) listener).elementChanged(event);
        }
    }

    private void addToplevelEventListener(IToplevelEventListener listener) {
        toplevelEventListeners.add(listener);
    }

    private void removeToplevelEventListener(IToplevelEventListener listener) {
        toplevelEventListeners.remove(listener);
    }

    /**
     * Hands an event of a Prolog process to every installed {@link LoadedFilesSupport}.
     */
    public void handleToplevelEvent(ToplevelEvent event) {
        for (Object listener : toplevelEventListeners.getListeners()) {
            ((IToplevelEventListener) listener).handleToplevelEvent(event);
        }
    }

    /**
     * Called by the indexer after it has published its infos: announces the new state of the
     * index and collects the problems of the touched units in a post-indexing job.
     */
    public void fireIndexed() {
        index.fireIndexed();
        PostIndexChangedEvent event = index.getLastPostIndexedEvent();
        if (event != null && !event.getTouched().isEmpty()) {
            boolean collectProblemsForExternals = !getPreferenceStore().getBoolean(PreferenceConstants.P_SUPPRESS_PROBLEMS_IN_EXTERNALS);
            Job job = new PostIndexingJob(this, "Collecting Prolog problems", event, collectProblemsForExternals);
            PrologIndexerJob.setIndexingRule(job);
            job.schedule();
        }
        fireElementChanged(new ElementChangedEvent(ElementChangedEvent.POST_CHANGE));
    }

    /**
     * @return the event of the last completed indexing, or <code>null</code> before the first.
     */
    public PostIndexChangedEvent getLastPostIndexedEvent() {
        return index.getLastPostIndexedEvent();
    }

    /**
     * Drops every cached model and has the indexer index the whole workspace again, after a
     * change of settings that the models depend on.
     */
    public void scheduleIndexInvalidation() {
        indexInvalidationJob.schedule();
    }

    // ---------------------------------------------------------------------------------------
    // Caches

    public boolean hasTemporaryCache() {
        return temporaryCache.get() != null;
    }

    /**
     * @return this thread's temporary cache, created on the global index' behalf if missing.
     */
    public TemporaryCache getTemporaryCache() {
        TemporaryCache cache = temporaryCache.get();
        if (cache == null) {
            cache = new TemporaryCache(new PrologIndex());
            temporaryCache.set(cache);
        }
        return cache;
    }

    /**
     * @return this thread's temporary cache, created on top of the given index if missing.
     */
    public TemporaryCache getTemporaryCache(PrologIndex cacheIndex) {
        TemporaryCache cache = temporaryCache.get();
        if (cache == null) {
            cache = new TemporaryCache(cacheIndex);
            temporaryCache.set(cache);
        }
        assert Utils.expect(cache.getIndex() == cacheIndex);
        return cache;
    }

    public void resetTemporaryCache() {
        temporaryCache.remove();
    }

    /**
     * Publishes the infos collected in a temporary cache and merges its index into the global
     * index.
     */
    public void putInfos(TemporaryCache cache) {
        synchronized (infos) {
            for (PrologLoadUnitInfo info : cache.getInfos()) {
                infos.put(info.getUnit(), info);
            }
        }
        synchronized (index) {
            index.merge(cache.getIndex(), cache.getRemovedElements());
        }
    }

    /**
     * Drops the unit's cached models and has the indexer cache a model of it again, built from
     * the working copy's buffer while the unit is one.
     */
    public void removeInfo(IPrologLoadUnitHandle unit) {
        synchronized (infos) {
            infos.remove(unit);
        }
        PrologIndexerJob indexer = PrologIndexerJob.getDefault(false);
        if (indexer != null) {
            indexer.elementsNeedIndexing(new IPrologElement[] { unit });
        }
    }

    /**
     * The models of this thread's temporary cache come before the published ones. A unit that the
     * cache's indexer run has removed gets none of the published ones, so it is built again, from
     * the working copy's buffer while the unit is one.
     */
    public PrologLoadUnitModel getCachedModel(IPrologLoadUnitHandle unit, LoadContext loadContext) {
        TemporaryCache cache = temporaryCache.get();
        if (cache != null) {
            PrologLoadUnitModel model = cache.getCachedModel(unit, loadContext);
            if (model != null || Arrays.asList(cache.getRemovedElements()).contains(unit)) {
                return model;
            }
        }
        PrologLoadUnitInfo info;
        synchronized (infos) {
            info = infos.get(unit);
        }
        return info != null ? info.getCachedModel(loadContext) : null;
    }

    /**
     * @return the parents that the unit has been loaded from, or <code>null</code> if none is known.
     */
    public IPrologModelParent[] getSeenParents(IPrologLoadUnitHandle unit) {
        TemporaryCache cache = temporaryCache.get();
        if (cache != null) {
            return cache.getUnitSeenParents(unit);
        }
        synchronized (index) {
            return index.getUnitSeenParents(unit);
        }
    }

    /**
     * Cached models are softly held, so memory pressure may drop them; working copies protect
     * theirs in {@link PrologLoadUnitInfo}.
     */
    public IPrologLoadUnitModelReference makeModelReference(PrologLoadUnitModel model) {
        return new PrologLoadUnitModelSoftReference(model);
    }

    public Set<IPrologLoadUnitHandle> getElementsOutOfSynchWithBuffers() {
        return elementsOutOfSynchWithBuffers;
    }

    // ---------------------------------------------------------------------------------------
    // Working copies

    /**
     * What the manager keeps of a unit while it is a working copy: how many users it has and
     * where its problems go.
     */
    public static class PerWorkingCopyInfo {
        private final IPrologLoadUnitHandle unit;
        private final IProblemRequestor problemRequestor;
        private int useCount;

        PerWorkingCopyInfo(IPrologLoadUnitHandle unit, IProblemRequestor problemRequestor) {
            this.unit = unit;
            this.problemRequestor = problemRequestor;
        }

        public int getUseCount() {
            return useCount;
        }

        public IProblemRequestor getProblemRequestor() {
            return problemRequestor;
        }

        @Override
        public String toString() {
            return "<PerWorkingCopyInfo " + unit + " uses=" + useCount + ">";
        }
    }

    /**
     * @param mode {@link #CREATE}, {@link #DONT_CREATE} or {@link #PEEK}
     * @return the info, or <code>null</code> if the unit is no working copy and mode is not CREATE
     */
    public PerWorkingCopyInfo getPerWorkingCopyInfo(IPrologLoadUnitHandle unit, int mode, IProblemRequestor problemRequestor) {
        synchronized (perWorkingCopyInfos) {
            PerWorkingCopyInfo info = perWorkingCopyInfos.get(unit);
            if (info == null && mode == CREATE) {
                info = new PerWorkingCopyInfo(unit, problemRequestor);
                perWorkingCopyInfos.put(unit, info);
            }
            if (info != null && mode != PEEK) {
                info.useCount++;
            }
            return info;
        }
    }

    /**
     * Gives back one use of the unit's working copy info. The last use removes the info and the
     * cached models built from the working copy's buffer, and has the indexer cache the model of
     * the file again.
     *
     * @return the remaining use count, or -1 if the unit is no working copy
     */
    public int discardPerWorkingCopyInfo(IPrologLoadUnitHandle unit) {
        int useCount;
        synchronized (perWorkingCopyInfos) {
            PerWorkingCopyInfo info = perWorkingCopyInfos.get(unit);
            if (info == null) {
                return -1;
            }
            useCount = --info.useCount;
            if (useCount == 0) {
                perWorkingCopyInfos.remove(unit);
            }
        }
        if (useCount == 0) {
            removeInfo(unit);
        }
        return useCount;
    }

    // ---------------------------------------------------------------------------------------
    // Resource properties

    public boolean isIndexed(IResource resource) {
        return getInheritedProperty(resource, PROPERTY_INDEXED, true);
    }

    public boolean isIgnored(IResource resource) {
        return getInheritedProperty(resource, PROPERTY_IGNORED, false);
    }

    public boolean isIgnored(IPrologElement element) {
        IResource resource = getResource(element);
        return resource != null && isIgnored(resource);
    }

    public boolean isPreferred(IResource resource) {
        return getInheritedProperty(resource, PROPERTY_PREFERRED, false) || LoadedFilesSupport.isLoaded(resource);
    }

    public boolean isPreferred(IPrologElement element) {
        IResource resource = getResource(element);
        return resource != null && isPreferred(resource);
    }

    public boolean isReferenceProject(IProject project) {
        Boolean reference = getOwnProperty(project, PROPERTY_REFERENCE);
        return reference != null && reference.booleanValue();
    }

    public boolean isInReferenceProject(IResource resource) {
        IProject project = resource.getProject();
        return project != null && isReferenceProject(project);
    }

    public boolean isInReferenceProject(IPrologElement element) {
        IResource resource = getResource(element);
        return resource != null && isInReferenceProject(resource);
    }

    /**
     * @return the workspace file of a load unit, or <code>null</code>
     */
    public IResource getResource(IPrologElement element) {
        if (element instanceof IPrologLoadUnitHandle) {
            return ((IPrologLoadUnitHandle) element).getFile();
        }
        return null;
    }

    /**
     * @return the properties stored on the resource itself, as Booleans by property name
     */
    public Map<String, Object> getPersistentResourceProperties(IResource resource) {
        Map<String, Object> properties = new HashMap<>();
        for (String key : PROPERTY_KEYS) {
            Boolean value = getPersistentProperty(resource, key);
            if (value != null) {
                properties.put(key, value);
            }
        }
        return properties;
    }

    /**
     * @return the properties the resource has when nothing is stored on it: those of its parent
     */
    public Map<String, Object> getDefaultResourceProperties(IResource resource) {
        IContainer parent = resource.getParent();
        boolean hasParent = parent != null && parent.getType() != IResource.ROOT;
        Map<String, Object> properties = new HashMap<>();
        properties.put(PROPERTY_INDEXED, hasParent ? isIndexed(parent) : true);
        properties.put(PROPERTY_IGNORED, hasParent ? isIgnored(parent) : false);
        properties.put(PROPERTY_PREFERRED, hasParent ? getInheritedProperty(parent, PROPERTY_PREFERRED, false) : false);
        properties.put(PROPERTY_REFERENCE, Boolean.FALSE);
        return properties;
    }

    public void setResourceProperties(IResource resource, PrologResourceProperties properties) throws CoreException {
        Map<String, String> values = new HashMap<>();
        properties.getProperties(values);
        for (String key : PROPERTY_KEYS) {
            resource.setPersistentProperty(propertyName(key), values.get(key));
        }
    }

    private static QualifiedName propertyName(String key) {
        return new QualifiedName(Plugin.ID_PLUGIN, key);
    }

    private Boolean getPersistentProperty(IResource resource, String key) {
        try {
            String value = resource.getPersistentProperty(propertyName(key));
            return value != null ? Boolean.valueOf(value) : null;
        } catch (CoreException e) {
            // Does not exist or is in a closed project: nothing is stored
            return null;
        }
    }

    /**
     * A property stored on the resource wins over one given for it in the project's SPIDER data.
     */
    private Boolean getOwnProperty(IResource resource, String key) {
        Boolean value = getPersistentProperty(resource, key);
        if (value == null && resource.getType() != IResource.PROJECT) {
            SpiderData spiderData = getSpiderData(resource.getProject());
            if (spiderData != null) {
                value = spiderData.getBooleanProperty(key, resource.getProjectRelativePath().toString(), true);
            }
        }
        return value;
    }

    private boolean getInheritedProperty(IResource resource, String key, boolean defaultValue) {
        for (IResource r = resource; r != null && r.getType() != IResource.ROOT; r = r.getParent()) {
            Boolean value = getOwnProperty(r, key);
            if (value != null) {
                return value.booleanValue();
            }
        }
        return defaultValue;
    }

    /**
     * @return the parsed SPIDER data file of the project, or <code>null</code> if there is none
     */
    private SpiderData getSpiderData(IProject project) {
        if (project == null) {
            return null;
        }
        IFile file = project.getFile(SPIDER_DATA_PATH);
        if (!file.exists()) {
            return null;
        }
        long stamp = file.getModificationStamp();
        synchronized (spiderDataCache) {
            Pair<Long, SpiderData> cached = spiderDataCache.get(file);
            if (cached != null && cached.getA().longValue() == stamp) {
                return cached.getB();
            }
        }
        SpiderData spiderData = null;
        try (Reader reader = new InputStreamReader(file.getContents(), file.getCharset())) {
            spiderData = new SpiderData(XMLMemento.createReadRoot(reader), file);
        } catch (CoreException | IOException e) {
            PluginLog.logError(e);
        }
        synchronized (spiderDataCache) {
            spiderDataCache.put(file, Pair.create(Long.valueOf(stamp), spiderData));
        }
        return spiderData;
    }

    /**
     * @return the paths given for the file under "prepreload" and "preload" in the SPIDER data
     *         file of its project, as workspace paths; an empty map if there are none
     */
    public Map<String, String[]> getPreloadPaths(IFile file) {
        Map<String, String[]> paths = new HashMap<>();
        SpiderData spiderData = getSpiderData(file.getProject());
        if (spiderData != null) {
            for (String key : PRELOAD_KEYS) {
                String path = spiderData.getStringProperty(key, file.getProjectRelativePath().toString(), true);
                if (path != null) {
                    paths.put(key, new String[] { path });
                }
            }
        }
        return paths;
    }

    public Map<String, String[]> getPreloadPaths(IPrologLoadUnitHandle unit) {
        IFile file = unit.getFile();
        if (file == null) {
            return new HashMap<>();
        }
        return getPreloadPaths(file);
    }

    // ---------------------------------------------------------------------------------------
    // Ordering

    /**
     * Orders units for processing: preferred units first, ignored ones last, then units with a
     * workspace file before external ones, files closer to the project root first, and finally by
     * name.
     */
    public static int heuristicCompare(IPrologLoadUnitHandle u1, IPrologLoadUnitHandle u2) {
        PrologModelManager manager = getPrologModelManager();
        boolean preferred1 = manager.isPreferred(u1);
        if (preferred1 != manager.isPreferred(u2)) {
            return preferred1 ? -1 : 1;
        }
        boolean ignored1 = manager.isIgnored(u1);
        if (ignored1 != manager.isIgnored(u2)) {
            return ignored1 ? 1 : -1;
        }
        IFile f1 = u1.getFile();
        IFile f2 = u2.getFile();
        if ((f1 == null) != (f2 == null)) {
            return f1 != null ? -1 : 1;
        }
        if (f1 != null) {
            int cmp = Integer.compare(f1.getFullPath().segmentCount(), f2.getFullPath().segmentCount());
            if (cmp != 0) {
                return cmp;
            }
        }
        return u1.toString().compareTo(u2.toString());
    }

    public void heuristicSortUnits(IPrologLoadUnitHandle[] units) {
        Arrays.sort(units, PrologModelManager::heuristicCompare);
    }

    /**
     * Sorts models loaded from a parent by the length of their parent chain, shortest first; the
     * rooted models, which have no parent, come last.
     */
    public void sortModelsByParentDepth(PrologLoadUnitModel[] models) {
        Arrays.sort(models, Comparator.comparingInt((PrologLoadUnitModel m) -> {
            IPrologModelParent parent = m.getParent();
            return parent == null ? Integer.MAX_VALUE : parent.depth();
        }));
    }

    // ---------------------------------------------------------------------------------------
    // Index traversal

    /**
     * Receives the rooted units of the index, see
     * {@link PrologModelManager#visitIndexedModels(IIndexedModelProcessor, IProgressMonitor)}.
     */
    public interface IIndexedModelProcessor {
        boolean shouldVisit(IPrologLoadUnitHandle unit);

        void processSelfContained(IPrologLoadUnitHandle unit, IProgressMonitor monitor) throws CoreException;

        void processNonSelfContained(IPrologLoadUnitHandle unit, IProgressMonitor monitor) throws CoreException;
    }

    /**
     * Hands the rooted units of the last indexing to the processor, self-contained units first,
     * each group in heuristic order. Nothing is visited before the first indexing has completed.
     */
    public void visitIndexedModels(IIndexedModelProcessor processor, IProgressMonitor monitor) throws CoreException {
        PostIndexChangedEvent event = getLastPostIndexedEvent();
        if (event == null) {
            return;
        }
        IPrologLoadUnitHandle[] selfContained = event.getSelfContainedRootedUnits().toArray(new IPrologLoadUnitHandle[0]);
        IPrologLoadUnitHandle[] nonSelfContained = event.getNonSelfContainedRootedUnits().toArray(new IPrologLoadUnitHandle[0]);
        heuristicSortUnits(selfContained);
        heuristicSortUnits(nonSelfContained);
        SubMonitor sm = SubMonitor.convert(monitor, selfContained.length + nonSelfContained.length);
        for (IPrologLoadUnitHandle unit : selfContained) {
            SubMonitor child = sm.split(1);
            if (processor.shouldVisit(unit)) {
                processor.processSelfContained(unit, child);
            }
        }
        for (IPrologLoadUnitHandle unit : nonSelfContained) {
            SubMonitor child = sm.split(1);
            if (processor.shouldVisit(unit)) {
                processor.processNonSelfContained(unit, child);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Meta information and documentation

    /**
     * @return the meta argument specification of the predicate as seen from the model, or from
     *         the development system when there is no model
     */
    public MetaInfo[] getMetaInfo(IQualifiedFunctorReference predRef, PrologLoadUnitModel model, IProgressMonitor monitor) {
        if (model == null) {
            return PrologCore.getMetaInfos(predRef);
        }
        return model.getMetaInfo(predRef, monitor);
    }

    public MetaInfo[] getMetaInfo(IName name, int arity, IName module, PrologLoadUnitModel model, IProgressMonitor monitor) {
        return getMetaInfo(PrologLoadUnitModelManager.makePredicateKey(name, arity, module), model, monitor);
    }

    /**
     * @return the manual page of a built-in predicate, or <code>null</code>
     */
    public String getDocumentation(IQualifiedFunctorReference predRef) {
        return PrologCore.getDocumentation(predRef);
    }

    /**
     * @return the severity that the preferences give problems of this kind
     */
    public Severity getPreferenceSeverity(IError error) {
        Severity severity = Severity.get(getPreferenceStore().getString(error.getSeverityPreferenceKey()));
        return severity != null ? severity : error.getDefaultSeverity();
    }

    public Severity getPreferenceSeverity(Problem problem) {
        return getPreferenceSeverity(problem.getErrorType());
    }

    // ---------------------------------------------------------------------------------------
    // Loaded files

    /**
     * Follows the files that a Prolog process loads, from its toplevel events
     * (<code>TOPLEVELEVENT ITEMS loaded%&lt;absolute path&gt;</code>). A file that a running
     * process has loaded is a root of the program, so the manager prefers it when choosing the
     * context a unit is loaded from.
     */
    public static class LoadedFilesSupport implements IToplevelEventListener {
        static final String KEY_LOADED = "loaded";

        /**
         * Files loaded by the installed supports, with the number of supports that loaded each.
         * Guarded by itself.
         */
        private static final Map<IFile, Integer> LOADED_FILES = new HashMap<>();

        private final IPrologProcess process;
        /**
         * Guarded by LOADED_FILES.
         */
        private final Set<IFile> loadedFiles = new HashSet<>();

        public LoadedFilesSupport(IPrologProcess process) {
            this.process = process;
        }

        public void install() {
            getPrologModelManager().addToplevelEventListener(this);
        }

        public void shutdown() {
            getPrologModelManager().removeToplevelEventListener(this);
            synchronized (LOADED_FILES) {
                for (IFile file : loadedFiles) {
                    int count = LOADED_FILES.get(file).intValue() - 1;
                    if (count == 0) {
                        LOADED_FILES.remove(file);
                    } else {
                        LOADED_FILES.put(file, Integer.valueOf(count));
                    }
                }
                loadedFiles.clear();
            }
        }

        @Override
        public void handleToplevelEvent(ToplevelEvent event) {
            if (event.getSource() != process) {
                return;
            }
            if (event.getKind() == ToplevelEvent.TERMINATED) {
                shutdown();
                return;
            }
            String path = event.getProperty(KEY_LOADED);
            if (path == null) {
                return;
            }
            IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(new java.io.File(path).toURI());
            synchronized (LOADED_FILES) {
                for (IFile file : files) {
                    if (loadedFiles.add(file)) {
                        LOADED_FILES.merge(file, Integer.valueOf(1), (a, b) -> Integer.valueOf(a.intValue() + b.intValue()));
                    }
                }
            }
        }

        static boolean isLoaded(IResource resource) {
            synchronized (LOADED_FILES) {
                return LOADED_FILES.containsKey(resource);
            }
        }
    }
}
