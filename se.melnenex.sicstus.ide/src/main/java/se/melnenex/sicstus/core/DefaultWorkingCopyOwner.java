/*
 * Supplies buffers and locks for working copies. Each new buffer is a DocumentAdapter over the
 * unit with the given length limit. The owner itself, shared as PRIMARY, serves as the one lock
 * for every unit.
 */
package se.melnenex.sicstus.core;

import org.eclipse.core.runtime.CoreException;

public class DefaultWorkingCopyOwner implements IWorkingCopyOwner {

    static final DefaultWorkingCopyOwner PRIMARY = new DefaultWorkingCopyOwner();

    /**
     * @see se.melnenex.sicstus.core.IWorkingCopyOwner#newBuffer(se.melnenex.sicstus.core.IPrologLoadUnitHandle, long)
     */
    @Override
    public IBuffer newBuffer(
            final IPrologLoadUnitHandle prologLoadUnitHandle,
            final long lengthLimit) throws CoreException {
        return new DocumentAdapter(prologLoadUnitHandle, lengthLimit);
    }

    @Override
    public Object getWorkingCopyLock(final IPrologLoadUnitHandle unit) {
        return this;
    }
}
