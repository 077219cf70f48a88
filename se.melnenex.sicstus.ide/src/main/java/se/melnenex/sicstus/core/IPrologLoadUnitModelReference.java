package se.melnenex.sicstus.core;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;

/**
 * Reference-counted {@link PrologLoadUnitModel}.
 * 
 * All clients with a reference to the reference must either release all
 * references or increment ({@link IReferenceCounted#addRef addRef()}) the
 * reference count.
 */
public interface IPrologLoadUnitModelReference {

    /**
     * Get whatever is actually referenced by this reference.
     */
    PrologLoadUnitModel get();
}
