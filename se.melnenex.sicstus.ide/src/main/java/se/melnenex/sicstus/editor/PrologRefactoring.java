/*
 * Base class for the Prolog refactorings on the Eclipse refactoring framework. The initial
 * condition check always passes with an empty status, and preview is never forced. Subclasses
 * supply the name and the change, and the proposal info is just the name, HTML-quoted. Whether
 * changes may reach units in other projects is read from a plugin preference once, when each
 * instance is built, so later preference edits don't affect an existing refactoring.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.ide.plugin.Plugin;

public abstract class PrologRefactoring extends Refactoring {
    
    public RefactoringStatus getStatus()
    {
        return iStatus;
    }
    
    protected void setStatus(RefactoringStatus status)
    {
        iStatus = status;
    }
    
    /** Should changes be performed in units within a different project? */
    private final boolean iPerformChangeInReferenceProject
        = Plugin.getDefault().getPreferenceStore().getBoolean("P_REFACTOR_MODIFY_IN_REFERENCE_PROJECT");
    
    /**
     * Null until a subclass calls setStatus, so getStatus can return null.
     */
    private RefactoringStatus iStatus;
    
    protected boolean getPerformChangeInReferenceProject()
    {
        return iPerformChangeInReferenceProject;
    }
    
    @Override
    public RefactoringStatus checkInitialConditions(IProgressMonitor pm)
        throws CoreException, OperationCanceledException
    {
	return new RefactoringStatus();
    }
    
    @Override
    public abstract String getName();
    
    public String getAdditionalProposalInfo(IProgressMonitor monitor)
        throws CoreException
    {
        return PrologCore.htmlQuote(getName(), true).toString();
    }
    
    @Override
    public abstract Change createChange(IProgressMonitor pm)
        throws CoreException, OperationCanceledException;
    
    public boolean getForcePreview()
    {
        return false;
    }

}
