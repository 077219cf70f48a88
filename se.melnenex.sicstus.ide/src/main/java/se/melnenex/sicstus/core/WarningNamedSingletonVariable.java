/*
 * Warning about a named singleton variable, offering a quick fix that renames it to an ordinary
 * named variable. collectProposals finds the term at the caret offset and, if it is a variable,
 * gathers the named variables of its enclosing text element's term. It then asks
 * RefactoringCommandUtil for a new name that fits among them and sets up a
 * RenameVariableRefactoring with that name. A failure at any step leaves the proposal out, and
 * superclass proposals are appended in every case.
 */
package se.melnenex.sicstus.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelTerm;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RefactoringCommandUtil;
import se.melnenex.sicstus.editor.RenameVariableRefactoring;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.RenameVariableCorrectionProposal;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class WarningNamedSingletonVariable 
    extends WrappedError
{

    public WarningNamedSingletonVariable(IError parent, 
                                         IVariableTerm variable) {
        super(parent);
    }

    @Override
    public boolean isQuickFixable() {
        return true;
    }

    @Override
    public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
        final List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();

        try {
            final PrologLoadUnitModel model = prologAssistContext.getModel();
            if (model != null) {
                // Uses the caret offset of the assist context, not a position stored in this
                // warning, to find the variable.
                final PrologModelTerm modelTerm = model.getModelTermAt(prologAssistContext.getOffset());
                if (modelTerm == null || !modelTerm.getTerm().isVariable()) {
                    // Not at a variable; nothing to offer
                } else {
                    final Term variable = modelTerm.getTerm();
                    final PrologModelTextElement textElement 
                        = modelTerm.getTextElement();
                    if (textElement == null) {
                        assert(Utils.unexpected());
                    } else {
                        // All named variables of the enclosing text element's term, so that both
                        // the candidate name and the rename take the other variables there into
                        // account.
                        final Term[] variables
                            = RefactoringCommandUtil.getNamedVariables(textElement.getTerm().getTerm());
                        final IName candidateName
                            = RefactoringCommandUtil.makeNamedVariableName(variable, variables);
                        // A null candidate means no name was produced, and no proposal is offered.
                        if (candidateName != null) {
                            final String newName = candidateName.getString();
                            if (newName == null) {
                                assert(Utils.unexpected());
                            } else {
                                final RenameVariableRefactoring renameVariableRefactoring
                                    = new RenameVariableRefactoring(model,
                                                                    textElement,
                                                                    modelTerm,
                                                                    variables);
                                // A status that is not OK drops the proposal, while a null status
                                // is treated as accepted.
                                final RefactoringStatus status = renameVariableRefactoring.setNewName(newName);
                                if (status != null && !status.isOK()) {
                                    assert(Utils.unexpected());
                                } else {
                                    proposals.add(new RenameVariableCorrectionProposal("Make variable an ordinary named variable",
                                                                                       renameVariableRefactoring));
                                }
                            }
                        }
                    }
                }
            }
        } catch (CoreException e) {
            // The CoreException is logged and the search ends, but the superclass proposals are
            // still added below.
            PluginLog.logError(e);
        }

        final ICompletionProposal[] superProposals = super.collectProposals(prologAssistContext);
        assert(Utils.expect(superProposals != null && superProposals.length == 0));
        Collections.addAll(proposals, superProposals);
        return proposals.toArray(NO_PROPOSALS);
    }

}
