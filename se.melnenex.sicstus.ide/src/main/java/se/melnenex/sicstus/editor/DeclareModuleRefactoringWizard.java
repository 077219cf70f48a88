/*
 * Configures the wizard for the module-declaration refactoring with a single input page. On
 * finish, it first runs all condition checks in the wizard's progress container, with forking and
 * cancellation enabled. Cancellation or a fatal check result refuses the finish; otherwise the
 * standard refactoring finish runs.
 */
package se.melnenex.sicstus.editor;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.ui.refactoring.RefactoringWizard;

import se.melnenex.sicstus.core.CreateModuleDirectiveRefactoring;
import se.melnenex.sicstus.ide.plugin.PluginLog;

public class DeclareModuleRefactoringWizard extends RefactoringWizard {

    public DeclareModuleRefactoringWizard(CreateModuleDirectiveRefactoring refactoring) {
        super(refactoring, RefactoringWizard.WIZARD_BASED_USER_INTERFACE);
        setDefaultPageTitle("Declare Module");
        setWindowTitle("Declare Module");
        setNeedsProgressMonitor(true);
    }

    protected void addUserInputPages() {
        DeclareModuleInputWizardPage inputPage= createInputPage();
        addPage(inputPage);
    }

    private DeclareModuleInputWizardPage createInputPage() {
        return new DeclareModuleInputWizardPage("String 5");
    }

    /* non-java-doc
     * @see Wizard#performFinish
     */
    @Override
    public boolean performFinish() {

        // A one-element array lets the anonymous runnable pass its status back to this method.
        final RefactoringStatus[] statusHolder = new RefactoringStatus[1];
        try {
            getContainer().run(true, true, new IRunnableWithProgress() {

                @Override
                public void run(IProgressMonitor pm) throws InvocationTargetException, InterruptedException {
                    try {
                        // A cancelled check becomes an InterruptedException, which makes the
                        // method return false. A CoreException is logged and turned into a fatal
                        // status, so the finish is refused.
                        final RefactoringStatus s = getRefactoring().checkAllConditions(SubMonitor.convert(pm).newChild(11, SubMonitor.SUPPRESS_NONE));
                        statusHolder[0] = s;
                    } catch (OperationCanceledException e) {
                        throw new InterruptedException();
                    } catch (CoreException e) {
                        PluginLog.logError(e);
                        final RefactoringStatus status = new RefactoringStatus();
                        status.addFatalError(e.toString());
                        statusHolder[0] = status;
                    }
                }});
        } catch (InvocationTargetException e) {
            PluginLog.logError(e);
            return false;
        } catch (InterruptedException e) {
            PluginLog.logError(e);
            return false;
        }
        RefactoringStatus status = statusHolder[0];
        // A missing status or one without a fatal error continues to the standard finish.
        if (status != null && status.hasFatalError())
            return false;
        else
            return super.performFinish();
    }
}
