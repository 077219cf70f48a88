/*
 * Prolog-model status built on the Eclipse Status class. It can carry the elements involved, a
 * path and a message string. It acts as a multi-status once its children array is replaced by
 * newMultiStatus. Several methods are overridden: severity takes the highest child severity, the
 * message prefers an attached exception, isOK looks only at the code, and matches filters by
 * severity and category bits derived from the code.
 */
package se.melnenex.sicstus.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class PrologModelStatus extends Status implements IPrologModelStatus, IPrologModelStatusConstants {
	/**
	 * Defaults to a shared empty array, so getElements never returns null unless a caller passes
	 * null elements.
	 */
	protected IPrologElement[] elements = NO_PROLOG_ELEMENTS;
	protected IPath path;
	protected String string;
	protected static final IPrologElement[] NO_PROLOG_ELEMENTS = new IPrologElement[0];
	protected static final IStatus[] NO_CHILDREN = new IStatus[0];
	/**
	 * Code checks this field against NO_CHILDREN by identity to decide whether the status is a
	 * multi-status. Any other array, even an empty one, counts as children.
	 */
	protected IStatus[] children = NO_CHILDREN;
	/**
	 * toString checks this instance by identity to print a fixed short form.
	 */
	public final static IPrologModelStatus VERIFIED_OK = new PrologModelStatus(OK, 0, "Messages.status_OK");

	public PrologModelStatus() {
		// Severity is ERROR but the code is OK; newMultiStatus builds on this constructor and then
		// attaches children.
		super(ERROR, "se.melnenex.sicstus.ide", OK, "PrologModelStatus", null); //$NON-NLS-1$
	}
	public PrologModelStatus(int code) {
		super(ERROR, "se.melnenex.sicstus.ide", code, "PrologModelStatus", null); //$NON-NLS-1$
		this.elements = NO_PROLOG_ELEMENTS;
	}
	public PrologModelStatus(int code, IPrologElement... elements) {
		super(ERROR, "se.melnenex.sicstus.ide", code, "PrologModelStatus", null); //$NON-NLS-1$
		this.elements = elements;
		this.path = null;
	}
	public PrologModelStatus(int code, String string) {
		// Delegates with ERROR severity, so only the four- and five-argument constructors accept a
		// caller-chosen severity.
		this(ERROR, code, string);
	}
	public PrologModelStatus(int severity, int code, String string) {
		super(severity, "se.melnenex.sicstus.ide", code, "PrologModelStatus", null); //$NON-NLS-1$
		this.elements = NO_PROLOG_ELEMENTS;
		this.path = null;
		this.string = string;
	}
	public PrologModelStatus(int code, Throwable throwable) {
		super(ERROR, "se.melnenex.sicstus.ide", code, "PrologModelStatus", throwable); //$NON-NLS-1$
		this.elements = NO_PROLOG_ELEMENTS;
	}
	public PrologModelStatus(int code, IPath path) {
		super(ERROR, "se.melnenex.sicstus.ide", code, "PrologModelStatus", null); //$NON-NLS-1$
		this.elements = NO_PROLOG_ELEMENTS;
		this.path = path;
	}
	public PrologModelStatus(int code, IPrologElement element) {
		this(code, new IPrologElement[] { element });
	}
	public PrologModelStatus(int code, IPrologElement element, String string) {
		this(code, new IPrologElement[] { element });
		this.string = string;
	}
	public PrologModelStatus(int code, IPrologElement element, IPath path) {
		this(code, new IPrologElement[] { element });
		this.path = path;
	}
	public PrologModelStatus(int code, IPrologElement element, IPath path, String string) {
		this(code, new IPrologElement[] { element });
		this.path = path;
		this.string = string;
	}
	public PrologModelStatus(int severity, int code, IPrologElement element, final IPath path, String msg) {
		super(severity, "se.melnenex.sicstus.ide", code,
				"PrologModelStatus", null); //$NON-NLS-1$
		this.elements = new IPrologElement[] { element };
		this.path = path;
		this.string = msg;
	}
	public PrologModelStatus(CoreException coreException) {
			// Code CORE_EXCEPTION makes getMessage return the core-exception message whenever no exception is
			// attached.
			super(ERROR, "se.melnenex.sicstus.ide", CORE_EXCEPTION,
					"PrologModelStatus", coreException); //$NON-NLS-1$
			this.elements = NO_PROLOG_ELEMENTS;
	}
	protected int getBits() {
		// The last two digits of the code pick one of three low severity bits, and the hundreds
		// pick a category bit from bit 3 upward. Example: code 250 gives 50/33 = 1, so severity is
		// 2, and 250/100 + 3 = 5, so category is 32. The bits are 34.
		int severity = 1 << (getCode() % 100 / 33);
		int category = 1 << (getCode() / 100 + 3);
		return severity | category;
	}


	/*
	 * @see IStatus#getChildren()
	 */
	public IStatus[] getChildren() {
		return this.children;
	}
	/*
	 * @see IPrologModelStatus#getElements()
	 */
	public IPrologElement[] getElements() {
		return this.elements;
	}
	/*
	 * @see IStatus#getMessage()
	 */
	public String getMessage() {
		Throwable exception = getException();
		if (exception == null) {
			switch (getCode()) {
			case CORE_EXCEPTION :
				// This fixed key is returned only when no exception is attached. The CoreException
				// constructor does attach one, so this branch applies when CORE_EXCEPTION is
				// passed as a plain code.
				return "Messages.status_coreException";
			}
			if (this.string != null) {
				return this.string;
			} else {
				return ""; // //$NON-NLS-1$
			}
		} else {
			String message = exception.getMessage();
			if (message != null) {
				return message;
			} else {
				// Falls back to toString when the exception has no message, so that the text is
				// never null.
				return exception.toString();
			}
		}
	}
	/*
	 * @see IPrologModelStatus#getPath
	 */
	public IPath getPath() {
		return this.path;
	}
	/*
	 * @see IStatus#getSeverity()
	 */
	public int getSeverity() {
		if (this.children == NO_CHILDREN) {
			return super.getSeverity();
		} else {
			// for a multi-status, return the severity of the highest child 
			int severity = -1; // flag for initialization
			for (int i = 0, max = this.children.length; i < max; i++) {
				int childrenSeverity = this.children[i].getSeverity();
				if (childrenSeverity > severity) {
					severity = childrenSeverity;
				}
			}
			return severity;
		}
	}
	/*
	 * @see IStatus#isMultiStatus()
	 */
	public boolean isMultiStatus() {
		if (this.children == NO_CHILDREN) {
			return false;
		} else {
			return true;
		}
	}
	/*
	 * @see IStatus#isOK()
	 */
	@Override
	public boolean isOK() {
		// Only the code is tested, not the severity.
		if (this.getCode() == OK) {
			return true;
		} else {
			return false;
		}
	}
	/*
	 * @see IPrologModelStatus#matches
	 */
	@Override
	public boolean matches(int mask) {
		if (!isMultiStatus())
			return matches(this, mask);
		for (int i = 0, max = this.children.length; i < max; i++) {
			if (matches((PrologModelStatus) this.children[i], mask)) {
				return true;
			}
		}
		return false;
	}
	protected boolean matches(PrologModelStatus status, int mask) {
		// The low three bits select severities and the remaining bits select categories. A part
		// that is zero matches anything. Example: mask 34 matches the code-250 status above.
		int severityMask = mask & 0x7;
		int categoryMask = mask & ~(0x7);
		int bits = status.getBits();
		return (severityMask == 0 || (bits & severityMask) != 0) && (categoryMask == 0 || (bits & categoryMask) != 0);
	}
	public static IPrologModelStatus newMultiStatus(IPrologModelStatus[] children) {
		PrologModelStatus pms = new PrologModelStatus();
		// The given array is stored as is, so any later change to it shows through this status.
		pms.children = children;
		return pms;
	}

	@Override
	public String toString() {
		if (this == VERIFIED_OK) {
			return "PrologModelStatus[OK]";
		} else {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Prolog Model Status ["); //$NON-NLS-1$
			buffer.append(getMessage());
			buffer.append("]"); //$NON-NLS-1$
			return buffer.toString();
		}
	}
}
