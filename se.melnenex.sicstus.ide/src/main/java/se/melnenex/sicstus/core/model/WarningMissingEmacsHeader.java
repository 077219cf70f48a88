/*
 * Marks a Prolog source that lacks its Emacs -*- ... -*- line and offers a quick fix that adds one
 * naming the stored coding. collectProposals builds that proposal through
 * computeEmacsLineProposal, which needs both the model and the document from the assist context.
 * It then appends whatever the superclass proposes.
 */
package se.melnenex.sicstus.core.model;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.EmacsLocalVariables;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.ReplaceTextRefactoring;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RefactoringCorrectionProposal;
import se.melnenex.sicstus.utils.Utils;

class WarningMissingEmacsHeader extends ErrorWithFormatArgs
{
  /**
   * Coding name put into the added header line; the constructor asserts it is already in the form
   * emacsCodingName returns.
   */
  private final String iEmacsCoding;

  public
  WarningMissingEmacsHeader(IError   parent,
                            Object[] formatArgs,
                            String   emacsCoding)
  {
    super(parent, formatArgs);

    // Checked only when assertions are enabled; Objects.equal compares null-safely, so the coding
    // must already equal its own normalized name.
    assert (Utils.invariant(Objects.equal(emacsCoding, EmacsLocalVariables.emacsCodingName(emacsCoding)))
            ? true
            : false
            );
    iEmacsCoding = emacsCoding;
  }

  @Override public boolean
  isQuickFixable()
  {
    return true;
  }

  @Override public ICompletionProposal[]
  collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext)
  {
    ArrayList<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
    RefactoringCorrectionProposal<ReplaceTextRefactoring>
      proposal = computeEmacsLineProposal("Add Emacs-style -*- ... -*- line",  iEmacsCoding, prologAssistContext);
    // A null proposal means the model or document was missing; the superclass proposals are still
    // returned.
    if (proposal != null)
      proposals.add(proposal);
    {
      assert (Utils.noop());
      Collections.addAll(proposals, super.collectProposals(prologAssistContext));
      return proposals.toArray(NO_PROPOSALS);
    }
  }

  protected static RefactoringCorrectionProposal<ReplaceTextRefactoring>
  computeEmacsLineProposal(String                        proposalName,
                           String                        coding,
                           PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext)
  {
    PrologLoadUnitModel model = prologAssistContext.getModel();
    org.eclipse.jface.text.IDocument document = prologAssistContext.getDocument();
    // Without both a model and a document no refactoring can be computed, so null is returned and
    // the caller offers only the superclass proposals.
    if (model != null && document != null) {
      return new RefactoringCorrectionProposal<ReplaceTextRefactoring>
        (proposalName,
         EmacsVariablesRefactoringUtils.computeEmacsLineRefactoring(coding, model, document));
    } else {
      return null;
    }
  }
}
