/*
 * Gives major, minor, revision and beta numbers, and redeclares equals and hashCode.
 */
package se.melnenex.sicstus.preferences;

public interface IVersion {
		int getMajor();
		int getMinor();
		int getRevision();
		int getBeta();
		boolean isBeta();
		@Override
		int hashCode();
		@Override
		boolean equals(Object obj);
	}
