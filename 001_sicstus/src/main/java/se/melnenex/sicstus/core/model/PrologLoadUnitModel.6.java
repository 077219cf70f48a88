/*
 * Checks one body goal of a Prolog clause or directive and reports problems through the problem
 * requestor carried in GoalVisitorParameters. Early errors cover malformed DCG terminal lists,
 * variables that are surely unbound at call time, and terms that cannot be goals. Everything else
 * is first resolved to a qualified predicate reference, which then drives several warnings:
 * deprecated calls, meta arguments that the context supplies, meta_predicate or inline directives
 * that come after the call, format arguments, and undefined or unimported predicates. Last come
 * the checks on meta arguments used from the clause head and the name-specific goal warnings.
 * GoalVisitorParameters also carries state shared across goals: the set of predicates already
 * reported undefined and the head meta-argument map.
 */
package se.melnenex.sicstus.core.model;
import com.github.krukow.clj_lang.PersistentHashSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IRegion;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.WarningDirectiveTooLateInFile;
import se.melnenex.sicstus.core.WarningUndefinedPredicateCall;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider {
    /**
     * Names whose goals also get reportGoalWarningsSpecific; it is consulted only for static
     * names, after all other checks.
     */
    private static final PersistentHashSet<IName> cSpecificGoalWarningsNames;
    /**
     * Supplies the attribute names and the per-builtin attribute lists used to detect deprecated
     * builtins that do not resolve to a model predicate.
     */
    private PrologCore.DevSysInfo devSysInfo;
    /**
     * Sentinel that means "not resolved yet", kept apart from null, which resolveReferenceResolve
     * uses for "no resolution"; compared by identity.
     */
    private static final IQualifiedFunctorReference NOT_A_REFERENCE;

    /**
     * Reports only as side effects through reportEarlyError and reportLateError and returns
     * nothing; the model must already be initialized.
     */
    private void reportGoalWarnings(IName goalName, int goalArity, AbstractPrologTextTermVisitor.Context context, Term goal, GoalVisitorParameters goalVisitorParameters) {
        assert Utils.expect(isInitialized());
        // A negative arity means there is no goal to check, so nothing is reported.
        if (goalArity < 0) {
            return;
        }

        final IProgressMonitor progressMonitor = goalVisitorParameters.getProgressMonitor();

        // moduleContext is the explicit module when the context has one; otherwise it is null, and
        // unknownModuleContext tells "module unknown" apart from "no module given".
        final IName moduleContext;
        final boolean unknownModuleContext;
        {
            final IName contextModule = context.getModule();
            if (contextModule != null) {
                moduleContext = contextModule;
                unknownModuleContext = false;
            } else {
                moduleContext = contextModule;
                unknownModuleContext = context.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_MODULE_UNKNOWN);
            }
        }
        // Prefers the name region so the marker sits on the functor; without any region no late
        // error could be placed, so the goal is skipped.
        IRegion culpritRegion = goal.getNameRegion();
        if (culpritRegion == null) {
            // Fall back to the region of the whole goal
            culpritRegion = goal.getRegion();
            if (culpritRegion == null) {
                assert Utils.tellme();
                return;
            }
        }
        assert culpritRegion != null;

        // Recovered goals get no diagnostics, including the early errors below.
        if (goal.isRecovered()) {
            return;
        }

        // Inside a DCG body a '.'/2 term or [] is a list of terminals rather than a goal, so the
        // only check is that Term.asList can turn it into a list.
        if ((Term.isCompound(goal, Name.FULL_STOP, 2) || Term.isAtom(goal, Name.EMPTY_LIST)) && context.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DCG)) {
            assert Utils.noop();
            //terminals list
            if (Term.asList(goal) == null) {
                this.reportEarlyError(IProblemRequestor.E_INVALID_TERMINALS_LIST,
                        goal, goalVisitorParameters.getProblemRequestor());
            }
        } else {
            final IName name;
            final int arity;
            boolean impliedCall;
            // A callable goal is checked under its own name and arity.
            if (goal.isCallable()) {
                impliedCall = false;
                name = goalName;
                arity = goalArity;
            } else if (goal.isVariable()) {
                if (isDefinitelyUnboundVariableAtRuntime(goal, context, goalVisitorParameters.getTermVarInfo())) {
                    //variable goal
                    this.reportEarlyError(IProblemRequestor.E_INVALID_GOAL,
                            goal, goalVisitorParameters.getProblemRequestor());
                    return;
                }
                impliedCall = true;
                name = Name.CALL;
                arity = 1 + goalArity;
            } else {
                //invalid goal
                this.reportEarlyError(IProblemRequestor.E_INVALID_GOAL,
                        goal, goalVisitorParameters.getProblemRequestor());
                return;
            }
            assert name != null;
            // Goals of conditional directives skip all call and meta checks; only the
            // name-specific warnings at the end still run.
            if (context.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_CONDITIONAL_DIRECTIVE)) {
                assert Utils.noop();
                //goal in conditional directive - should do nothing
            } else {
                //call report:
                final IQualifiedFunctorReference goalPredRef;
                // With an unknown module a builtin lookup comes first, since builtins resolve in
                // any module; if that fails, the key carries moduleContext, which is null here.
                if (unknownModuleContext) {
                    final IQualifiedFunctorReference bipsRef = getBuiltinReference(makePredicateKey(name, arity, null));
                    if (bipsRef != null) {
                        goalPredRef = bipsRef;
                        assert Utils.expect((goalPredRef.getModule() != null));
                    } else {
                        goalPredRef = makePredicateKey(name, arity, moduleContext);
                    }
                } else {
                    goalPredRef = makePredicateKey(name, arity, moduleContext);
                }
                final PrologModelPredicate calledPred;
                // An unknown module with no builtin match leaves the module open, so the call
                // cannot be checked and calledPred stays null.
                if (unknownModuleContext && (goalPredRef.getModule() == null)) {
                    //anything goes
                    calledPred = null;
                } else {
                    // Resolved lazily further down, only if undefined-reporting is still on by
                    // then.
                    IQualifiedFunctorReference resolvedReference = NOT_A_REFERENCE;
                    // Resolves the key from this model's point of view; null means no predicate
                    // was found.
                    calledPred = getPredicateResolve(goalPredRef, this, progressMonitor);
                    IQualifiedFunctorReference deprecatedRef = null;
                    {
                        //issue deprecated warning, if needed:
                        if (calledPred == null && this.devSysInfo.getAttributeNames().contains(goalPredRef.getName())) {
                            //not found but attribute blacklisted
                            final IQualifiedFunctorReference builtinRef = getBuiltinReference(goalPredRef);
                            final Map<IQualifiedFunctorReference, IName[]> attributeInfo = this.getDevSysInfo().getAttributeInfos();
                            final IName[] attributes = attributeInfo.get(builtinRef);
                            if (attributes != null) {
                                for (IName attribute : attributes) {
                                    if (Name.DEPRECATED == attribute) {
                                        deprecatedRef = builtinRef;
                                        break;
                                    }
                                }
                            }
                        }
                        // A resolved predicate counts as deprecated when it is declared so; a
                        // builtin deprecation found above takes precedence.
                        if (deprecatedRef == null && calledPred != null) {
                            //found
                            if (calledPred.isDeclaredDeprecated()) {
                                deprecatedRef = calledPred.getPredRef();
                            }
                        }
                        if (deprecatedRef != null) {
                            final PrologModelPredicate pred = goalVisitorParameters.getPredicate();
                            // Calls from a predicate that is itself declared deprecated produce no
                            // deprecation warning.
                            boolean suppressWarning = (pred != null && pred.isDeclaredDeprecated());
                            if (!suppressWarning) {
                                this.reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_CALL_OF_DEPRECATED_PREDICATE, deprecatedRef),
                                        culpritRegion.getOffset(), culpritRegion.getLength(), goalVisitorParameters.getProblemRequestor());
                            }
                        }
                    }
                    PrologModelTextElement callerModelElement = goalVisitorParameters.getModelElement();
                    if (calledPred != null) {
                        if (calledPred.isDeclaredMetaPredicate()) {
                            // The last suppressedArgs arguments are supplied by the context, so
                            // those positions are checked for meta arguments; for arity 3 and two
                            // suppressed arguments, i runs over 1 and 2, giving reported positions
                            // 2 and 3.
                            final int suppressedArgs = context.getSuppressedArgs();
                            if (suppressedArgs > 0) {
                                MetaInfo[] metaInfo = calledPred.getMetaInfo();
                                assert Utils.invariant(arity >= suppressedArgs);
                                assert Utils.invariant(arity <= metaInfo.length);
                                for (int i = arity - suppressedArgs; i < arity; ++i) {
                                    if (metaInfo[i].isMeta()) {
                                        this.reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_SUPPRESSED_META_ARGUMENT_POSITION,
                                                i + 1,
                                                calledPred.getPredRef()),
                                                culpritRegion.getOffset(), culpritRegion.getLength(), goalVisitorParameters.getProblemRequestor());
                                    }
                                }
                            }
                            if (calledPred.isDeclaredMetaPredicate()) {
                                // The loop iterates over a copy of the directives array.
                                PrologModelDirective[] calledPredDirectives = calledPred.getDirectives().clone();
                                for (final PrologModelDirective directive : calledPredDirectives) {
                                    if (directive instanceof PrologModelMetaPredicateDirective) {
                                        final PrologModelMetaPredicateDirective metaPredicateDirective = (PrologModelMetaPredicateDirective) directive;
                                        // Only directives that give this predicate at least one
                                        // real meta indicator matter.
                                        if (metaPredicateDirective.getRealMetaIndicators(calledPred).length > 0) {
                                            final PrologLoadUnitModel dirModel = directive.getModel();
                                            final boolean seenBefore;
                                            int callSiteOffset = culpritRegion.getOffset();
                                            // Within the same model, source offsets decide order;
                                            // across models isSeenBefore compares the directive's
                                            // position with this call site.
                                            if (dirModel == this) {
                                                seenBefore = (directive.getOffset() < callSiteOffset);
                                            } else {
                                                seenBefore = this.isSeenBefore(dirModel, directive.getOffset(),
                                                        this, callSiteOffset);
                                            }
                                            final AbstractPrologTextTermVisitor.Context p = context;
                                            // A directive seen before the call needs no warning;
                                            // in a directive body only a meta_predicate/1 call is
                                            // exempt, and other goals get the same warning as
                                            // clause bodies.
                                            if (seenBefore) {
                                                assert Utils.noop();
                                            } else if (p.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY)) {
                                                if (Name.META_PREDICATE.equals(name) && arity == 1) {
                                                    // Oh, then this is fine.
                                                    assert Utils.expect(String.valueOf(this.getUnit()).contains("/Bips/")
                                                    );
                                                } else {
                                                    this.reportLateError(new WarningDirectiveTooLateInFile(
                                                                    IProblemRequestor.E_CALL_OF_META_PREDICATE_BEFORE_META_PREDICATE_DIRECTIVE,
                                                                    directive,
                                                                    callerModelElement,
                                                                    new Object[]{calledPred.getPredRef()}),
                                                            culpritRegion.getOffset(), culpritRegion.getLength(), goalVisitorParameters.getProblemRequestor());
                                                }
                                            } else {
                                                this.reportLateError(new WarningDirectiveTooLateInFile(
                                                                IProblemRequestor.E_CALL_OF_META_PREDICATE_BEFORE_META_PREDICATE_DIRECTIVE,
                                                                directive,
                                                                callerModelElement,
                                                                new Object[]{calledPred.getPredRef()}),
                                                        culpritRegion.getOffset(), culpritRegion.getLength(), goalVisitorParameters.getProblemRequestor());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Same order check for inline directives, using isSeenBeforeOld and
                        // without the meta_predicate/1 exemption.
                        if (calledPred.isDeclaredInline()) {
                            for (final PrologModelDirective directive : calledPred.getDirectives()) {
                                if (directive instanceof PrologModelPredicateInlineDirective) {
                                    final PrologLoadUnitModel dirModel = directive.getModel();
                                    final boolean seenBefore; // Before this GOAL
                                    int callSiteOffset = culpritRegion.getOffset();
                                    if (dirModel == this) {
                                        seenBefore = (directive.getOffset() < callSiteOffset);
                                    } else {
                                        seenBefore = this.isSeenBeforeOld(dirModel, directive.getOffset(),
                                                callSiteOffset);
                                    }
                                    if (seenBefore) {
                                        assert Utils.noop();
                                    } else {
                                        this.reportLateError(new WarningDirectiveTooLateInFile(
                                                        IProblemRequestor.E_CALL_OF_INLINED_PREDICATE_BEFORE_META_PREDICATE_DIRECTIVE,
                                                        directive,
                                                        callerModelElement,
                                                        new Object[]{calledPred.getPredRef()}),
                                                culpritRegion.getOffset(), culpritRegion.getLength(), goalVisitorParameters.getProblemRequestor());
                                    }
                                }
                            }
                        }
                        // Only the first format attribute directive drives the format-argument
                        // check; the loop stops after it.
                        if (calledPred.getAttributeDirectives().length > 0) {
                            for (final AbstractPrologModelPredicateAttributeDirective d : calledPred.getAttributeDirectives()) {
                                if (d instanceof PrologModelPredicateIsFormatAttributeDirective) {
                                    final PrologModelPredicateIsFormatAttributeDirective formatAttribute = (PrologModelPredicateIsFormatAttributeDirective) d;
                                    final int formatControlArgNo = formatAttribute.getFormatControlArgNo();
                                    final int formatArgsArgNo = formatAttribute.getFormatArgsArgNo();
                                    this.reportGoalWarnings_format_args(goal,
                                            formatControlArgNo, formatArgsArgNo,
                                            context,
                                            goalVisitorParameters);
                                    assert Utils.noop();
                                    break;
                                }
                            }
                        }
                    }
                    // A chain of filters, each of which may clear doReportUndefined; order
                    // matters, because the undefined-set insertion below happens only if earlier
                    // filters passed.
                    boolean doReportUndefined = true;
                    if (doReportUndefined && calledPred != null) {
                        // A predicate that counts as defined is never reported undefined.
                        if (calledPred.isDefined(true)) {
                            assert Utils.happens();
                            doReportUndefined = false;
                        } else {
                            assert Utils.happens();
                        }
                    }
                    // Builtins are never reported undefined.
                    if (doReportUndefined && getBuiltinReference(goalPredRef) != null) {
                        assert Utils.happens();
                        doReportUndefined = false;
                    }
                    if (doReportUndefined) {
                        assert !unknownModuleContext || goalPredRef.getModule() != null;
                        // The sentinel is always still set here, so resolution happens on this
                        // path.
                        if (resolvedReference == NOT_A_REFERENCE) {
                            resolvedReference = resolveReferenceResolve(goalPredRef, null);
                        }
                        // A resolution to a different reference means the call reaches some other
                        // definition, so it is not undefined; a null result keeps the report on.
                        if (resolvedReference != null) {
                            if (!resolvedReference.equals(goalPredRef)) {
                                assert Utils.noop();
                                doReportUndefined = false;
                            } else {
                                assert Utils.happens();
                            }
                        }
                    }
                    // isUndefined marks calls that passed the definition checks, even if a later
                    // filter suppresses the warning.
                    boolean isUndefined = false;
                    if (doReportUndefined) {
                        isUndefined = true;
                        // With an unknown module the reference came from the builtin lookup and is
                        // expected to be in module prolog; it is reported only when the default
                        // module context is prolog.
                        if (doReportUndefined && unknownModuleContext) {
                            assert Utils.expect(Name.PROLOG.equals(goalPredRef.getModule()));
                            if (Name.PROLOG.equals(getDefaultModuleContext())) {
                                assert Utils.tellme();
                            } else {
                                doReportUndefined = false;
                            }
                        }
                        // Same rule for references qualified with module prolog.
                        if (doReportUndefined && Name.PROLOG.equals(goalPredRef.getModule())) {
                            if (Name.PROLOG.equals(getDefaultModuleContext())) {
                                assert Utils.happens();
                            } else {
                                doReportUndefined = false;
                            }
                        }
                        if (doReportUndefined) {
                            // The set is shared across goals, so a duplicate add returns false and
                            // each reference is reported at most once; it is recorded before the
                            // later filters, which may still suppress the warning.
                            final Set<IQualifiedFunctorReference> undefinedPredicates = goalVisitorParameters.getUndefinedPredicates();
                            assert undefinedPredicates != null;
                            if (!undefinedPredicates.add(goalPredRef)) {
                                doReportUndefined = false;
                            }
                        }
                        //is it because the file the predicate is declared within is not imported
                        if (doReportUndefined && !unknownModuleContext) {
                            //was called in current module context
                            final boolean isDefaultModuleContext =
                                    (moduleContext == null) ||
                                            moduleContext.equals(getDefaultModuleContext());
                            if (isDefaultModuleContext) {
                                modelLoop:
                                for (final PrologLoadUnitModel model : getModels()) {
                                    for (final IModuleInfo moduleInfo : model.getModuleInfos()) {
                                        for (final IQualifiedFunctorReference export : moduleInfo.getExports()) {
                                            if (export.getArity() == arity &&
                                                    name.equals(export.getName())) {
                                                this.reportLateError(
                                                        new WarningPredicateNotImported(
                                                                IProblemRequestor.E_PREDICATE_NOT_IMPORTED,
                                                                export),
                                                        culpritRegion.getOffset(),
                                                        culpritRegion.getLength(), goalVisitorParameters.getProblemRequestor());
                                                doReportUndefined = false;
                                                break modelLoop;
                                            }
                                        }
                                    }
                                }
                            } else {
                                assert Utils.happens();
                            }
                        }
                    }
                    if (doReportUndefined) {
                        // Predicates whose existence was tested earlier, up to this goal, are not
                        // reported.
                        final Set<IQualifiedFunctorReference> existenceTested = this.computeExistenceTestedUpTo(goal, goalVisitorParameters);
                        assert existenceTested != null;
                        if (existenceTested.contains(goalPredRef)) {
                            doReportUndefined = false;
                        }
                    }
                    // A closure goal in module prolog whose meta caller is call_user_def with
                    // adjusted arity 1, 2 or 3 is excused; nowarnPos is used only as a found flag.
                    if (doReportUndefined &&
                            context.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_META_CLOSURE_GOAL) &&
                            Name.PROLOG.equals(this.getModuleContext())) {
                        Pair<ITerm, PrePostOrderPrologTextTermVisitor.Parent> metaCallerInfo = this.metaCallerInfo(goal, callerModelElement);
                        if (metaCallerInfo != null) {
                            ITerm parentTerm = metaCallerInfo.getA();
                            PrePostOrderPrologTextTermVisitor.Parent parentTermParent = metaCallerInfo.getB();
                            int parentTermArity = parentTerm.getArity();
                            int parentTermAdjustedArity = parentTermParent.getContext().adjustArity(parentTermArity);
                            IName parentTermName = parentTerm.getName();
                            int nowarnPos = -1;
                            if (Name.CALL_USER_DEF.equals(parentTermName) && parentTermAdjustedArity == 1) {
                                nowarnPos = 1;
                            } else if (Name.CALL_USER_DEF.equals(parentTermName) && parentTermAdjustedArity == 2) {
                                nowarnPos = 1;
                            } else if (Name.CALL_USER_DEF.equals(parentTermName) && parentTermAdjustedArity == 3) {
                                nowarnPos = 2;
                            }
                            if (nowarnPos >= 0) {
                                doReportUndefined = false;
                            }
                        }
                    }
                    // When CHR predicates are enabled, goals inside CHR constraint, option and
                    // type directives are never reported undefined.
                    if (doReportUndefined && this.isCHRPredicatesEnabled()) {
                        // CHR directives do not report undefined predicates
                        if (callerModelElement instanceof PrologModelCHRConstraintDirective) {
                            doReportUndefined = false;
                        } else if (callerModelElement instanceof PrologModelCHROptionDirective) {
                            doReportUndefined = false;
                        } else if (callerModelElement instanceof PrologModelCHRTypeDirective) {
                            doReportUndefined = false;
                        }
                    }
                    if (doReportUndefined) {
                        assert Utils.noop();
                        // The warning carries the caller element, the goal, its context, the
                        // reference and the head meta arguments, and is placed on the culprit
                        // region.
                        this.reportLateError(
                                new WarningUndefinedPredicateCall(
                                        IProblemRequestor.E_UNDEFINED_PREDICATE,
                                        callerModelElement,
                                        goal,
                                        context, goalPredRef,
                                        goalVisitorParameters.getHeadMetaArgs()),
                                culpritRegion.getOffset(),
                                culpritRegion.getLength(), goalVisitorParameters.getProblemRequestor());
                        doReportUndefined = false;
                    }
                    // These branches hold assertions only and report nothing.
                    if (!isUndefined && context.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DIRECTIVE_BODY)) {
                        if (context.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_INITIALIZATION)) {
                            assert Utils.happens();
                        } else {
                            assert Utils.happens();
                        }
                    }
                }
                // The head meta-argument map comes from the current clause head; an empty or
                // missing map means there is nothing to check.
                final HashMap<IName, MetaInfo> headMetaArgs = goalVisitorParameters.getHeadMetaArgs();
                if (headMetaArgs != null && !headMetaArgs.isEmpty()) {
                    assert headMetaArgs != null && !headMetaArgs.isEmpty();
                    // For an explicit goal each argument is checked in order, stopping as soon as
                    // reportMetaWarnings returns false; for a variable goal the whole goal is
                    // checked as argument 0 with no parent.
                    if (!impliedCall) {
                        int n = goal.getArity();
                        //check for meta position use in head.
                        for (int i = 0; i < n; ++i) {
                            final Term goalArg = goal.getArg(i);
                            if (!reportMetaWarnings(goal, goalArg, i, goalVisitorParameters,
                                    context,
                                    calledPred, goalPredRef, headMetaArgs)) {
                                break;
                            }
                        }
                    } else {
                        //check whole goal
                        reportMetaWarnings(
                                /*goalParent*/null,
                                goal,
                                /*arg pos*/0,
                                goalVisitorParameters,
                                context,
                                calledPred, goalPredRef, headMetaArgs);
                    }
                } else {
                    assert (Utils.noop());
                }

            }
            // Runs for every non-early-error goal, even in conditional directives; for a variable
            // goal, name is call.
            if (name.isStatic() && cSpecificGoalWarningsNames.contains(name)) {
                this.reportGoalWarningsSpecific(context, name, arity, moduleContext, goal, goalVisitorParameters);
            }
        }
        return;
    }
}
