package se.melnenex.sicstus.core;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;

/**
 * Weak reference to a model; it may be cleared as soon as the model is only weakly reachable,
 * after which get() returns null. The unit is kept so toString can still name it.
 */
public class PrologLoadUnitModelWeakReference extends WeakReference<PrologLoadUnitModel> implements IPrologLoadUnitModelReference {

	private final IPrologLoadUnitHandle unit;
	
	public PrologLoadUnitModelWeakReference(PrologLoadUnitModel referent) {
		this(referent, referent.getUnit());
	}
	
	@Override
	public PrologLoadUnitModel get() {
		return super.get();
	}
	
	private PrologLoadUnitModelWeakReference(PrologLoadUnitModel referent, IPrologLoadUnitHandle unit) {
		super(referent);
		this.unit = unit;
		assert (referent == null && unit != null) || (referent != null && referent.getUnit().equals(unit));
	}
	
	/**
	 * Utility constructor for queue-based cache management.
	 * @param referent the (non-<code>null</code>) model to hold a weak reference to.
	 * @param q the reference queue to register the reference with.
	 */
	public PrologLoadUnitModelWeakReference(PrologLoadUnitModel referent, ReferenceQueue<? super PrologLoadUnitModel> q) {
		// Registered with q so the cache can learn of clearing; referent must be non-null because
		// its unit is read here.
		super(referent, q);
		unit = referent.getUnit();
	}

	@Override
	public String toString() {
		PrologLoadUnitModel r = get();
		if (r != null) {
			// The text uses the same SREF label as the soft reference.
			return new StringBuilder().append("[SREF: ").append(r.toString()).append("]").toString();
		} else {
			return new StringBuilder().append("[SREF: NULL (").append(unit.toString()).append(")]").toString();
		}
	}
	
}
