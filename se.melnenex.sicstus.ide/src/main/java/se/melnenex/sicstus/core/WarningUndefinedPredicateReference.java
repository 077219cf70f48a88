/*
 * Warns about an undefined predicate referred to from a directive and offers to create it via
 * CreateReferencedPredicateRefactoring. The context bits are fixed at construction from the kind
 * of caller element. The proposal's priority is raised when the file's single module exports the
 * missing predicate. Import proposals from WarningUndefinedPredicate follow it.
 */
package se.melnenex.sicstus.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.model.IModuleInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelDirective;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.scanner.AbstractCreateCalledPredicateRefactoring;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.CreatePredicateProposal;
import se.melnenex.sicstus.scanner.CreateReferencedPredicateRefactoring;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class WarningUndefinedPredicateReference extends WarningUndefinedPredicate {

    /**
     * Context flags for the refactoring: CONTEXT_DIRECTIVE_BODY for a directive caller, otherwise
     * 0.
     */
    private final long iContextBits;

    public WarningUndefinedPredicateReference(IError parent,
                                              IQualifiedFunctorReference predRef,
                                              Term faIndicator,
                                              PrologModelTextElement callerModelElement) {
        this(parent, predRef, faIndicator, callerModelElement, IProblemRequestor.EMPTY_FORMAT_ARGS);
    }

    public WarningUndefinedPredicateReference(IError parent,
                                              IQualifiedFunctorReference predRef,
                                              Term faIndicator,
                                              PrologModelTextElement callerModelElement,
                                              Object[] formatArgs) {
        super(parent, predRef, callerModelElement, formatArgs);
        long contextBits = 0;
        // Only directive callers are expected. Any other element hits the unexpected assertion and
        // keeps no context bits.
        if (callerModelElement instanceof PrologModelDirective) {
            contextBits |= AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY;
        }
        else {
            assert Utils.unexpected();
        }
        iContextBits = contextBits;
    }

    @Override
    public boolean isQuickFixable() {
        return true;
    }

    @Override
    public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
        PrologLoadUnitModel model = prologAssistContext.getModel();
        List <ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
        if (model != null) {
            AbstractCreateCalledPredicateRefactoring refactoring = new CreateReferencedPredicateRefactoring(getPredRef(), this.iContextBits, getCallerPredRef(), getCallerModelTerm(),
                                                                                                            model, prologAssistContext.getEditor());
            // The base priority of 100 rises to 300 when the module exports the missing reference.
            // Example: in a file whose module exports foo/2, a reference to foo/2 gets 300, which
            // puts it ahead of the import proposals at 200.
            int priority = 100; // may change at end
            {
                IModuleInfo[] modules = model.getDefinedModules();
                // Files with no defined module, or with more than one, keep priority 100.
                if (modules != null && modules.length == 1) {
                    IModuleInfo module = modules[0];
                    for (IQualifiedFunctorReference export : module.getExports()) {
                        // Stops at the first match, so the bonus is added only once.
                        if (export.equals(getPredRef())) {
                            priority += 200; // goes to top of list
                            break;
                        }
                    }
                }
            }
            proposals.add(new CreatePredicateProposal("Create a new predicate", refactoring, priority));
        }
        {
            // Superclass import proposals follow the create proposal.
            ICompletionProposal[] superProposals = super.collectProposals(prologAssistContext);
            Collections.addAll(proposals, superProposals);
        }
        return proposals.toArray(NO_PROPOSALS);
    }

}
