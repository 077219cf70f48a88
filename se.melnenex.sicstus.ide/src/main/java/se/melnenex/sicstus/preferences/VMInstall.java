package se.melnenex.sicstus.preferences;

import java.io.File;

/**
 * An immutable SICStus install: the executable (the install location), its library directory and
 * version when known, and the trusted, verified and bad flags. The with* methods return a changed
 * copy, or this object when nothing changes.
 */
public class VMInstall implements IVMInstall {

	private final String name;
	private final File installLocation;
	private final File libraryDir;
	private final IVersion version;
	private final boolean trusted;
	private final boolean verified;
	private final boolean bad;

	/** An install found by searching or detection: trusted, not yet verified. */
	public VMInstall(File installLocation) {
		this(VMInstallsUtils.UNKNOWN_NAME, installLocation, VMInstallsUtils.UNKNOWN_LIBRARY_DIR,
				VMInstallsUtils.UNKNOWN_VERSION, VMInstallsUtils.TRUSTED, VMInstallsUtils.UNVERIFIED);
	}

	public VMInstall(String name, File installLocation, File libraryDir, IVersion version, boolean trusted,
			boolean verified) {
		this(name, installLocation, libraryDir, version, trusted, verified, false);
	}

	private VMInstall(String name, File installLocation, File libraryDir, IVersion version, boolean trusted,
			boolean verified, boolean bad) {
		this.name = name;
		this.installLocation = installLocation;
		this.libraryDir = libraryDir;
		this.version = version;
		this.trusted = trusted;
		this.verified = verified;
		this.bad = bad;
	}

	/** The given name, or the file name of the executable when none was given. */
	public String getName() {
		return name != null ? name : installLocation.getName();
	}

	public File getInstallLocation() {
		return installLocation;
	}

	public File getLibraryDir() {
		return libraryDir;
	}

	public IVersion getVersion() {
		return version;
	}

	public boolean isVerified() {
		return verified;
	}

	public boolean isTrusted() {
		return trusted;
	}

	public boolean isBad() {
		return bad;
	}

	private IVMInstall with(String name, File installLocation, File libraryDir, IVersion version, boolean trusted,
			boolean verified, boolean bad) {
		if (name == this.name && installLocation == this.installLocation && libraryDir == this.libraryDir
				&& version == this.version && trusted == this.trusted && verified == this.verified && bad == this.bad)
			return this;
		return new VMInstall(name, installLocation, libraryDir, version, trusted, verified, bad);
	}

	public IVMInstall withVerified(boolean verified) {
		return with(name, installLocation, libraryDir, version, trusted, verified, bad);
	}

	public IVMInstall withLibraryDir(File libraryDir) {
		return with(name, installLocation, libraryDir, version, trusted, verified, bad);
	}

	public IVMInstall withBad(boolean bad) {
		return with(name, installLocation, libraryDir, version, trusted, verified, bad);
	}

	public IVMInstall withTrusted(boolean trusted) {
		return with(name, installLocation, libraryDir, version, trusted, verified, bad);
	}

	/** Verified and not bad: the executable answered. */
	public IVMInstall withOK() {
		return with(name, installLocation, libraryDir, version, trusted, true, false);
	}

	public IVMInstall withInstallLocation(File installLocation) {
		return with(name, installLocation, libraryDir, version, trusted, verified, bad);
	}

	public IVMInstall withName(String name) {
		return with(name, installLocation, libraryDir, version, trusted, verified, bad);
	}

	public IVMInstall withVersion(IVersion version) {
		return with(name, installLocation, libraryDir, version, trusted, verified, bad);
	}

	@Override
	public String toString() {
		return "[VMInstall " + installLocation + (bad ? " bad" : "") + (verified ? " verified" : "")
				+ (trusted ? " trusted" : "") + "]";
	}
}
