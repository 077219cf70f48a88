package se.melnenex.sicstus.core;

import java.net.URI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;

import se.melnenex.sicstus.core.model.LoadContext;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.scanner.IPrologModelListener;

/**
 * Handle to a Prolog load unit. The handle can exist even when the underlying unit does not, and
 * equality compares handles rather than contents. A unit has a URI but may have no IFile, so code
 * that needs a location should not rely on getFile.
 */
public interface IPrologLoadUnitHandle extends IPrologElement {

    /**
     * Destroys the working copy of this load unit.
     * 
     * This has no effect on the underlying resource of the Prolog load unit.
     */
    void discardWorkingCopy();

    /**
     * Reconciles the contents of this working copy by comparing its current
     * buffer contents with the content of the last established snapshot.
     * 
     * If there are differences between what has been recorded in the snapshot
     * and what is found in the current buffer, then the resulting updated
     * Prolog model includes those changes. If there are no differences, this
     * operation is a no-op.
     * 
     * @param monitor
     *            a progress monitor, or <code>null</code> if progress reporting
     *            and cancellation are not desired
     * @param ownerOnly
     *            whether the reconciliation is restricted to the owner of the
     *            working copy
     * @return the AST of the reconciled working copy
     * @throws PrologModelException
     *             if the contents of the working copy could not be determined
     */
    LoadUnitAST reconcile(IProgressMonitor monitor, boolean ownerOnly) throws PrologModelException;

    /**
     * Makes this load unit a working copy.
     * <p>
     * Callers have to make sure this method is protected from concurrent calls
     * (e.g. by the {@link IWorkingCopyOwner#getWorkingCopyLock(IPrologLoadUnitHandle) locks}
     * obtained via the working copy owner).
     * 
     * @param problemRequestor
     * @param monitor
     * 
     * @throws CoreException
     *             if we are unable to successfully create the underlying
     *             resource.
     */
    void becomeWorkingCopy(IProblemRequestor problemRequestor, IProgressMonitor monitor)
            throws CoreException;

    /**
     * Answers the corresponding Eclipse file, or <code>null</code> if none.
     * 
     * @return the corresponding {@link IFile} for this element, or null if
     *         there is no resource
     */
    IFile getFile();

    /**
     * Answers the {@link URI} for this element. Not all load units
     * are simple files, so there is not always an {@link IFile}.
     * 
     * @return the URI for this element
     */
    URI getURI();

    /**
     * Returns the buffer for this {@link IPrologLoadUnitHandle}.
     * 
     * @param create
     *            if false, the state of the handle (should it own a buffer or
     *            not) is considered already established and a buffer is created
     *            if the handle is supposed to own one. If true, the state of
     *            the handle is re-established with respect to owning a buffer.
     * @param timestamp
     *            Required when {@code create} is `true`, ignored otherwise.
     *            The timestamp of the source (0L if there is no current source
     *            file) used to create the returned buffer.
     * @return the buffer for this {@link IPrologLoadUnitHandle}, or null if
     *         there is no open buffer for this {@link IPrologLoadUnitHandle}
     * @throws PrologModelException
     *             if the buffer for the {@link IPrologLoadUnitHandle} could not
     *             be determined
     */
    IBuffer getBuffer(boolean create, long timestamp) throws PrologModelException;

    /**
     * Answers an up-to-date Prolog model on the contents of the underlying
     * resource.
     * 
     * @return the model of this load unit
     * @throws PrologModelException
     *             if the resources associated with this element cannot be
     *             accessed for some reason.
     */
    PrologLoadUnitModel getModel(IProgressMonitor pm) throws PrologModelException;

    /**
     * Variant of getModel that builds the model for the given LoadContext instead of the default
     * one.
     */
    PrologLoadUnitModel getModel(LoadContext context, IProgressMonitor pm) throws PrologModelException;
    /**
     * To be used if returned model treated read-only.
     * @param pm
     * @return
     * @throws PrologModelException
     */
    PrologLoadUnitModel getModelDoNotUse(IProgressMonitor pm) throws PrologModelException;

    /**
     * Returns a model the handle already holds for the given context. Unlike getModel, it declares
     * no PrologModelException, so callers must not expect it to build a fresh model.
     */
    PrologLoadUnitModel getCachedModel(LoadContext context);
    /**
     * Same as the method above, without a context.
     */
    PrologLoadUnitModel getCachedModel();
    

    /**
     * Listeners added here are notified of changes to this unit's model. Remove them with the
     * matching call so the handle does not keep them.
     */
    public void addModelChangedListener(IPrologModelListener listener);
    public void removeModelChangedListener(IPrologModelListener listener);

    /**
     * The Prolog project of this unit. It differs from the empty se.melnenex.sicstus.core.IProject
     * class.
     */
    public IPrologProject getProject();

    /**
     * Returns {@code true} if this handle represents the same Prolog element as
     * the given handle.
     * 
     * <p>
     * This is a <b>handle-only</b> method. The underlying object may or may not
     * actually exist.
     * </p>
     * 
     * @param obj
     *            the object
     * @return {@code true} if this handle represents the same Prolog element as
     *         the given handle
     * @see Object#equals
     */
    @Override
    boolean equals(Object obj);

    /**
     * Returns a hash code for this unit.
     * 
     * {@inheritDoc}
     */
    @Override
    int hashCode();

    /**
     * Preference store whose settings apply to this unit.
     */
    IPreferenceStore getPreferenceStore();

}
