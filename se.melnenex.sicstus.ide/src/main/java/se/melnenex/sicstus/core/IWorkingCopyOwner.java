package se.melnenex.sicstus.core;

import org.eclipse.core.runtime.CoreException;

/**
 * Owner of Prolog load unit working copies, providing their
 * {@link IBuffer buffers}.
 */
public interface IWorkingCopyOwner {

    /**
     * Answers a new buffer for the given working copy.
     * 
     * @param workingCopy
     *            The clients have to make sure this method is protected from
     *            concurrent calls (e.g. by the locks obtained via
     *            {@link #getWorkingCopyLock(IPrologLoadUnitHandle)}.
     * @param timestamp
     *            the timestamp of the source used to create the buffer
     * @return a new buffer for the given working copy
     * @throws CoreException
     *             If we are unable to successfully create an underlying
     *             resource
     */
    public IBuffer newBuffer(IPrologLoadUnitHandle workingCopy, long timestamp)
            throws CoreException;

    /**
     * Obtain a lock for the specified working copy.
     * 
     * @param workingCopy
     *            The working copy which should be locked.
     * @return an {@link Object} to lock on for the working copy.
     */
    public Object getWorkingCopyLock(IPrologLoadUnitHandle workingCopy);

}
