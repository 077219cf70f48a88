/*
 * Keeps one info object per load unit, the models already indexed, and the elements removed from
 * the index, all guarded by the cache's own monitor. Loader and loadee queries and the indexing
 * itself go to the PrologIndex given at construction. add must create a unit's info before
 * addModel can store a model in it and index it; getCachedModel then reads models back through
 * that info. A debug flag tracks freezing: indexing or adding a model clears it, and freezeModels
 * sets it again once every cached model tree is frozen. The private accessors assert that the lock
 * is held, so public methods take it before calling them.
 */
package se.melnenex.sicstus.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.indexer.PrologIndex;
import se.melnenex.sicstus.utils.Utils;

public class TemporaryCache {
    /**
     * One info per load unit; add creates entries and remove drops them.
     */
    private final Map<IPrologLoadUnitHandle, PrologLoadUnitInfo> infoMap;
    private final PrologIndex index;
    // Used as a weak set of the models that have been indexed
    private final Map<PrologLoadUnitModel, Boolean> indexedModels = new WeakHashMap<>();
    /**
     * Filled by indexRemoveElement and emptied only by reset; while non-empty, isEmpty reports
     * false.
     */
    private final Set<IPrologElement> removedElements = new HashSet<>();
    /**
     * Starts true, is cleared by indexModel and addModel, and is set again by freezeModels;
     * volatile so isFrozen_DBG can read it without the lock.
     */
    private volatile boolean iFrozen_DBG;

    public TemporaryCache(PrologIndex index) {
        this.index = index;
        infoMap = new HashMap<>();
        iFrozen_DBG = true;
    }

    // Guards infoMap, indexedModels and removedElements
    private Object lockObject() {
        return this;
    }
    private void put(IPrologLoadUnitHandle unit, PrologLoadUnitInfo info) {
        getInfoMap().put(unit, info);
    }
    private PrologLoadUnitInfo get(IPrologLoadUnitHandle unit) {
        return getInfoMap().get(unit);
    }
    public boolean isEmpty() {
        synchronized (lockObject()) {
            return getRemovedElementsSet().isEmpty() && getInfoMap().isEmpty();
        }
    }
    public void remove(IPrologLoadUnitHandle unit) {
        synchronized (lockObject()) {
            getInfoMap().remove(unit);
        }
    }
    public PrologLoadUnitInfo[] getInfos() {
        synchronized (lockObject()) {
            return getInfoMap().values().toArray(new PrologLoadUnitInfo[0]);
        }
    }
    public PrologIndex getIndex() {
        return index;
    }
    /**
     * Updates the index first, outside the lock, then records the element so getRemovedElements
     * reports it until reset.
     */
    public void indexRemoveElement(IPrologElement element, boolean shadows) {
        index.indexRemoveElement(element, shadows);
        synchronized (lockObject()) {
            getRemovedElementsSet().add(element);
        }
    }
    private Map<IPrologLoadUnitHandle, Set<IPrologLoadUnitHandle>> getLoadArcParents() {
        return index.getLoadArcParents();
    }
    private Map<IPrologLoadUnitHandle, Set<IPrologLoadUnitHandle>> getLoadArcChildren() {
        return index.getLoadArcChildren();
    }
    /**
     * Copies the child set into an array, or returns null rather than an empty array when the
     * index's child map has no entry for the unit.
     */
    public IPrologLoadUnitHandle[] getLoadees(IPrologLoadUnitHandle unit) {
        Set<IPrologLoadUnitHandle> tmp = getLoadArcChildren().get(unit);
        if (tmp != null) {
            return tmp.toArray(new IPrologLoadUnitHandle[0]);
        }
        return null;
    }
    /**
     * Same as getLoadees, but over the index's parent map.
     */
    public IPrologLoadUnitHandle[] getLoaders(IPrologLoadUnitHandle unit) {
        Set<IPrologLoadUnitHandle> tmp = getLoadArcParents().get(unit);
        if (tmp != null) {
            return tmp.toArray(new IPrologLoadUnitHandle[0]);
        }
        return null;
    }
    public void dumpIndex() {
        index.dumpIndex();
    }
    public IPrologModelParent[] getUnitSeenParents(IPrologLoadUnitHandle unit) {
        return index.getUnitSeenParents(unit);
    }
    /**
     * Marks the model before the included check, so isIndexed also returns true for included
     * models, although these never reach the index and leave the frozen flag unchanged.
     */
    public void indexModel(PrologLoadUnitModel model, IProgressMonitor pm) {
        synchronized (lockObject()) {
            getIndexedModels().put(model, Boolean.TRUE);
        }
        if (model.isIncluded()) {
            assert Utils.noop();
            return;
        }
        assert Utils.noop();
        index.indexModel(model, pm);
        TemporaryCache.this.setFrozen_DBG(false);
    }

