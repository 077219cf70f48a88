/*
 * Builds the refactoring that creates a missing predicate called from a goal. The constructor
 * keeps the goal and its parse context. It also derives per-argument meta information by looking
 * up each goal argument's name in the supplied map. The goal is the only call template.
 * getInsertOffset places the new predicate next to the caller: around the calling directive, or
 * before the first or after the last local clause of the calling predicate. The result is snapped
 * to a line offset, and the fallback offset from the superclass is used otherwise.
 */
package se.melnenex.sicstus.scanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.model.MetaInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.editor.PrologEditor;
import se.melnenex.sicstus.utils.Utils;

public class CreateCalledPredicateRefactoring extends AbstractCreateCalledPredicateRefactoring {

    private final AbstractPrologTextTermVisitor.Context iContext;

    private final Term iGoalTerm;
    private final MetaInfo[] iMetaArguments;

    public CreateCalledPredicateRefactoring(IQualifiedFunctorReference calleePredRef,
                                            AbstractPrologTextTermVisitor.Context context,
                                            Term goalTerm,
                                            IQualifiedFunctorReference callerPredRef,
                                            Term callerTextElementTerm,
                                            Map<IName,MetaInfo> metaArguments,
                                            PrologLoadUnitModel model,
                                            PrologEditor editor)
    {
        super(calleePredRef, model, editor, callerPredRef, callerTextElementTerm, context.getFullFlags());
        assert(Utils.invariant(context != null));

        iContext = context;
        iGoalTerm = goalTerm;

        {
            // The array is created lazily with length iPredRef.getArity(), and indices beyond that
            // length are dropped. For goal p(G, X) with a map entry for G, it becomes [info,
            // null]. It stays null when there is no map, the goal is not compound, or no
            // argument's name matches.
            MetaInfo[] metaArguments2 = null;
            if (metaArguments != null && Term.isCompound(iGoalTerm))
            {
                for (int i = 0, n = iGoalTerm.getArity(); i < n; i++)
                {
                    Term arg = iGoalTerm.getArg(i);
                    MetaInfo metaInfo = metaArguments != null ? metaArguments.get(arg.getName()) : null;
                    if (metaInfo != null)
                    {
                        if (metaArguments2 == null)
                        {
                            metaArguments2 = new MetaInfo[iPredRef.getArity()];
                        }
                        if (i < metaArguments2.length)
                        {
                            metaArguments2[i] = metaInfo;
                        }
                    }
                }
            }
            iMetaArguments = metaArguments2;
        }
    }

    @Override
    protected boolean isMeta()
    {
        // This relies on the array having been sized from the same arity in the constructor. With
        // no array, nothing is meta.
        if (iMetaArguments != null)
        {
            for (int i = 0, arity = iPredRef.getArity(); i < arity; i++)
            {
                if (iMetaArguments[i] != null &&
                    iMetaArguments[i].isMeta())
                    return true;
            }
            return false;
        }
        else
        {
            return false;
        }
    }

    @Override
    public MetaInfo[] getMetaArguments()
    {
        // The stored array is returned directly and may be null.
        return iMetaArguments;
    }

    @Override
    protected List<ITerm> getCallTemplates()
    {
        // The list holds the goal term, or is empty when there is no goal.
        List<ITerm> ret = new ArrayList<ITerm>();
        if (iGoalTerm != null)
            ret.add(iGoalTerm);
        return ret;
    }

    @Override
    public String getName()
    {
        return super.getName();
    }

    public AbstractPrologTextTermVisitor.Context getContext()
    {
        return iContext;
    }

    @Override
    public org.eclipse.ltk.core.refactoring.Change createChange(org.eclipse.core.runtime.IProgressMonitor pm) throws org.eclipse.core.runtime.CoreException, org.eclipse.core.runtime.OperationCanceledException
    {
        return super.createChange(pm);
    }

    @Override
    protected int getInsertOffset(boolean preferBefore) throws CoreException
    {
        // The fallback is also the upper bound that the final offset is expected not to exceed.
        final int fallbackInsertOffset = getFallbackInsertOffset();
        Term callerTextElementTerm = getCallerTextElementTerm();
        IQualifiedFunctorReference callerPredRef = getCallerPredRef();
        PrologLoadUnitModel model = getModel();
        int insertAfter = -1;
        int insertBefore = -1;
        {
            int insertOffset;

            // A call from a directive body is placed relative to the directive term, not relative
            // to any predicate.
            boolean callFromDirective =
                getContext().hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY);
            if (callFromDirective)
            {
                if (callerTextElementTerm != null)
                {
                    boolean inInitialization =
                        getContext().hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_INITIALIZATION);
                    // The new predicate goes after the directive only when the call is inside an
                    // initialization, iInsertAfterInitialization is set and preferBefore is false.
                    // In every other case it goes before the directive.
                    if (inInitialization && iInsertAfterInitialization &&
                        !preferBefore)
                    {
                        insertAfter = callerTextElementTerm.getExclusiveEnd();
                    }
                    else
                    {
                        insertBefore = callerTextElementTerm.getOffset();
                    }
                }
            }
            else if (callerPredRef != null)
            {
                PrologModelClause firstCallerClause = null;
                PrologModelClause lastCallerClause = null;
                PrologModelPredicate pred = model.getLocalPredicate(callerPredRef);
                // Only clauses from this load unit's model count. The first and last of these
                // bound the local caller definition.
                for (PrologModelClause clause : pred.getClauses())
                {
                    if (clause.getModel() == model)
                    {
                        if (firstCallerClause == null)
                            firstCallerClause = clause;
                        lastCallerClause = clause;
                    }
                }
                if (preferBefore)
                {
                    if (firstCallerClause != null)
                    {
                        insertBefore = firstCallerClause.getOffset();
                    }
                }
                else
                {
                    if (lastCallerClause != null)
                    {
                        insertAfter = lastCallerClause.getExclusiveEnd();
                    }
                }
            }
            // An insert-after position snaps to a line offset from getFirstSafeLineOffset. A
            // negative result falls back, but 0 is accepted.
            if (insertAfter >= 0)
            {
                int bol = model.getFirstSafeLineOffset(insertAfter);
                insertOffset = bol < 0 ? fallbackInsertOffset : bol;
            }
            else if (insertBefore >= 0)
            {
                // An insert-before position falls back unless the line offset is strictly
                // positive, so a result of 0 falls back here.
                int bol = model.getLastSafeLineOffset2(insertBefore);
                insertOffset = bol > 0 ? bol : fallbackInsertOffset;
            }
            else
            {
                // This case covers a directive with no caller text element, a missing caller
                // reference, and a caller with no local clauses on the chosen side.
                insertOffset = fallbackInsertOffset;
            }

            assert(Utils.invariant(insertOffset >= 0));
            assert(Utils.expect(insertOffset <= fallbackInsertOffset));
            return insertOffset;
        }
    }

}
