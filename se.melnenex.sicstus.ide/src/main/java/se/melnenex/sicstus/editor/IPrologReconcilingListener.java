package se.melnenex.sicstus.editor;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.core.LoadUnitAST;

/**
 * Implementations must accept a null AST after a canceled reconcile and a null progress monitor;
 * aboutToBeReconciled comes before reconciled.
 */
public interface IPrologReconcilingListener {
    /**
     * Called before reconciling is started.
     */
    void aboutToBeReconciled();

    /**
     * Called after reconciling is finished.
     *
     * @param ast AST or <code>null</code> if operation was canceled
     * @param forced  Has the reconciler been forced to reconcile?
     * @param progressMonitor  Progress monitor used to report progress and/or request cancellation, or <code>null</code> if none
     */
    void reconciled(LoadUnitAST ast, boolean forced, IProgressMonitor progressMonitor);
}