    public boolean isIndexed(PrologLoadUnitModel model) {
        synchronized (lockObject()) {
            return getIndexedModels().get(model) != null;
        }
    }
    public void resetIndexed() {
        synchronized (lockObject()) {
            getIndexedModels().clear();
        }
    }
    public boolean shadows(IPrologLoadUnitHandle unit) {
        return index.shadows(unit);
    }
    /**
     * Answers only from the unit's info, or returns null when the unit has no info; with
     * assertions enabled it also fetches the index's model for comparison, but that model is never
     * returned.
     */
    public PrologLoadUnitModel getCachedModel(IPrologLoadUnitHandle unit,
                                              LoadContext loadContext) {
        // DBG is true only when assertions are enabled
        boolean DBG = false;
        assert (DBG = true) && Utils.ignore(true);
        PrologLoadUnitModel model = null;
        {
            PrologLoadUnitModel infoModel = null;
            PrologLoadUnitModel indexModel = null;
            if (DBG) {
                indexModel = index.getCachedModel(unit, loadContext);
            }
            PrologLoadUnitInfo info;
            // Only the map read is locked; the info's own model lookup runs outside the cache's
            // monitor.
            synchronized (lockObject()) {
                info = get(unit);
            }
            if (info != null) {
                infoModel = info.getCachedModel(loadContext);
            }
            assert Utils.happens(infoModel != indexModel);
            model = infoModel;
        }
        return model;
    }
    /**
     * Requires add to have created the unit's info; storing the model in the info and indexing it
     * run outside the lock, with a null progress monitor.
     */
    public void addModel(PrologLoadUnitModel model) {
        PrologLoadUnitInfo info; 
        synchronized (lockObject()) {
            info = getInfoMap().get(model.getUnit());
        }
        TemporaryCache.this.setFrozen_DBG(false);
        assert Utils.invariant(info != null);
        info.addModel(model);
        indexModel(model, null);
    }
    private Set<IPrologElement> getRemovedElementsSet() {
        assert Utils.invariant(Thread.holdsLock(lockObject()));
        return removedElements;
    }
    public IPrologElement[] getRemovedElements() {
        synchronized (lockObject()) {
            return getRemovedElementsSet().toArray(new IPrologElement[0]);
        }
    }
    public void reset() {
        synchronized (lockObject()) {
            getRemovedElementsSet().clear();
        }
    }
    /**
     * Builds the info outside the lock, then checks again under the lock, so when two threads add
     * the same unit only one stores its info and returns true. Also returns false when the unit
     * was already present at the first check.
     */
    public boolean add(PrologLoadUnitHandle unit) {
        PrologLoadUnitInfo info;
        synchronized (lockObject()) {
            info = get(unit);
        }
        if (info == null) {
            info = unit.createInfo();
            synchronized (lockObject()) {
                if (get(unit) != null) {
                    assert Utils.tellme();
                    return false;
                }
                put(unit, info);
            }
            return true;
        } else {
            return false;
        }
    }
    /**
     * Asserts that the caller holds the cache's monitor, as the other private accessors do.
     */
    private Map<IPrologLoadUnitHandle, PrologLoadUnitInfo> getInfoMap() {
        assert Utils.invariant(Thread.holdsLock(lockObject()));return infoMap;
    }
    private Map<PrologLoadUnitModel, Boolean> getIndexedModels() {
        assert Utils.invariant(Thread.holdsLock(lockObject()));return indexedModels;
    }
    /**
     * Takes a snapshot of the infos under the lock and freezes the trees outside it, giving each
     * info one unit of progress shared by its models; three infos make three units. The flag is
     * set only after every tree is frozen.
     */
    public void freezeModels(IProgressMonitor monitor) {
        PrologLoadUnitInfo[] infos = getInfos();
        SubMonitor sm = SubMonitor.convert(monitor, infos.length);
        for (PrologLoadUnitInfo info : infos) {
            SubMonitor ensureSM = sm.split(1);
            PrologLoadUnitModel[] models = info.getCachedModels();
            for (PrologLoadUnitModel m : models) {
                m.freezeRootModelTree(ensureSM);
            }
        }
        TemporaryCache.this.setFrozen_DBG(true);
    }
    public boolean isFrozen_DBG() {
        return iFrozen_DBG;
    }
    private void setFrozen_DBG(boolean frozen_DBG) {
        TemporaryCache.this.iFrozen_DBG = frozen_DBG;
    }
}
