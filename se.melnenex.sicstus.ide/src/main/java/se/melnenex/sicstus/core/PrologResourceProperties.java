/*
 * Holds four fixed per-resource flags (preferred, ignored, indexed, reference), and the answers
 * never depend on the resource or URI passed in. A static block builds one instance for each of
 * the 16 flag combinations before any caller can reach create. create maps the flags to a slot in
 * that table through precomputedIndex, so equal flags always yield the same shared object.
 * getProperties exports the flags as "true"/"false" strings, and both keyed get lookups return
 * null for every key.
 */
package se.melnenex.sicstus.core;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;

import org.eclipse.core.resources.IResource;

public class PrologResourceProperties implements IPrologResourceProperties2 {
    private final boolean preferred;
	private final boolean ignored;
	private final boolean indexed;
	private final boolean reference;

	/**
	 * Indexed by precomputedIndex; it is filled in the static block and assigned only once every
	 * slot has been set.
	 */
	static final PrologResourceProperties [] precomputed;
	private static final boolean [] BOOLEANS = new boolean [] { false, true };

	// One shared instance for each of the 16 flag combinations.
	static {
	    PrologResourceProperties [] prop = new PrologResourceProperties[16];
		for (boolean preferred : BOOLEANS) {
            for (boolean ignored : BOOLEANS) {
                for (boolean indexed : BOOLEANS) {
                    for (boolean reference : BOOLEANS) {
                        int idx = precomputedIndex(preferred, ignored, indexed, reference);
                        prop[idx] = new PrologResourceProperties(preferred, ignored, indexed, reference);
                    }
                }
            }
        }
		// Fails if two combinations landed in the same slot, which would leave another slot empty.
		assert !Arrays.asList(prop).contains(null);
		precomputed = prop;
	}

	private PrologResourceProperties(boolean preferred,
									 boolean ignored,
									 boolean indexed,
									 boolean reference) {
		this.preferred = preferred;
		this.ignored = ignored;
		this.indexed = indexed;
		this.reference = reference;
	}

	public static PrologResourceProperties create(boolean preferred,
						  				   boolean ignored,
						  				   boolean indexed,
						  				   boolean reference) {
	    int idx = precomputedIndex(preferred, ignored, indexed, reference);
	    PrologResourceProperties p = precomputed[idx];
	    assert p != null;
	    return p;
	}


	@Override
	public String toString() {
		// super.toString() is Object's class-name-and-hash string, so the flag values do not
		// appear here.
		return "<PrologResourceProperties "
			+ super.toString() + " "
			+ ">";
	}

	/**
	 * Writes the four flags under fixed keys, replacing any entries the map already has for those
	 * keys.
	 */
	protected void getProperties(Map<String, String> map) {
        map.put("preferred", Boolean.toString(preferred));
        map.put("ignored", Boolean.toString(ignored));
        map.put("indexed", Boolean.toString(indexed));
        map.put("reference", Boolean.toString(reference));
    }

    public boolean isIndexed(IResource resource)
    {
        return indexed;
    }

    public boolean isIndexed(URI resourceUri)
    {
        return indexed;
    }

    public boolean isIgnored(IResource resource)
    {
        return ignored;
    }

    public boolean isIgnored(URI resourceUri)
    {
        return ignored;
    }

    public boolean isPreferred(IResource resource)
    {
        return preferred;
    }

    public boolean isPreferred(URI resourceUri)
    {
        return preferred;
    }

    public boolean isReference(IResource resource)
    {
        return reference;
    }

    public boolean isReference(URI resourceUri)
    {
        return reference;
    }


    @Override
    public String get(IResource object, String key)
    {
        return null;
    }

    @Override
    public String get(URI object, String key)
    {
        return null;
    }

    /**
     * Packs the flags into a 4-bit number: preferred is bit 3 (8), ignored bit 2 (4), reference
     * bit 1 (2) and indexed bit 0 (1), so reference comes before indexed, unlike the parameter
     * order. Example: only preferred and indexed set gives 8 + 1 = 9.
     */
    private static int precomputedIndex(boolean preferred,
            boolean ignored,
            boolean indexed,
            boolean reference)
    {
        int v = 0;
        v <<= 1;
        v |= (preferred ? 1 : 0);
        v <<= 1;
        v |= (ignored ? 1 : 0);
        v <<= 1;
        v |= (reference ? 1 : 0);
        v <<= 1;
        v |= (indexed ? 1 : 0);
        // While the static block runs, precomputed is still null, so only the lower bound is
        // checked during that time.
        assert v >= 0 && (precomputed == null || v < precomputed.length);
        return v;
    }

}
