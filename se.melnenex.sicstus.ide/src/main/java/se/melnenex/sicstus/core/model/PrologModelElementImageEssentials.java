package se.melnenex.sicstus.core.model;

/**
 * What decides the image of a model element: the key of the image in the plug-in's image
 * registry. Instances are shared constants, so they carry no state beyond the key.
 */
public final class PrologModelElementImageEssentials {

	private final String key;

	public PrologModelElementImageEssentials(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return key;
	}
}
