/*
 * Carries a post-indexing event with snapshots of the load units touched, the rooted units split
 * into self-contained and not, and the parents seen for each unit. The constructor copies each
 * input set into a new HashSet and flattens the parent map into arrays of each inner map's keys.
 * It wraps the results as unmodifiable and then synchronized, so later changes to the caller's
 * collections do not show through, and the getters hand out these wrappers.
 */
package se.melnenex.sicstus.indexer;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.IPrologLoadUnitModelReference;
import se.melnenex.sicstus.core.IPrologModelParent;
import se.melnenex.sicstus.core.IndexChangedEvent;

public class PostIndexChangedEvent extends IndexChangedEvent {

    private final Set<IPrologLoadUnitHandle> touchedUnits;
    private final Set<IPrologLoadUnitHandle> selfContainedRootedUnits;
    private final Set<IPrologLoadUnitHandle> nonSelfContainedRootedUnits;
    /**
     * Keeps only the keys of each inner map; the IPrologLoadUnitModelReference values are dropped
     * during construction.
     */
    private final Map<IPrologLoadUnitHandle, IPrologModelParent[]> seenParents;

    public PostIndexChangedEvent(Set<IPrologLoadUnitHandle> touchedUnits,
            Set<IPrologLoadUnitHandle> selfContainedRootedUnits, Set<IPrologLoadUnitHandle> nonSelfContainedRootedUnits,
            Map<IPrologLoadUnitHandle, Map<IPrologModelParent, IPrologLoadUnitModelReference>> seenParents) {
        super(IndexChangedEvent.IndexChangeType.POST_INDEXING);
        assert touchedUnits != null;
        this.touchedUnits = this.getSynchronizedReadOnlyCopy(touchedUnits);
        assert selfContainedRootedUnits != null;
        this.selfContainedRootedUnits = this.getSynchronizedReadOnlyCopy(selfContainedRootedUnits);
        assert nonSelfContainedRootedUnits != null;
        this.nonSelfContainedRootedUnits = this.getSynchronizedReadOnlyCopy(nonSelfContainedRootedUnits);
        assert seenParents != null;
        // Each array follows the iteration order of its inner map's key set, so no particular
        // order is guaranteed.
        Map<IPrologLoadUnitHandle, IPrologModelParent[]> seenParentsMap = new HashMap<>();
        for (Map.Entry<IPrologLoadUnitHandle, Map<IPrologModelParent, IPrologLoadUnitModelReference>> entry : seenParents
                .entrySet()) {
            seenParentsMap.put(entry.getKey(),
                    entry.getValue().keySet().toArray(new IPrologModelParent[entry.getValue().keySet().size()]));
        }
        // Mutating calls on the returned map throw UnsupportedOperationException. The handles and
        // parents inside are the same objects the caller passed in.
        this.seenParents = Collections.synchronizedMap(Collections.unmodifiableMap(seenParentsMap));
    }

    /**
     * Only the set is new; its elements are shared with the input. The result rejects mutation
     * through the unmodifiable wrapper.
     */
    private Set<IPrologLoadUnitHandle> getSynchronizedReadOnlyCopy(Set<IPrologLoadUnitHandle> set) {
        assert set != null;
        final Set<IPrologLoadUnitHandle> copy = new HashSet<>();
        copy.addAll(set);
        return Collections.synchronizedSet(Collections.unmodifiableSet(copy));
    }

    public Set<IPrologLoadUnitHandle> getTouched() {
        return this.touchedUnits;
    }

    public Set<IPrologLoadUnitHandle> getSelfContainedRootedUnits() {
        return this.selfContainedRootedUnits;
    }

    public Set<IPrologLoadUnitHandle> getNonSelfContainedRootedUnits() {
        return this.nonSelfContainedRootedUnits;
    }

    public Map<IPrologLoadUnitHandle, IPrologModelParent[]> getSeenParents() {
        return this.seenParents;
    }

}
