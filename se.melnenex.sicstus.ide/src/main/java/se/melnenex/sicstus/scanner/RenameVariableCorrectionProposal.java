/*
 * Quick-fix proposal that runs a RenameVariableRefactoring; its hover text shows the new variable
 * name when the refactoring can give one.
 */
package se.melnenex.sicstus.scanner;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.editor.RefactoringCorrectionProposal;
import se.melnenex.sicstus.editor.RenameVariableRefactoring;
import se.melnenex.sicstus.ide.plugin.PluginLog;

public final class RenameVariableCorrectionProposal extends RefactoringCorrectionProposal<RenameVariableRefactoring> {

    public RenameVariableCorrectionProposal(String name, RenameVariableRefactoring refactoring) {
        super(name, refactoring);
    }

    public RenameVariableCorrectionProposal(String name, RenameVariableRefactoring refactoring, int priority) {
        super(name, refactoring, priority);
    }

    @Override
    public Object getAdditionalProposalInfo(IProgressMonitor monitor) {
        try {
            final String newName = getRefactoring().getNameText();
            if (newName!=null) {
                return "<p>Rename to "+newName+"</p>";
            }
        } catch(final CoreException e) {
            PluginLog.logError(e);
        }
        return super.getAdditionalProposalInfo(monitor);
    }

}
