package se.melnenex.sicstus.core;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;

/**
 * Soft reference to a model; the garbage collector may clear it under memory pressure, after which
 * get() returns null. The unit is kept strongly so it stays known after clearing.
 */
public class PrologLoadUnitModelSoftReference extends SoftReference<PrologLoadUnitModel> implements IPrologLoadUnitModelReference {

	private final IPrologLoadUnitHandle unit;
	
	public PrologLoadUnitModelSoftReference(PrologLoadUnitModel referent) {
		this(referent, referent.getUnit());
	}
	
	@Override
	public PrologLoadUnitModel get() {
		return super.get();
	}
	
	private PrologLoadUnitModelSoftReference(PrologLoadUnitModel referent, IPrologLoadUnitHandle unit) {
		super(referent);
		this.unit = unit;
		assert (referent == null && unit != null) || (referent != null && referent.getUnit().equals(unit));
	}
	
	/**
	 * Utility constructor for queue-based cache management.
	 * @param referent the (non-<code>null</code>) model to hold a soft reference to.
	 * @param q the reference queue to register the reference with.
	 */
	public PrologLoadUnitModelSoftReference(PrologLoadUnitModel referent, ReferenceQueue<? super PrologLoadUnitModel> q) {
		// Registered with q so the cache can learn of clearing; referent must be non-null because
		// its unit is read here.
		super(referent, q);
		unit = referent.getUnit();
	}

	@Override
	public String toString() {
		PrologLoadUnitModel r = get();
		if (r != null) {
			return new StringBuilder().append("[SREF: ").append(r.toString()).append("]").toString();
		} else {
			return new StringBuilder().append("[SREF: NULL (").append(unit.toString()).append(")]").toString();
		}
	}
	
}
