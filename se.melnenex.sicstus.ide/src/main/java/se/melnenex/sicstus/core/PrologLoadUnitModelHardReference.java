/*
 * Holds a model in an ordinary strong field, so get() keeps returning it until this reference is
 * dropped. It shares the reference interface with the soft and weak variants, which lets the cache
 * choose whether a model may be reclaimed.
 */
package se.melnenex.sicstus.core;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;

public class PrologLoadUnitModelHardReference implements IPrologLoadUnitModelReference {
	private final IPrologLoadUnitHandle unit;
	private final PrologLoadUnitModel model;
	
	public PrologLoadUnitModelHardReference(PrologLoadUnitModel referent) {
		// The referent must be non-null here, because its unit is read before delegating.
		this(referent, referent.getUnit());
	}
	
	@Override
	public PrologLoadUnitModel get() {
		return model;
	}
	
	private PrologLoadUnitModelHardReference(PrologLoadUnitModel referent, IPrologLoadUnitHandle unit) {
		this.model = referent;
		this.unit = unit;
		// The unit is stored apart from the model so that toString can still name it when get()
		// yields null.
		assert (referent == null && unit != null) || (referent != null && referent.getUnit().equals(unit));
	}

	@Override
	public String toString() {
		PrologLoadUnitModel r = get();
		if (r != null) {
			return new StringBuilder().append("[HREF: ").append(r.toString()).append("]").toString();
		} else {
			return new StringBuilder().append("[HREF: NULL (").append(unit.toString()).append(")]").toString();
		}
	}
}
