/*
 * Warning about the Emacs header of a file. It reuses the delete fixes of WarningEmacsVariable and
 * adds a protected static helper that builds a proposal to rewrite the Emacs line with a given
 * coding value.
 */
package se.melnenex.sicstus.core;

import java.util.Set;

import org.eclipse.jface.text.IDocument;

import se.melnenex.sicstus.core.model.EmacsVariablesRefactoringUtils;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RefactoringCorrectionProposal;

public class WarningEmacsHeader extends WarningEmacsVariable {

    /**
     * Reorders its arguments for the superclass constructor and passes the origin through
     * unchanged, so the caller decides which origin the warning refers to.
     */
    public WarningEmacsHeader(IError parent,
                              EmacsLocalVariables emacsLocalVariables,
                              Set<WarningEmacsVariable.Option> options,
                              EmacsLocalVariables.EmacsLocalVariableInfo culpritInfo,
                              EmacsLocalVariables.Origin origin,
                              Object[] formatArgs) {
        super(parent, culpritInfo, origin, emacsLocalVariables, options, formatArgs);
    }

    protected static RefactoringCorrectionProposal<ReplaceTextRefactoring> 
    computeEmacsLineProposal(String proposalName,
                             String coding,
                             PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
        // Returns null instead of a proposal when there is no model or no document, so a caller
        // must check the result before adding it to a list.
        final PrologLoadUnitModel model = prologAssistContext.getModel();
        final IDocument document = prologAssistContext.getDocument();
        if (model == null || document == null) {
            return null;
        }
        return new RefactoringCorrectionProposal<ReplaceTextRefactoring>(proposalName,
                                                                         EmacsVariablesRefactoringUtils.computeEmacsLineRefactoring(coding,
                                                                                                                                    model,
                                                                                                                                    document));
    }

}
