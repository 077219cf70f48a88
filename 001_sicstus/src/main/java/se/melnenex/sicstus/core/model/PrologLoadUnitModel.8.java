/*
 * Checks clause goals for two kinds of static warnings and reports them through reportLateError.
 * The cut check merges a predicate's inferred and declared GoalDomains, asks for each head
 * argument whether the domains treat it as an output position, applies several exemptions, and
 * reports each position at most once via a BitSet held by goalVisitorParameters, followed by one
 * summary red-cut warning per call. The three-argument goal check classifies the second argument
 * as a compound, then the first as an integer index, then compares the selected subterm with the
 * third argument. It uses a hasWarned flag so each goal gets at most one diagnostic, with the
 * earliest failing check winning.
 */
package se.melnenex.sicstus.core.model;
import com.github.krukow.clj_lang.PersistentHashSet;
import java.math.BigInteger;
import java.util.BitSet;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.WarningRedCut;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IntegerTerm;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider
{
    /**
     * Warns when a clause head unifies an output argument position before a cut, since such a cut
     * can change the predicate's meaning. It returns silently whenever there is no clause, no
     * domains or no head to inspect.
     */
    public void reportGoalWarnings_cut(Term goal, AbstractPrologTextTermVisitor.Context context, GoalVisitorParameters goalVisitorParameters)
    {
        // Cuts in a local-cut context are never checked.
        if (context.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_LOCAL_CUT))
            return;
        PrologModelClause clause = goalVisitorParameters.getClause();
        if (clause == null)
            return;
        PrologModelPredicate pred = clause.getPredicate();
        PersistentHashSet<GoalDomain> inferredDomains = ModeAnalyzer.getPredicateDomain(pred);
        PersistentHashSet<GoalDomain> declaredDomains = ModeAnalyzer.getDeclaredDomain(pred);
        PersistentHashSet<GoalDomain> domains;
        // The domain set is the union of inferred and declared domains. cons on the persistent set
        // returns a new set and leaves inferredDomains unchanged. If both sources are null,
        // domains stays null and the method returns below.
        if (inferredDomains == null)
            domains = declaredDomains;
        else if (declaredDomains != null)
        {
            PersistentHashSet<GoalDomain> tmp = inferredDomains;
            for (GoalDomain d : declaredDomains)
                tmp = tmp.cons(d);
            domains = tmp;
        }
        else
            domains = inferredDomains;
        if (domains == null)
            return;
        Term head = clause.getHead();
        if (head == null)
            return;
        boolean isDeclaredRedCut = false;
        boolean isInferredRedCut = false;
        int predArity = pred.getArity();
        // A DCG head shows two fewer arguments than the predicate's arity. For example, a DCG head
        // p(X) belongs to a predicate of arity 3.
        assert Utils.invariant(predArity == (clause.isDCG() ? head.getArity()+2 : head.getArity()));
        BitSet reportedPositions = goalVisitorParameters.getWarnedAboutOutputArgumentPositions();
        // Only the visible head arguments are scanned, so the two extra DCG positions are never
        // checked.
        for (int i = 0, n = head.getArity(); i < n; i++)
        {
            Boolean declaredOutput = null;
            Term arg = head.getArg(i);
            if (arg == null) continue;
            {
                boolean isOutputArgumentPosition = false;
                boolean isExportedOutputArgumentPosition = false;
                boolean isNonOutputArgumentPosition = false;
                // A position can be output in some domains and non-output in others, so all three
                // flags are gathered across every domain before deciding.
                for (GoalDomain d : domains)
                {
                    assert d.getArity() >= predArity;
                    if (d.isOutputArgumentPosition(i))
                    {
                        isOutputArgumentPosition = true;
                        if (d.isExportedOutputArgumentPosition(i))
                        {
                            isExportedOutputArgumentPosition = true;
                        }
                    }
                    else
                    {
                        isNonOutputArgumentPosition = true;
                    }
                }
                // declaredOutput stays null when no domain marks the position as output, which
                // skips the whole reporting block below. It becomes FALSE when the output status
                // is only inferred, and TRUE when at least one declared domain marks the position.
                if (isOutputArgumentPosition)
                {
                    declaredOutput = Boolean.FALSE;
                    if (declaredDomains != null)
                    {
                        for (GoalDomain dd : declaredDomains)
                        {
                            assert dd.getArity() >= predArity;
                            if (dd.isOutputArgumentPosition(i))
                            {
                                declaredOutput = Boolean.TRUE;
                                break;
                            }
                        }
                    }
                }
                boolean suppressWarning = false;
                // Predicates declared not steadfast never get this warning for any position.
                if (pred.isDeclaredNotSteadfast())
                    suppressWarning = true;
                // Suppression by preference applies only when every domain agrees the position is
                // output and none of those domains marks it exported. Exported output positions
                // keep the warning regardless of the preference.
                if (!suppressWarning && ! isNonOutputArgumentPosition)
                {
                    // Every domain treats this position as output
                    if (isExportedOutputArgumentPosition)
                    {
                            assert Utils.noop();
                        // conservatively warn
                    }
                    else
                    {
                        if (getPreferenceStore().getBoolean(PreferenceConstants.P_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT_CONSERVATIVE_WARNINGS))
                            suppressWarning = true;
                    }
                }
                if (declaredOutput != null)
                {
                    boolean isOK = suppressWarning;
                    // A head variable at its first occurrence binds nothing when unified, so it is
                    // exempt. The exemption is lost if the same variable name also appears in a
                    // later head argument. For example, in p(X, f(X)) position 0 is still
                    // reported.
                    if (!isOK && arg.isVariable() && goalVisitorParameters.getTermVarInfo().isFirstOccurrence(arg))
                    {
                        boolean unifiedLater = false;
                        for (int j = i + 1; j < n; j++) {
                            if (Term.variableNames(head.getArg(j)).contains(arg.getName())) {
                                unifiedLater = true;
                                break;
                            }
                        }
                        isOK = !unifiedLater;
                            assert Utils.noop();
                    }
                    // For predicates with block declarations, positions that ModeAnalyzer reports
                    // as block input positions are exempt.
                    if (!isOK && pred.isDeclaredBlock())
                    {
                        if (ModeAnalyzer.blockInputArgumentPositions(pred).get(i))
                            isOK = true;
                    }
                    if (!isOK)
                    {
                        // The BitSet records positions already reported, so repeated calls sharing
                        // these parameters warn once per position. The red-cut flags below are
                        // still set on every call.
                        if (!reportedPositions.get(i))
                        {
                            reportedPositions.set(i);
                            // For inferred-only output, the message is chosen by priority. A
                            // domain that is both declared and exported comes first, then declared
                            // and exported in different domains, then declared only, then exported
                            // only, and finally plain inferred. Exported predicates always get the
                            // exported-inferred error, whichever branch fires.
                            if (!declaredOutput)
                            {
                                boolean isOutput = false;
                                boolean isDeclaredOutput = false;
                                boolean isExportedOutput = false;
                                boolean isDeclaredExportedOutput = false;
                                for (GoalDomain d : domains)
                                {
                                    assert d.getArity() >= predArity;
                                    if (d.isOutputArgumentPosition(i))
                                        isOutput = true;
                                    if (d.isDeclaredOutputArgumentPosition(i))
                                        isDeclaredOutput = true;
                                    if (d.isExportedOutputArgumentPosition(i))
                                        isExportedOutput = true;
                                    if (d.isDeclaredOutputArgumentPosition(i) && d.isExportedOutputArgumentPosition(i))
                                        isDeclaredExportedOutput = true;
                                }
                                // Reaching this point required at least one domain to mark
                                // position i as output.
                                assert Utils.invariant(isOutput);
                                boolean reported = false;
                                if (! reported && isDeclaredExportedOutput)
                                {
                                    IError error = pred.isExported() ? IProblemRequestor.E_EXPORTED_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT
                                                : IProblemRequestor.E_CALLED_EXPORTED_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT;
                                    // The position is reported 1-based, so i = 0 appears as 1.
                                    reportLateError(new WarningRedCut(error, domains, clause, goal, new Object[]{Integer.valueOf(i+1)}), arg, head, goalVisitorParameters.getProblemRequestor());
                                    reported = true;
                                }
                                if (! reported && isDeclaredOutput && isExportedOutput)
                                {
                                    IError error = pred.isExported() ? IProblemRequestor.E_EXPORTED_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT
                                                : IProblemRequestor.E_CALLED_EXPORTED_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT;
                                    reportLateError(new WarningRedCut(error, domains, clause, goal, new Object[]{Integer.valueOf(i+1)}), arg, head, goalVisitorParameters.getProblemRequestor());
                                    reported = true;
                                }
                                if (! reported && isDeclaredOutput)
                                {
                                    IError error = pred.isExported() ? IProblemRequestor.E_EXPORTED_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT
                                                : IProblemRequestor.E_CALLED_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT;
                                    reportLateError(new WarningRedCut(error, domains, clause, goal, new Object[]{Integer.valueOf(i+1)}), arg, head, goalVisitorParameters.getProblemRequestor());
                                    reported = true;
                                }
                                if (! reported && isExportedOutput)
                                {
                                    IError error = pred.isExported() ? IProblemRequestor.E_EXPORTED_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT
                                                : IProblemRequestor.E_CALLED_EXPORTED_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT;
                                    reportLateError(new WarningRedCut(error, domains, clause, goal, new Object[]{Integer.valueOf(i+1)}), arg, head, goalVisitorParameters.getProblemRequestor());
                                    reported = true;
                                }
                                assert !reported || Utils.noop();
                                if (! reported)
                                {
                                    // inferred
                                    IError error = pred.isExported() ? IProblemRequestor.E_EXPORTED_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT
                                                    : IProblemRequestor.E_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT;
                                    reportLateError(new WarningRedCut(error, domains, clause, goal, new Object[]{Integer.valueOf(i+1)}), arg, head, goalVisitorParameters.getProblemRequestor());
                                    reported = true;
                                }
                            }
                            else
                            {
                                // Here declaredOutput is TRUE, so the declared-output error is
                                // used, with the exported variant when the predicate is exported.
                                IError error = pred.isExported() ?
                                        (declaredOutput.booleanValue() ? IProblemRequestor.E_EXPORTED_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT : IProblemRequestor.E_EXPORTED_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT)
                                        : (declaredOutput.booleanValue() ? IProblemRequestor.E_DECLARED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT : IProblemRequestor.E_INFERRED_OUTPUT_ARGUMENT_POSITION_UNIFIED_BEFORE_CUT);
                                reportLateError(new WarningRedCut(error, domains, clause, goal, new Object[]{Integer.valueOf(i+1)}), arg, head, goalVisitorParameters.getProblemRequestor());
                            }
                        }
                        // The reference comparison works because declaredOutput is only ever
                        // assigned the Boolean.TRUE or Boolean.FALSE constants.
                        if (Boolean.TRUE == declaredOutput)
                            isDeclaredRedCut = true;
                        else
                            isInferredRedCut = true;
                    }
                }
            }
        }
        // One summary warning is issued per call if any position failed. A declared failure takes
        // precedence over an inferred one when choosing the message.
        if (isDeclaredRedCut || isInferredRedCut)
        {
            IError error = pred.isExported() ?
                                (isDeclaredRedCut ? IProblemRequestor.E_DECLARED_MODE_RED_CUT_EXPORTED :
                                                    IProblemRequestor.E_INFERRED_MODE_RED_CUT_EXPORTED)
                                : (isDeclaredRedCut ? IProblemRequestor.E_DECLARED_MODE_RED_CUT :
                                                      IProblemRequestor.E_INFERRED_MODE_RED_CUT);
            // Unlike the per-position warnings, which are anchored at the head argument, this one
            // is anchored at the cut goal and names the clause's predicate reference.
            reportLateError(new WarningRedCut(error, domains, clause, goal, new Object[]{clause.getPredRef()}), goal, goalVisitorParameters.getProblemRequestor());
        }
    }

    /**
     * Statically checks a three-argument goal whose first argument is used as a 1-based index into
     * the compound second argument, and whose selected subterm is compared with the third
     * argument.
     */
    private void reportGoalWarnings_arg(Term goal, AbstractPrologTextTermVisitor.Context context, GoalVisitorParameters goalVisitorParameters)
    {
        // Both the context-adjusted arity and the raw arity must be 3; otherwise no checks run.
        int arity = context.adjustArity(goal.getArity());
        if (arity != 3)
            return;
        if (goal.getArity() != 3)
            return;
        Term argNoArgTerm = null;
        Term compoundArgTerm = null;
        Term argArgTerm = null;
        int argNo = -1;
        int termArity = -1;
        Term compoundArgArg = null;
        // Because every report is guarded by hasWarned, the order of checks decides which single
        // problem is reported: second argument first, then first argument, then the index range,
        // then unifiability.
        boolean hasWarned = false;
        if (goal.getArity() >= 1)
            argNoArgTerm = goal.getArg(0);
        if (goal.getArity() >= 2)
            compoundArgTerm = goal.getArg(1);
        if (goal.getArity() >= 3)
            argArgTerm = goal.getArg(2);
        // A second argument that is definitely unbound at runtime is reported as unbound, and
        // termArity stays -1 (unknown).
        if (isDefinitelyUnboundVariableAtRuntime(compoundArgTerm, context, goalVisitorParameters.getTermVarInfo()))
        {
            if (! hasWarned)
            {
                hasWarned = true;
                reportLateError(IProblemRequestor.E_IS_UNBOUND, compoundArgTerm, goal, goalVisitorParameters.getProblemRequestor());
            }
        }
        else if (MetaInfo.isMetaArgumentVariable(compoundArgTerm, goalVisitorParameters.getHeadMetaArgs()))
        {
            // A meta-argument variable is given termArity 2 for the later range check.
            termArity = 2;
        }
        else if (compoundArgTerm != null && ! compoundArgTerm.isVariable())
        {
            // An atomic non-variable second argument is reported as an invalid compound. A
            // variable that is not definitely unbound leaves termArity unknown.
            if (Term.isCompound(compoundArgTerm))
                termArity = compoundArgTerm.getArity();
            else
            {
                if (! hasWarned)
                {
                    hasWarned = true;
                    reportLateError(IProblemRequestor.E_INVALID_COMPOUND_ARGUMENT, compoundArgTerm, goal, goalVisitorParameters.getProblemRequestor());
                }
            }
        }
        else
        {
                assert Utils.noop();
        }
        // An integer index from 0 to 255 is accepted into argNo. Above 255 the goal is reported as
        // one that will fail; a negative value is reported as invalid with the range 0..255. For
        // example, 300 gives the will-fail warning and -1 gives the invalid-integer warning.
        if (argNoArgTerm instanceof IntegerTerm)
        {
            BigInteger i = ((IntegerTerm) argNoArgTerm).getBigInteger();
            if (i != null)
            {
                if (i.signum() >= 0)
                {
                    if (i.compareTo((BigInteger.valueOf(255L))) <= 0)
                        argNo = i.intValue();
                    else if (! hasWarned)
                    {
                        hasWarned = true;
                        reportLateError(IProblemRequestor.E_WILL_FAIL, goal, goalVisitorParameters.getProblemRequestor());
                    }
                }
                else if (! hasWarned)
                {
                    hasWarned = true;
                    reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_INVALID_INTEGER_ARGUMENT, Integer.valueOf(0), Integer.valueOf(255)), argNoArgTerm, goal, goalVisitorParameters.getProblemRequestor());
                }
            }
            else
                assert Utils.unexpected();
        }
        else if (isDefinitelyUnboundVariableAtRuntime(argNoArgTerm, context, goalVisitorParameters.getTermVarInfo()))
        {
            if (! hasWarned)
            {
                hasWarned = true;
                reportLateError(IProblemRequestor.E_IS_UNBOUND, argNoArgTerm, goal, goalVisitorParameters.getProblemRequestor());
            }
        }
        else if (MetaInfo.isMetaArgumentVariable(argNoArgTerm, goalVisitorParameters.getHeadMetaArgs()))
        {
            if (! hasWarned)
            {
                hasWarned = true;
                reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_INVALID_INTEGER_ARGUMENT, Integer.valueOf(0), Integer.valueOf(255)), argNoArgTerm, goal, goalVisitorParameters.getProblemRequestor());
            }
        }
        else if (argNoArgTerm != null && ! argNoArgTerm.isVariable())
        {
            if (! hasWarned)
            {
                hasWarned = true;
                reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_INVALID_INTEGER_ARGUMENT, Integer.valueOf(0), Integer.valueOf(255)), argNoArgTerm, goal, goalVisitorParameters.getProblemRequestor());
            }
        }
        else
            assert Utils.noop();
        // argNo stays -1 unless a valid integer index was found, so the remaining checks only run
        // for literal indices.
        if (argNo >= 0)
        {
            // Index 0 never selects an argument, so the goal is reported as one that will fail.
            if (argNo == 0)
            {
                if (! hasWarned)
                {
                    hasWarned = true;
                    reportLateError(IProblemRequestor.E_WILL_FAIL, goal, goalVisitorParameters.getProblemRequestor());
                }
            }
            else
            {
                // An index beyond a known arity fails. For example, index 3 on f(a,b) is reported.
                // When termArity is unknown (-1), this check is skipped.
                if (termArity > 0)
                    if (argNo > termArity)
                        if (! hasWarned)
                        {
                            hasWarned = true;
                            reportLateError(IProblemRequestor.E_WILL_FAIL, goal, goalVisitorParameters.getProblemRequestor());
                        }
                // The subterm is extracted only when the second argument really is a compound of
                // that arity. The 1-based index becomes 0-based, so index 2 on f(a,b) selects b.
                if (argNo > 0)
                    if (argNo <= termArity)
                        if (Term.isCompound(compoundArgTerm, termArity))
                            compoundArgArg = compoundArgTerm.getArg(argNo - 1);
            }
        }
        // If the selected subterm and the third argument cannot unify, the goal fails. For
        // example, index 1 on f(a) compared with b is reported as a will-fail goal.
        if (compoundArgArg != null && argArgTerm != null && PrologLoadUnitModelManager.notUnifiable(compoundArgArg, argArgTerm, goalVisitorParameters.getTermVarInfo(), goalVisitorParameters.getHeadMetaArgs(), 5))
            if (! hasWarned)
            {
                hasWarned = true;
                reportLateError(IProblemRequestor.E_WILL_FAIL, goal, goalVisitorParameters.getProblemRequestor());
            }
    }
}
