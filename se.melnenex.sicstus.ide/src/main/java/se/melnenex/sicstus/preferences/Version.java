package se.melnenex.sicstus.preferences;

/**
 * An immutable SICStus version: major.minor.revision, with beta 0 for a release.
 */
public class Version implements IVersion {

	private final int major;
	private final int minor;
	private final int revision;
	private final int beta;

	public Version(int major, int minor, int revision, int beta) {
		this.major = major;
		this.minor = minor;
		this.revision = revision;
		this.beta = beta;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getRevision() {
		return revision;
	}

	public int getBeta() {
		return beta;
	}

	public boolean isBeta() {
		return beta != 0;
	}

	/**
	 * Orders newer versions first. A beta comes before the release it leads up to, and an unknown
	 * (null) version sorts after every known one.
	 */
	public static int decreasingVersionCompare(IVersion v1, IVersion v2) {
		if (v1 == v2)
			return 0;
		if (v1 == null)
			return 1;
		if (v2 == null)
			return -1;
		int cmp = Integer.compare(v2.getMajor(), v1.getMajor());
		if (cmp == 0)
			cmp = Integer.compare(v2.getMinor(), v1.getMinor());
		if (cmp == 0)
			cmp = Integer.compare(v2.getRevision(), v1.getRevision());
		if (cmp == 0 && v1.isBeta() != v2.isBeta())
			cmp = v1.isBeta() ? 1 : -1;
		if (cmp == 0)
			cmp = Integer.compare(v2.getBeta(), v1.getBeta());
		return cmp;
	}

	@Override
	public int hashCode() {
		return ((major * 31 + minor) * 31 + revision) * 31 + beta;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Version))
			return false;
		Version other = (Version) obj;
		return major == other.major && minor == other.minor && revision == other.revision && beta == other.beta;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + revision + (isBeta() ? " beta " + beta : "");
	}
}
