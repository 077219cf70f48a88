/*
 * Exception raised when a load unit's size exceeds a limit; it keeps the measured length, the
 * limit and the unit, so handlers can report both numbers.
 */
package se.melnenex.sicstus.core;

import org.eclipse.core.runtime.IStatus;

public class FileSizeException extends PrologModelException {

	private final long iLengthLimit;
	private final long iLength;
	private final IPrologLoadUnitHandle iUnit;

	public FileSizeException(final long length, final long lengthLimit,
			final IPrologLoadUnitHandle unit) {
		// The message embeds the unit's string form by concatenation, so a null unit reads as
		// "File too large null".
		super(new PrologModelStatus(IStatus.ERROR, IStatus.OK,
				"File too large " + unit));
		iLengthLimit = lengthLimit;
		iLength = length;
		iUnit = unit;
	}

	public long getLengthLimit() {
		return iLengthLimit;
	}

	public long getLength() {
		return iLength;
	}

	public IPrologLoadUnitHandle getUnit() {
		return iUnit;
	}

	@Override
	public String toString() {
		return "FileSizeException [iLengthLimit=" + iLengthLimit
				+ ", iLength=" + iLength + ", iUnit=" + iUnit + "]";
	}

}
