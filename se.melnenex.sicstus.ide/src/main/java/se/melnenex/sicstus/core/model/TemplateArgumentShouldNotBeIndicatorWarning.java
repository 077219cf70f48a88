/*
 * A problem raised under E_TEMPLATE_ARGUMENT_SHOULD_NOT_BE_INDICATOR that can carry a replacement
 * term for a quick fix. The constructor records the offending term and the term of the enclosing
 * text element. collectProposals turns these into a rewrite refactoring that swaps the offending
 * term for the replacement, and isQuickFixable reports a fix whenever a replacement exists.
 */
package se.melnenex.sicstus.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RefactoringCorrectionProposal;
import se.melnenex.sicstus.editor.RewriteTermRefactoring;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

class TemplateArgumentShouldNotBeIndicatorWarning extends ErrorWithFormatArgs {

    private final ITerm iQuickFixTemplate;
    private final Term iBadTemplateTerm;
    private final Term iTextElementTerm;

    TemplateArgumentShouldNotBeIndicatorWarning(IError parent, Object[] formatArgs,
            ITerm quickFixTemplate, Term templateTerm, PrologModelTextElement textElement) {
        super(parent, formatArgs);
        this.iQuickFixTemplate = quickFixTemplate;
        this.iBadTemplateTerm = templateTerm;
        // Only the unwrapped Term of the text element is kept, and it is later handed to the
        // refactoring together with the offending term.
        this.iTextElementTerm = textElement.getTerm().getTerm();
    }

    /**
     * @param quickFixTemplate the replacement term, or null if there is none
     * @param templateTerm the offending template term
     * @param textElement source term for quick assist
     */
    TemplateArgumentShouldNotBeIndicatorWarning(ITerm quickFixTemplate, Term templateTerm, PrologModelTextElement textElement) {
        // This convenience form uses the fixed problem code with no format arguments.
        this(IProblemRequestor.E_TEMPLATE_ARGUMENT_SHOULD_NOT_BE_INDICATOR,
                NO_FORMAT_ARGS, quickFixTemplate, templateTerm, textElement);
    }

    @Override
    public boolean isQuickFixable() {
        // With a replacement term a fix is always reported; without one the superclass decides.
        if (iQuickFixTemplate == null && !super.isQuickFixable())
            return false;
        return true;
    }

    @Override
    public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
        List<ICompletionProposal> proposals = new ArrayList<>();
        PrologLoadUnitModel model = prologAssistContext.getModel();
        // No proposal of its own is added without a model or a replacement term.
        if (model != null && iQuickFixTemplate != null) {
            RewriteTermRefactoring refactoring = new RewriteTermRefactoring(Term.writeq(iQuickFixTemplate), iTextElementTerm, iBadTemplateTerm, model, prologAssistContext.getDocument()) {
                @Override
                protected List<Map<ITerm, ITerm>> createSubstitutions(ITerm oldTerm, ITerm textTerm) {
                    // There is exactly one substitution, mapping the term being rewritten to the
                    // replacement template whatever textTerm is.
                    return Collections.singletonList(Collections.singletonMap(oldTerm, TemplateArgumentShouldNotBeIndicatorWarning.this.iQuickFixTemplate));
                }
            };
            proposals.add(new RefactoringCorrectionProposal("Replace with template", refactoring));
        }
        ICompletionProposal[] superProposals = super.collectProposals(prologAssistContext);
        // The superclass is expected to add nothing, but whatever it returns is still appended
        // after this proposal.
        assert Utils.expect(superProposals != null && superProposals.length == 0);
        Collections.addAll(proposals, superProposals);
        return proposals.toArray(NO_PROPOSALS);
    }

}
