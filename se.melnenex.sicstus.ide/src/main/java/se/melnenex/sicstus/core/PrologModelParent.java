/*
 * Immutable node in a chain that describes the context a load unit was loaded in: its unit, an
 * instance number, an optional include flag and the enclosing parent. Equality and hashing cover
 * all four parts, so a node can key maps of models by context. subsumes compares chains while
 * ignoring flags, and depth and getUnits walk parent links up to the root.
 */
package se.melnenex.sicstus.core;

import java.util.EnumSet;

import se.melnenex.sicstus.utils.Utils;

/**
 * Immutable.
 */
public class PrologModelParent implements IPrologModelParent {
	private static final EnumSet<Flag> EMPTY_FLAGS = EnumSet.noneOf(IPrologModelParent.Flag.class);

	private final IPrologLoadUnitHandle unit;
	private final IPrologModelParent parent;
	private final int instance;
	private final EnumSet<Flag> flags;

	public PrologModelParent(IPrologLoadUnitHandle unit, int instance, IPrologModelParent parent) {
		this(unit, instance, parent, false);
	}
	
	public PrologModelParent(IPrologLoadUnitHandle unit, int instance, IPrologModelParent parent, boolean included) {
		assert unit != null;
		this.unit = unit;
		assert instance >= 0;
		this.instance = instance;
		this.parent = parent;
		// Non-include nodes share EMPTY_FLAGS; this stays sound because getFlags only ever hands
		// out copies.
		this.flags = included ? EnumSet.of(Flag.INCLUDE) : EMPTY_FLAGS;
	}
	
	public int getInstance() {
		return instance;
	}
	public IPrologModelParent getParent() {
		return parent;
	}
	public IPrologLoadUnitHandle getUnit() {
		return unit;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// getFlags builds a fresh copy on each call, so hashing and equality allocate an EnumSet
		// every time.
		result = prime * result + getFlags().hashCode();
		result = prime * result + unit.hashCode();
		result = prime * result + instance;
		result = prime * result + ((parent == null) ? 0 : parent.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			assert subsumes((PrologModelParent) obj);
			return true;
		}
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PrologModelParent other = (PrologModelParent) obj;
		if (!unit.equals(other.unit))
			return false;
		
		if (instance != other.instance)
			return false;
		
		if (parent == null) {
			if (other.parent != null)
				return false;
		} else if (!parent.equals(other.parent))
			return false;
		
		if (!this.getFlags().equals(other.getFlags())) {
			return false;
		}

		// Structurally equal chains must subsume each other in both directions; these asserts
		// check that the two notions agree.
		assert subsumes(other);
		assert other.subsumes(this);

		return true;
	}
	
	@Override
	public String toString() {
		String res="";
		if (parent != null) {
			res = parent.toString() + "->";
		}
		return res + unit + "@" + (isInclude() ? "<I>": "") + instance;
	}

	/**
	 * Structural equality, except that
	 * <p>
	 * subsumes(parent==null) and the empty context are both considered special cases
	 * equivalent to "This model represents *all instances* of a given URI,
	 * regardless of context".
	 */
	public boolean subsumes(IPrologModelParent o) {
		if (o == null) {
			// The context of a model that is of unknown origin.
			Utils.noop();
			return true;
		}
		IPrologModelParent me = this;
		IPrologModelParent it = o;
		
		// The walk starts at the leaf and climbs toward the root while unit and instance match;
		// flags are never compared. Example: this is X@0->Y@1 and o is a lone Y@1. Y matches, then
		// me becomes X and it becomes null, so the result is true. With the roles swapped, the
		// result is false.
		while (me.getUnit().equals(it.getUnit()) && me.getInstance() == it.getInstance()) {
			me = me.getParent();
			it = it.getParent();
			if (me == null || it == null) {
				// If null, is it the *same* null?
				if (me == null) {
					if (it == null) {
						return true;
					} else {
						assert me == null && it != null;
						return false;
					}
				} else {
					assert me != null && it == null;
					return true;
				}
			}
		}
		
		// The loop only exits here when a unit or instance differs at some level of the two
		// chains.
		return false;
	}
	
	/**
	 * @return a copy of the flags set for this unit
	 */
	public EnumSet<Flag> getFlags() {
		return EnumSet.copyOf(flags);
	}
	
	public boolean isInclude() {
		return flags.contains(Flag.INCLUDE);
	}
	
	/**
	 * The count includes this node, so a node without a parent has depth 1.
	 */
	public int depth() {
		int d = 0;
		for (IPrologModelParent p = this; p != null; p = p.getParent()) {
			++d;
		}
		assert d > 0;
		return d;
	}

	@Override
	public IPrologLoadUnitHandle[] getUnits() {
		// The array is filled from the end, so index 0 holds the root's unit and the last slot
		// holds this node's unit. For example, X->Y gives [X, Y].
		IPrologLoadUnitHandle ret[] = new IPrologLoadUnitHandle[depth()];
		IPrologModelParent p = this;
		for (int i = ret.length; i > 0; --i) {
			ret[i-1] = p.getUnit();
			p = p.getParent();
			assert (p == null) == (i == 1);
		}
		return ret;
	}

}
