package se.melnenex.sicstus.core;

import java.util.EnumSet;

/**
 * One link in a chain of load-unit parents. getParent moves one step up the chain, and getUnits
 * returns null at the root.
 */
public interface IPrologModelParent {

    enum Flag {INCLUDE};
    
    IPrologLoadUnitHandle getUnit();
    
    /**
     * @return null for root
     */
    IPrologLoadUnitHandle[] getUnits();

    int getInstance();
    
    // TODO: should we change this to 
    // TODO: `getParents():IPrologModelParent[]`?
    IPrologModelParent getParent();
    
    boolean isInclude();
    
    EnumSet<Flag> getFlags();
    
    boolean subsumes(IPrologModelParent other);
    
    @Override
    boolean equals(Object obj);
    
    @Override
    int hashCode();

    int depth();
}
