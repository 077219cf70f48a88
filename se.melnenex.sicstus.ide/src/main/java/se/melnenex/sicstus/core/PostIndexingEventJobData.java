/*
 * Adapts a PostIndexChangedEvent to IPostIndexingJobData. The touched, self-contained rooted and
 * non-self-contained rooted unit collections are each copied to an array and sorted by
 * prologModelManager.heuristicSortUnits the first time they are requested. The result is cached in
 * a field, so later calls return the same array instance. These caches are unsynchronised, and
 * each of the three getters asserts that it runs on the thread that built the object. doProcess
 * and getSeenParents read the event directly, with no caching or thread check.
 */
package se.melnenex.sicstus.core;

import java.util.Map;

import se.melnenex.sicstus.indexer.PostIndexChangedEvent;
import se.melnenex.sicstus.utils.Utils;

/**
 * An IPostIndexingJobData implementation that wraps a 
 * PostIndexChangedEvent.
 * 
 * Never call {@link #getTouched()}, {@link #getSelfContainedRootedUnits()} 
 * or {@link #getNonSelfContainedRootedUnits()} from other
 * threads than the one creating this object.
 * 
 */
public final class PostIndexingEventJobData implements IPostIndexingJobData {

    private final PostIndexChangedEvent postIndexingEvent;

    private final PrologModelManager prologModelManager;

    // cached sorted versions of the unit collections
    // of the postIndexingEvent

    private IPrologLoadUnitHandle[] selfContainedRootedUnits;
    private IPrologLoadUnitHandle[] nonSelfContainedRootedUnits;
    private IPrologLoadUnitHandle[] touchedUnits;

    /**
     * Recorded at construction. It is compared only inside assertions, so with assertions disabled
     * a call from another thread is not stopped.
     */
    private final Thread creatingThread;

    public PostIndexingEventJobData(PrologModelManager prologModelManager,
            PostIndexChangedEvent postIndexingEvent) {
        this.postIndexingEvent = postIndexingEvent;
        this.prologModelManager = prologModelManager;
        this.selfContainedRootedUnits = null;
        this.nonSelfContainedRootedUnits = null;
        this.touchedUnits = null;
        creatingThread = Thread.currentThread();
    }

    private PostIndexChangedEvent getPostIndexingEvent() {
        return postIndexingEvent;
    }

    /* (non-Javadoc)
     * @see se.melnenex.sicstus.core.IPostIndexingJobData#getTouched()
     */
    @Override
    public IPrologLoadUnitHandle[] getTouched() {
        assert Utils.expect(Thread.currentThread().equals(creatingThread));
        // The first call copies the event's collection into an array sized to it and sorts that
        // array before caching it. Callers share the cached array, so changing it affects later
        // calls.
        if (touchedUnits == null) {
            IPrologLoadUnitHandle[] units =
                    getPostIndexingEvent().getTouched().
                    toArray(new IPrologLoadUnitHandle[getPostIndexingEvent().getTouched().size()]);
            prologModelManager.heuristicSortUnits(units);
            touchedUnits = units;
        }
        return touchedUnits;
    }

    /* (non-Javadoc)
     * @see se.melnenex.sicstus.core.IPostIndexingJobData#getSelfContainedRootedUnits()
     */
    @Override
    public IPrologLoadUnitHandle[] getSelfContainedRootedUnits() {
        assert Utils.expect(Thread.currentThread().equals(creatingThread));
        if (selfContainedRootedUnits == null) {
            IPrologLoadUnitHandle[] units = 
                    getPostIndexingEvent().getSelfContainedRootedUnits().
                    toArray(new IPrologLoadUnitHandle[getPostIndexingEvent().getSelfContainedRootedUnits().size()]);
            prologModelManager.heuristicSortUnits(units);
            selfContainedRootedUnits = units;
        }
        return selfContainedRootedUnits;
    }

    /* (non-Javadoc)
     * @see se.melnenex.sicstus.core.IPostIndexingJobData#getNonSelfContainedRootedUnits()
     */
    @Override
    public IPrologLoadUnitHandle[] getNonSelfContainedRootedUnits() {
        assert Utils.expect(Thread.currentThread().equals(creatingThread));
        if (nonSelfContainedRootedUnits == null) {
            IPrologLoadUnitHandle[] units = getPostIndexingEvent().getNonSelfContainedRootedUnits().
                    toArray(new IPrologLoadUnitHandle[getPostIndexingEvent().getNonSelfContainedRootedUnits().size()]);
            prologModelManager.heuristicSortUnits(units);
            nonSelfContainedRootedUnits = units;
        }
        return nonSelfContainedRootedUnits;
    }

    /* (non-Javadoc)
     * @see se.melnenex.sicstus.core.IPostIndexingJobData#doProcess(se.melnenex.sicstus.core.IPrologLoadUnitHandle)
     */
    @Override
    public boolean doProcess(IPrologLoadUnitHandle u) {
        // Tests membership in the event's own touched collection, not the sorted cached array, so
        // it works without calling getTouched first.
        return getPostIndexingEvent().getTouched().contains(u);
    }

    /* (non-Javadoc)
     * @see se.melnenex.sicstus.core.IPostIndexingJobData#getSeenParents()
     */
    @Override
    public Map<IPrologLoadUnitHandle, IPrologModelParent[]> getSeenParents() {
        // Returns the event's map as is, with no copying or caching.
        return getPostIndexingEvent().getSeenParents();
    }
}
