/*
 * Warns about a goal that calls an undefined predicate. It carries the goal, its visitor context
 * and the meta-argument map, which the quick fix needs to build a
 * CreateCalledPredicateRefactoring. The message argument shows the reference in DCG notation when
 * the context is a DCG one. The create proposal comes first, followed by the import proposals from
 * WarningUndefinedPredicate.
 */
package se.melnenex.sicstus.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

import se.melnenex.sicstus.core.model.MetaInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.scanner.AbstractCreateCalledPredicateRefactoring;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.CreateCalledPredicateRefactoring;
import se.melnenex.sicstus.scanner.CreatePredicateProposal;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class WarningUndefinedPredicateCall extends WarningUndefinedPredicate {
    private final Term iGoal;
    private final AbstractPrologTextTermVisitor.Context iContext;
    private final Map<IName, MetaInfo> iMetaArguments;

    public WarningUndefinedPredicateCall(IError parent,
                                     PrologModelTextElement callerModelElement,
                                     Term goal,
                                     AbstractPrologTextTermVisitor.Context context,
                                     IQualifiedFunctorReference predRef,
                                         Map<IName, MetaInfo> metaArguments) {
        // The format argument is computed before super runs, so prettyRef must be static and
        // cannot use instance fields.
        super(parent, predRef, callerModelElement, new Object[]{ prettyRef(predRef, context) });
        iGoal = goal;
        // prettyRef has already dereferenced context in the super call, so a null context would
        // fail there before this check.
        assert Utils.invariant(context != null);
        iContext= context;
        iMetaArguments = metaArguments;
    }

    /**
     * In a DCG context, a reference with arity 2 or more is shown with the two hidden arguments
     * removed. Example: lists:foo/3 appears as lists:foo//1, and without a module as foo//1. The
     * text is built in toString of an anonymous object, so it is recomputed each time toString is
     * called. A DCG reference below arity 2, and every other case, returns predRef itself.
     */
    private static Object prettyRef(final IQualifiedFunctorReference predRef,
                                    final AbstractPrologTextTermVisitor.Context context) {
        if (context.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DCG) &&
            predRef.getArity() >= 2) {
            // return the name in DCG form, Name//Arity
            return new Object() {
                @Override public String toString() {
                    IName module = predRef.getModule();
                    IName name = predRef.getName();
                    int dcgArity = predRef.getArity()-2;
                    return (module != null ? module + ":" : "")+name+"//"+
                        dcgArity;
                }
            };
        }
        else {
            return predRef;
        }
    }

    public Term getGoal() {
        return iGoal;
    }

    public AbstractPrologTextTermVisitor.Context getContext() {
        return iContext;
    }

    public Map<IName, MetaInfo> getMetaArguments() {
        return iMetaArguments;
    }

    @Override
    public boolean isQuickFixable() {
        // A create proposal is offered whenever a model is available.
        return true;
    }

    @Override
    public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
        List <ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
        PrologLoadUnitModel model = prologAssistContext.getModel();
        if (model != null) {
            // All data captured at construction, including the caller's predicate and term, goes
            // to the refactoring together with the model and editor.
            AbstractCreateCalledPredicateRefactoring refactoring = new CreateCalledPredicateRefactoring(getPredRef(), getContext(), getGoal(), getCallerPredRef(), getCallerModelTerm(),
                                                                                                        getMetaArguments(),
                                                                                                        model, prologAssistContext.getEditor());
            proposals.add(new CreatePredicateProposal("Create a new predicate", refactoring));
        }
        {
            ICompletionProposal[] superProposals = super.collectProposals(prologAssistContext);
            Collections.addAll(proposals, superProposals);
        }
        return proposals.toArray(NO_PROPOSALS);
    }

}
