package se.melnenex.sicstus.core;

import java.util.Map;

/**
 * Data for work run after indexing: the touched units, the root units split by whether they are
 * self-contained, and the parents seen for each unit.
 */
public interface IPostIndexingJobData {
    /**
     * Get all touched units.
     */
    IPrologLoadUnitHandle[] getTouched();
    /**
     * Returns all self-contained load units that are roots.
     */
    IPrologLoadUnitHandle[] getSelfContainedRootedUnits();
    /**
     * Returns all load units that are roots but not self-contained.
     */
    IPrologLoadUnitHandle[] getNonSelfContainedRootedUnits();
    /**
     * Mapping from load units to their known parents.
     */
    Map<IPrologLoadUnitHandle, IPrologModelParent[]> getSeenParents();
    
    /**
     * Returns `false` when it can be determined, from information already
     * present in this, that unit does not need to be processed.
     */
    boolean doProcess(IPrologLoadUnitHandle unit);
    
}
