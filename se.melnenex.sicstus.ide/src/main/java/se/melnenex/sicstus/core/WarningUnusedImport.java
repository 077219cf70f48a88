/*
 * Represents an unused-import warning that offers a quick fix removing the import from its import
 * list. The constructor captures the import term, the list term that holds it, and the region and
 * term of the enclosing directive. collectProposals passes all of these, with the model and
 * document from the assist context, to a RemoveListElementRefactoring wrapped in a correction
 * proposal.
 */
package se.melnenex.sicstus.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelDirective;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RefactoringCorrectionProposal;
import se.melnenex.sicstus.editor.RemoveListElementRefactoring;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class WarningUnusedImport extends ErrorWithFormatArgs {
    private final Term iImportTerm;
    private final Term iImportsTerm;
    private IRegion iTextElementRegion;
    private Term iTextElementTerm;

    public WarningUnusedImport(IError parent, Object[] formatArgs, PrologModelDirective directive, Term importsTerm, Term importTerm) {
        super(parent, formatArgs);
        iImportsTerm = importsTerm;
        iImportTerm = importTerm;
        iTextElementRegion = directive.getRegion();
        iTextElementTerm = directive.getTerm().getTerm();
        // Precondition: importsTerm must read as a list that contains importTerm, the element the
        // proposal removes.
        assert Utils.invariant(Term.asList(importsTerm) != null && Term.asList(importsTerm).contains(importTerm));
    }

    @Override
    public boolean isQuickFixable() {
        return true;
    }

    @Override
    public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
        List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
        PrologLoadUnitModel model = prologAssistContext.getModel();
        IDocument document = prologAssistContext.getDocument();
        assert Utils.expect(model != null);
        assert Utils.expect(document != null);
        // With a null model or document no delete proposal is offered, so the result holds only
        // the parent's proposals.
        if (model != null && document != null) {
            final String name = "Delete the import"; // TODO I18n
            proposals.add(new RefactoringCorrectionProposal(name,
                                                            new RemoveListElementRefactoring(name, iTextElementRegion, iTextElementTerm, iImportsTerm, iImportTerm, model, document)));
        }
        ICompletionProposal[] superProposals = super.collectProposals(prologAssistContext);
        // The parent is expected to offer nothing, so the result is normally just the single
        // delete proposal.
        assert Utils.expect(superProposals != null && superProposals.length == 0);
        Collections.addAll(proposals, superProposals);
        return proposals.toArray(NO_PROPOSALS);
    }
}
