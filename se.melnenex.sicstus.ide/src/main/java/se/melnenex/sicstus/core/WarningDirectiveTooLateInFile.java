/*
 * Records a warning that a directive appears after an element it has to precede, and offers a
 * quick fix that moves the directive earlier. The constructor keeps identifiers for the directive
 * and the target element rather than the model objects. collectProposals later resolves those
 * identifiers against the model of the assist context, through getMustGoBeforeThisElement. It
 * builds a MoveDirectiveEarlier refactoring only when both lookups succeed, and appends the
 * superclass proposals after its own.
 */
package se.melnenex.sicstus.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelDirective;
import se.melnenex.sicstus.core.model.PrologModelElement;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RefactoringCorrectionProposal;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.utils.Utils;

public class WarningDirectiveTooLateInFile extends ErrorWithFormatArgs {

    /**
     * Key for finding the directive again in whichever model the assist context supplies; built
     * from a directive the constructor asserts is non-null.
     */
    private final PrologLoadUnitModel.DirectiveIdentifier iDirectiveIdentifier;
    /**
     * Set only when the target element is a PrologModelTextElement, otherwise null; it takes
     * precedence over iMustGoBeforeThisPredicate when the target is resolved.
     */
    private final PrologLoadUnitModel.IModelElementIdentifier iMustGoBeforeThisElementIdentifier;
    /**
     * Set only when the target is a PrologModelPredicate, and used as the fallback lookup when no
     * element identifier exists. If the element is neither kind, both target fields are null and
     * no move is ever offered.
     */
    private final IQualifiedFunctorReference iMustGoBeforeThisPredicate;

    public WarningDirectiveTooLateInFile(IError parent,
                                         PrologModelDirective directive,
                                         PrologModelElement mustGoBeforeThisElement,
                                         Object[] formatArgs) {
        super(parent, formatArgs);
        assert(Utils.invariant(directive != null));
        iDirectiveIdentifier = PrologLoadUnitModel.DirectiveIdentifier.create(directive);
        final PrologLoadUnitModel.IModelElementIdentifier identifier;
        // The two instanceof tests are independent, so an element of both kinds fills both fields,
        // while one matching neither leaves both null.
        if (mustGoBeforeThisElement instanceof PrologModelTextElement) {
            identifier = PrologLoadUnitModel.createElementIdentifier((PrologModelTextElement) mustGoBeforeThisElement);
        } else {
            identifier = null;
        }
        final IQualifiedFunctorReference predRef;
        if (mustGoBeforeThisElement instanceof PrologModelPredicate) {
            predRef = ((PrologModelPredicate) mustGoBeforeThisElement).getPredRef();
        } else {
            predRef = null;
        }
        iMustGoBeforeThisElementIdentifier = identifier;
        iMustGoBeforeThisPredicate = predRef;
    }

    public WarningDirectiveTooLateInFile(IError parent,
                                         PrologModelDirective directive,
                                         PrologModelElement mustGoBeforeThisElement) {
        this(parent, directive, mustGoBeforeThisElement, NO_FORMAT_ARGS);
    }

    @Override
    public boolean isQuickFixable() {
        return true;
    }

    @Override
    public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
        final List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
        final PrologLoadUnitModel model = prologAssistContext.getModel();
        {
            // Without a model or a document nothing can be resolved or edited, so only the
            // superclass proposals are returned.
            if (model != null) {
                final IDocument document = prologAssistContext.getDocument();
                assert(Utils.expect(document != null));
                if (document != null) {
                    final PrologModelDirective directive = model.getDirective(iDirectiveIdentifier);
                    // Re-resolves the stored identifiers. A null from either lookup skips the
                    // proposal; the asserts only report it when assertions are enabled.
                    final PrologModelElement mustGoBeforeThisElement = getMustGoBeforeThisElement(model);
                    assert(Utils.expect(directive != null));
                    assert(Utils.expect(mustGoBeforeThisElement != null));
                    if (mustGoBeforeThisElement != null && directive != null) {
                        // The refactoring edits a single model, so the directive and the target
                        // must both belong to the model it is given.
                        assert(Utils.invariant(directive.getModel() == model));
                        assert(Utils.invariant(mustGoBeforeThisElement.getModel() == model));
                        final MoveElementRefactoring refactoring 
                            = new MoveDirectiveEarlier("Move the directive earlier in the file",
                                                       directive,
                                                       model, 
                                                       prologAssistContext.getEditor(),
                                                       document, 
                                                       mustGoBeforeThisElement,
                                                       prologAssistContext);
                        proposals.add(new RefactoringCorrectionProposal("Move the directive",
                                                                        refactoring));
                    }
                }
            }
        }
        // The superclass is expected to contribute nothing here, but its array is still appended
        // so that any proposals it does return are kept.
        final ICompletionProposal[] superProposals = super.collectProposals(prologAssistContext);
        assert(Utils.expect(superProposals != null && superProposals.length == 0));
        Collections.addAll(proposals, superProposals);
        return proposals.toArray(NO_PROPOSALS);
    }

    /**
     * Resolves the target against the given model: the element identifier first, then the local
     * predicate by functor reference, otherwise null.
     */
    private PrologModelElement getMustGoBeforeThisElement(PrologLoadUnitModel model) {
        final PrologModelElement tmp;
        if (iMustGoBeforeThisElementIdentifier != null) {
            tmp = model.getElement(iMustGoBeforeThisElementIdentifier);
        } else if (iMustGoBeforeThisPredicate != null) {
            tmp = model.getLocalPredicate(iMustGoBeforeThisPredicate);
        } else {
            tmp = null;
        }
        return tmp;
    }

    public PrologLoadUnitModel.DirectiveIdentifier getDirectiveIdentifier() {
        return iDirectiveIdentifier;
    }

    public PrologLoadUnitModel.IModelElementIdentifier getMustGoBeforeThisElementIdentifier() {
        return iMustGoBeforeThisElementIdentifier;
    }

    public IQualifiedFunctorReference getMustGoBeforeThisPredicate() {
        return iMustGoBeforeThisPredicate;
    }

}
