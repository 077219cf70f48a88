/*
 * Describes a SICStus installation: its name, executable location, library directory, version, and
 * verified, trusted and bad flags, with with* methods that return an instance carrying one changed
 * value.
 */
package se.melnenex.sicstus.preferences;

import java.io.File;

public interface IVMInstall {

	String getName();

	File getInstallLocation();

	File getLibraryDir();

	IVersion getVersion();

	boolean isVerified();

	boolean isTrusted();

	boolean isBad();

	IVMInstall withVerified(boolean verified);

	IVMInstall withLibraryDir(File libraryDir);

	IVMInstall withBad(boolean bad);

	IVMInstall withTrusted(boolean trusted);

	IVMInstall withOK();

	IVMInstall withInstallLocation(File installLocation);

	/**
	 * The configuration dialog passes null here when its name field is empty.
	 */
	IVMInstall withName(String name);

	IVMInstall withVersion(IVersion version);

}
