/*
 * Offers quick fixes for a singleton-variable warning. It finds the variable term at the assist
 * offset and offers up to two renames within its enclosing text element: one to a generated
 * named-singleton name and one to the anonymous variable _. Both proposals use a selective
 * RenameVariableRefactoring over the element's named variables, and superclass proposals follow
 * them.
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

public class WarningSingletonVariable extends WrappedError {

    public WarningSingletonVariable(IError parent,
                                    IVariableTerm variable) {
        super(parent);
    }

    @Override
    public boolean isQuickFixable() {
        // Always reports a quick fix, although collectProposals returns none of its own when the
        // offset does not land on a variable.
        return true;
    }

    @Override
    public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
        List <ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
        try {
            PrologLoadUnitModel model = prologAssistContext.getModel();
            if (model != null) {
                // The variable is found from the assist offset; if the term there is not a
                // variable, this class proposes nothing.
                PrologModelTerm modelTerm = model.getModelTermAt(prologAssistContext.getOffset());
                if (modelTerm != null && modelTerm.getTerm().isVariable()) {
                    Term variable = modelTerm.getTerm();
                    PrologModelTextElement textElement = modelTerm.getTextElement();
                    if (textElement != null) {
                        // Gathers the named variables of the whole enclosing element's term. The
                        // generated name is chosen against them, and the same array is handed to
                        // both refactorings.
                        Term[] variables = RefactoringCommandUtil.getNamedVariables(textElement.getTerm().getTerm());
                        // A null result means no named-singleton name is available, and then only
                        // the anonymous proposal is made.
                        IName candidateName = RefactoringCommandUtil.makeNamedSingletonName(variable, variables);
                        if (candidateName != null) {
                            String newName = candidateName.getString();
                            if (newName == null) {
                                assert Utils.unexpected();
                            }
                            else {
                                // A separate refactoring instance is built for each proposal
                                // because each one carries its own new name.
                                RenameVariableRefactoring renameVariableRefactoring = new RenameVariableRefactoring(model, textElement, modelTerm, variables, /* selective */ true);
                                RefactoringStatus status = renameVariableRefactoring.setNewName(newName);
                                // A null status counts as success. A non-OK status drops the
                                // proposal and trips the unexpected assertion.
                                if (status != null && !status.isOK()) {
                                    assert Utils.unexpected();
                                }
                                else {
                                    proposals.add(new RenameVariableCorrectionProposal("Make variable a named singleton",
                                                                                       renameVariableRefactoring));
                                }
                            }
                        }
                        // regardless of RefactoringCommandUtil.makeNamedSingletonName() result
                        {
                            RenameVariableRefactoring renameVariableRefactoring = new RenameVariableRefactoring(model, textElement, modelTerm, variables, /* selective */ true);
                            // The anonymous proposal is attempted even when a named name was
                            // produced, so the user can get two choices.
                            RefactoringStatus status = renameVariableRefactoring.setNewName("_");
                            if (status != null && !status.isOK()) {
                                assert Utils.unexpected();
                            }
                            else {
                                proposals.add(new RenameVariableCorrectionProposal("Make variable anonymous",
                                                                                   renameVariableRefactoring));
                            }
                        }
                    }
                    else {
                        assert Utils.unexpected();
                    }
                }
            }
        } catch (CoreException e) {
            // A CoreException from any step above is logged. The proposals gathered so far are
            // still returned, together with the superclass ones.
            PluginLog.logError(e);
        }
        {
            // Superclass proposals are expected to be empty and are placed after this class's own.
            ICompletionProposal[] superProposals = super.collectProposals(prologAssistContext);
            assert Utils.expect(superProposals != null && superProposals.length == 0);
            Collections.addAll(proposals, superProposals);
        }
        return proposals.toArray(NO_PROPOSALS);
    }

}
