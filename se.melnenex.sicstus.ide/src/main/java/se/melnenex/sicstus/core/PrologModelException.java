package se.melnenex.sicstus.core;

import org.eclipse.core.runtime.CoreException;

/**
 * A checked exception of the Prolog model. It either wraps another exception (often a
 * {@link CoreException}) under a model status code, or carries a {@link IPrologModelStatus} of its
 * own.
 */
public class PrologModelException extends CoreException {

	private static final long serialVersionUID = 1L;

	/**
	 * The wrapped exception, or {@code null} when the exception only carries a status.
	 */
	private final CoreException nestedCoreException;

	/**
	 * Wraps a core exception; the status is the one of the core exception.
	 */
	public PrologModelException(CoreException exception) {
		super(exception.getStatus());
		this.nestedCoreException = exception;
	}

	/**
	 * Wraps any exception under the given model status code.
	 */
	public PrologModelException(Exception e, int code) {
		this(new PrologModelStatus(code, e));
	}

	public PrologModelException(IPrologModelStatus status) {
		super(status);
		this.nestedCoreException = null;
	}

	/**
	 * @return the wrapped exception: the core exception given to the constructor, else the
	 *         exception of the status (possibly {@code null}).
	 */
	public Throwable getException() {
		if (this.nestedCoreException != null) {
			return this.nestedCoreException;
		}
		return getStatus().getException();
	}
}
