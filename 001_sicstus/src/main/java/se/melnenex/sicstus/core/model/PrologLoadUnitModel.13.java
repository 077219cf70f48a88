/*
 * Checks calls to Prolog built-ins met while visiting the goals of a load unit and reports
 * problems through an IProblemRequestor. The built-ins covered are op merges, stream arguments,
 * retract/retractall/assert/clause, predicate_property, current_predicate, catch/on_exception and
 * is/2. Most checks first strip "Module:" qualifiers with getModule to get a bare term and its
 * module. They then either resolve the predicate with makePredicateKey and getPredicateResolve to
 * see whether it is declared dynamic, or inspect the argument's shape, such as a Name/Arity where
 * a template belongs. Per-visit state comes from GoalVisitorParameters: the requestor, the
 * progress monitor, the model element and a shared set of predicates already warned about as not
 * dynamic.
 */
package se.melnenex.sicstus.core.model;
import java.util.HashMap;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.VariableTerm;
import se.melnenex.sicstus.core.WarningNotDeclaredDynamic;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor.Context;
import se.melnenex.sicstus.scanner.AtomTerm;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Operator;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider {

    /**
     * Source of the operator context that copyOperatorContext copies before op declarations from
     * this unit are merged into the copy.
     */
    LoadContext loadContext;

    /**
     * Requestor for problems that arrive as a bare error type. It anchors them to one fixed CST
     * node, computed once from an inner and an outer term, and hands everything else to the
     * parent.
     */
    private final class WrappingProblemReqestorWithDefaultCulprit
    extends WrappingProblemReqestor
    {
        /** The default culprit used to place markers in the document. */
        private final CSTNodeTerm culprit;

        private WrappingProblemReqestorWithDefaultCulprit(IProblemRequestor parent, Term innerTerm, Term outerTerm) {
            super(parent);
            // culpritCST may yield null, and acceptProblem checks for that.
            this.culprit = culpritCST(innerTerm, outerTerm);
        }

        @Override
        public void acceptProblem(IError errorType) {
            // Without a culprit node, or when that node comes from error recovery, the problem is
            // dropped and no marker is placed.
            if (culprit == null || culprit.isRecovered()) {
                return;
            }
            // The problem is created with no message arguments, so only error types that take none
            // may be passed here.
            assert Utils.invariant(errorType.getNumberOfMessageArguments() == 0);
            // The outer model is passed as the chars provider, so the marker's text is taken from
            // this load unit.
            acceptProblem(IError.createProblem(errorType, PrologLoadUnitModel.this, culprit));
        }
    }

    /**
     * Answers about an arithmetic expression's result type. Callers act only on a definite
     * Boolean.FALSE, so null is treated as "not known" and never leads to a report.
     */
    private interface IExpressionDescription {
        Boolean isNumber(ITerm term);
        Boolean isInteger(ITerm term);
        Boolean isFloat(ITerm term);
    }
    
    /** Copies the current operator context
     * into a new data structure that the operator declarations from this load context can modify. */
    private Operators copyOperatorContext() {
        return new Operators(loadContext.getOperatorContext(false), false);
    }

    /** Merges the specified operator into the specified operators. */
    private void mergeAndValidateOperator(Term goal, GoalVisitorParameters goalVisitorParameters, Operators result, AtomTerm nameTerm, int prec, int spec)
    {
        // spec is a bit set; the asserts require it to be nonzero and to share at least one bit
        // with the mask.
        assert Utils.invariant(spec != 0);
        assert Utils.invariant((spec & 0x537) != 0);
        // When validation fails nothing is built or merged, so an invalid op declaration never
        // reaches the operator table.
        if (!validateOperator(nameTerm, spec, prec, goal, goalVisitorParameters.getProblemRequestor())) {
            // This will have been reported elsewhere
        }
        else {
            IName opName = nameTerm.getName();
            // The warnings are marked against the op argument(s):
            WrappingProblemReqestorWithDefaultCulprit wrappedProblemRequestor = new WrappingProblemReqestorWithDefaultCulprit(goalVisitorParameters.getProblemRequestor(), nameTerm, goal);
            Operator operator = new Operator(opName, prec, spec);
            // With a null target the operator is still validated and built, but it is not merged
            // anywhere.
            if (result != null) {
                result.mergeOperator(operator, wrappedProblemRequestor);
            }
        }
    }

    /**
     * arity is the call's arity as the caller computed it, while goal.getArity() is the actual
     * argument count of the term. Both are guarded, because the two can differ.
     */
    private void reportGoalWarningsStreamPred(IName name, int arity, IName module, Term goal, ITermVarInfoExtension termVarInfo, Context context, HashMap<IName, MetaInfo> headMetaMap, Set<IQualifiedFunctorReference> warnedAboutNondynamicPredicates, IProblemRequestor problemRequestor, GoalVisitorParameters goalVisitorParameters, IProgressMonitor progressMonitor) {
        
        if (!(arity >= 1)) {
            // Without arguments there is no stream argument to check.
            return;
        }
        // Only the first argument is examined, as the stream argument.
        if (goal.getArity() >= 1) {
            Term streamArg;
            streamArg = goal.getArg(0);
            reportInvalidStream(streamArg, goal, termVarInfo, context, problemRequestor);
        }
    }

    /**
     * Classifies a stream argument by shape. A definitely unbound variable is reported unless the
     * goal sits in a meta-closure context. A compound is accepted only when it is '$stream'/1. A
     * number is always reported. An atom is never reported. A null argument is skipped.
     */
    private void reportInvalidStream(Term streamArg, Term goal, ITermVarInfoExtension termVarInfo, Context context, IProblemRequestor problemRequestor) {
        if (streamArg != null) {
            if (streamArg.isVariable()) {
                if (isDefinitelyUnboundVariableAtRuntime(streamArg, context, termVarInfo)) {
                    // Inside a meta-closure goal no invalid-stream report is issued for an unbound
                    // variable.
                    if (context.hasContext(Context.CONTEXT_META_CLOSURE_GOAL)) {
                        assert Utils.happens();
                    }
                    else {
                        reportLateError(IProblemRequestor.E_INVALID_STREAM, streamArg, goal, problemRequestor);
                    }
                }
            }
            else if (streamArg.isCompound()) {
                // '$stream'(_) is the one compound shape that is not reported.
                if (streamArg.getArity() == 1 && Name.DOLLAR_STREAM.equals(streamArg.getName())) {
                    assert Utils.unexpected();
                }
                else {
                    reportLateError(IProblemRequestor.E_INVALID_STREAM, streamArg, goal, problemRequestor);
                }
            }
            else if (streamArg.isNumber()) {
                reportLateError(IProblemRequestor.E_INVALID_STREAM, streamArg, goal, problemRequestor);
            }
            else if (streamArg.isAtom()) {
                assert Utils.happens();
            }
            else {
                assert Utils.unexpected();
            }
        }
    }

    /**
     * Only retract/1 is checked. Its argument may be a module-qualified "Head :- Body" or a plain
     * fact, and clauseArgumentHeadParts reduces it to the head and its module before the dynamic
     * check.
     */
    private void reportGoalWarnings_retract(IName name, int arity, IName module, Term goal, ITermVarInfoExtension termVarInfo, Context context, GoalVisitorParameters goalVisitorParameters) {
        if (Name.RETRACT.equals(name) && arity == 1 && goal.getArity() >= 1) {
            // Argument 0 is a clause
            reportNonDynamicHeadArg(clauseArgumentHeadParts(goal.getArg(0), module), context, goalVisitorParameters);
        }
    }

    /** Returns a generic template 'f(_, ..., _)' with the given arity. */
    private ITerm genericTemplate(IName name, int arity) {
        // Each argument is a fresh variable. For example, foo with arity 2 yields foo(_, _). A
        // negative arity would make the array allocation throw, so callers only pass 0..255.
        ITerm[] args = new ITerm[arity];
        for (int i = 0; i < args.length; i++) {
            args[i] = VariableTerm.create();
        }
        ITerm qfTemplate = CallableTerm.create(name, args);
        return qfTemplate;
    }

    private void reportGoalWarnings_retractall(IName name, int arity, IName module, Term goal, ITermVarInfoExtension termVarInfo, Context context, GoalVisitorParameters goalVisitorParameters) {
        // Only retractall/1 is checked; calls with another arity fall through to the empty else.
        if (Name.RETRACTALL.equals(name) && arity == 1) {

            // Argument 0 is a clause head:
            boolean warned = false;
            if (goal.getArity() >= 1) {
                // The argument is a head template; getModule strips any "Module:" prefixes and
                // gives the module the template is resolved in.
                PrologLoadUnitModelManager.Parts goalParts = getModule(goal.getArg(0), module);
                if (goalParts != null) {
                    Term templateTerm = goalParts.getTerm();
                    // A Name/Arity argument such as foo/2 looks like a predicate indicator. It is
                    // accepted as a real template only when '/'/2 itself resolves to a predicate
                    // in that module.
                    if (Term.isCallable(templateTerm, Name.SLASH, 2)) {
                        // The argument looks like a predicate indicator rather than a template,
                        // unless '/'/2 is itself a predicate in that module:
                        PrologModelPredicate retractedPred1 = getPredicateResolve(makePredicateKey(Name.SLASH, 2, goalParts.getModule()), this, goalVisitorParameters.getProgressMonitor());
                        if (retractedPred1 != null) {
                            assert String.valueOf(this).contains("retract_fa_no_warning") || Utils.tellme();
                        }
                        else {
                            goalParts.getModule();
                            IName templateName = Term.getName(goalParts.getTerm().getArg(0));
                            // intValue gives -1 for a non-integer. With the 0..0xFF range check,
                            // retractall(foo/2) suggests foo(_, _), while retractall(foo/N) or
                            // retractall(foo/300) gives the warning with a null suggestion.
                            int templateArity = Term.intValue(goalParts.getTerm().getArg(1), -1);

                            PrologModelTextElement textElement = goalVisitorParameters.getModelElement();
                            reportLateError(
                                new TemplateArgumentShouldNotBeIndicatorWarning(
                                    templateName != null && 0 <= templateArity && templateArity <= 0xFF ? genericTemplate(templateName, templateArity) : null,
                                    templateTerm,
                                    textElement),
                                templateTerm, goalVisitorParameters.getProblemRequestor());
                            // Setting warned stops the dynamic check below, so a goal gets at most
                            // one of the two warnings.
                            warned = true;
                        }
                    }
                    if (!warned) {
                        reportNonDynamicHeadArg(goalParts, context, goalVisitorParameters);
                    }
                }
            }
        }
        else {
            // Call with wrong arity, skip
        }
    }

    /**
     * Checks retractall_internal/1, but only when the call's module is prolog. The head argument
     * is not stripped of qualifiers, and the call's own module is used for the lookup.
     */
    private void reportGoalWarnings_retractall_internal(IName name, int arity, IName module, Term goal, Context context, GoalVisitorParameters goalVisitorParameters) {
        if (Name.RETRACTALL_INTERNAL.equals(name) && arity == 1) {
            if (Name.PROLOG.equals(module)) {
                if (goal.getArity() >= 1) {// Argument 0 is a qualified clause head:
                    Term headTerm = goal.getArg(0);
                    if (Term.isCallable(headTerm)) {
                        int headArity = headTerm.getArity();
                        IName headName = headTerm.getName();
                        if (headName != null && headArity >= 0) {
                            boolean WARN_IN_PROLOG_MODULE = true;
                            boolean warned = false;
                            Term culprit = headTerm;
                            Term templateTerm = headTerm;
                            // Name/Arity in the head position gets the template warning, with the
                            // same 0..0xFF rule for building the suggested template.
                            if (Term.isCallable(templateTerm, Name.SLASH, 2)) {
                                IName templateName = Term.getName(templateTerm.getArg(0));
                                int templateArity = Term.intValue(templateTerm.getArg(1), -1);
                                
                                PrologModelTextElement textElement = goalVisitorParameters.getModelElement();
                                reportLateError(
                                    new TemplateArgumentShouldNotBeIndicatorWarning(
                                        templateName != null && 0 <= templateArity && templateArity <= 0xFF ? genericTemplate(templateName, templateArity) : null,
                                        templateTerm,
                                        textElement),
                                    templateTerm, goalVisitorParameters.getProblemRequestor());
                                warned = true;
                            }
                            if (!warned) {
                                // warnInPrologModule is true here, so a head that is unknown in
                                // the prolog module is still reported as not dynamic.
                                reportIfNotDynamic(headName, headArity, module, culprit, goalVisitorParameters.getWarnedAboutNondynamicPredicates(), WARN_IN_PROLOG_MODULE, goalVisitorParameters.getProblemRequestor(), goalVisitorParameters.getProgressMonitor());
                            }
                        }
                    }
                }
            }
        }
    }

    private void reportGoalWarnings_predicate_property(
        Term goal, Context context, GoalVisitorParameters goalVisitorParameters)
    {
        IName name = goal.getName();
        // The arity is adjusted through the context before it is compared, while goal.getArity()
        // stays the raw argument count used for getArg.
        int arity = context.adjustArity(goal.getArity());

        // && binds tighter than ||, so the prolog-module condition applies only to
        // '$predicate_property'/5. predicate_property/2 is checked in any module.
        if (!((Name.PREDICATE_PROPERTY.equals(name) && arity == 2) || (Name.DOLLAR_PREDICATE_PROPERTY.equals(name) && arity == 5) && Name.PROLOG.equals(context.getModule()))) {
            return;
        }
        else {
            if (goal.getArity() >= 1) {
                Term headTerm = goal.getArg(0);
                if (Term.isCallable(headTerm)) {
                    int headArity = headTerm.getArity();
                    IName headName = headTerm.getName();
                    if (!(headName != null && headArity >= 0)) {
                        return;
                    }
                    Term templateTerm = headTerm;
                    // Only the indicator-instead-of-template warning is issued here; no dynamic
                    // check follows.
                    if (Term.isCallable(templateTerm, Name.SLASH, 2)) {
                        IName templateName = Term.getName(templateTerm.getArg(0));
                        int templateArity = Term.intValue(templateTerm.getArg(1), -1);
                        
                        reportLateError(
                                new TemplateArgumentShouldNotBeIndicatorWarning(
                                        templateName != null && 0 <= templateArity && templateArity <= 0xFF ? genericTemplate(templateName, templateArity) : null,
                                                templateTerm,
                                                goalVisitorParameters.getModelElement()),
                        templateTerm, goalVisitorParameters.getProblemRequestor());
                    }
                }
            }
        }
    }

    private void reportGoalWarnings_current_predicate(
        Term goal, Context context, GoalVisitorParameters goalVisitorParameters)
    {
        IName name = goal.getName();
        int arity = context.adjustArity(goal.getArity());
        // current_predicate/1 takes a predicate indicator. current_predicate/2 takes Name and a
        // template, and each form is checked separately below.
        if (!(Name.CURRENT_PREDICATE.equals(name) && (arity == 1 || arity == 2))) {
            // Not a relevant call (wrong name or wrong arity)
            return;
        }
        if (arity == 2 && goal.getArity() >= 2) {
            Term templateArg = goal.getArg(1);
            Term tmp;
            // Strips any chain of qualifiers, so a:b:foo/2 leaves foo/2.
            for (tmp = templateArg; Term.isCompound(tmp, Name.COLON, 2); tmp = tmp.getArg(1)) {
                // skip module
            }
            Term templateTerm = tmp;
            if (Term.isCallable(templateTerm, Name.SLASH, 2)) {
                IName templateName = Term.getName(templateTerm.getArg(0));
                int templateArity = Term.intValue(templateTerm.getArg(1), -1);
                
                reportLateError(
                        new TemplateArgumentShouldNotBeIndicatorWarning(
                            templateName != null && 0 <= templateArity && templateArity <= 0xFF ? genericTemplate(templateName, templateArity) : null,
                            templateTerm,
                            goalVisitorParameters.getModelElement()),
                        templateTerm, goalVisitorParameters.getProblemRequestor());
            }
            Term nameArg = goal.getArg(0);
            Term nameTerm = nameArg;
            // A null or variable name is left alone. Any other non-atom, such as a number or a
            // compound, can never unify with a predicate name and is reported.
            if (nameTerm != null && !Term.isVariable(nameTerm)) {
                if (!Term.isAtom(nameTerm)) {
                    reportLateError(IProblemRequestor.E_UNIFICATION_WILL_FAIL, nameTerm, goal, goalVisitorParameters.getProblemRequestor());
                }
            }
            else {
                assert Utils.noop();
            }
        }
        if (arity == 1 && goal.getArity() >= 1) {
            Term indicatorArg = goal.getArg(0);
            Term tmp;
            // The same qualifier stripping as above, applied to the indicator argument.
            for (tmp = indicatorArg; Term.isCompound(tmp, Name.COLON, 2); tmp = tmp.getArg(1)) { // skip module
            }
            Term indicatorTerm = tmp;
            // Non-callable indicators, such as variables and numbers, are not checked at all.
            if (Term.isCallable(indicatorTerm)) {
                if (Term.isCompound(indicatorTerm, Name.SLASH, 2)) {
                    // The valid shapes are Name/Arity where Name is an atom or variable and Arity
                    // is an integer or variable. For example, foo/2, foo/A and F/2 pass, while
                    // foo/bar, 1/2 or a bare foo are reported as early errors.
                    if (Term.isAtom(indicatorTerm.getArg(0)) && (Term.isInteger(indicatorTerm.getArg(1)) || Term.isVariable(indicatorTerm.getArg(1)))) {
                        assert Utils.noop();
                    }
                    else if (Term.isVariable(indicatorTerm.getArg(0)) && (Term.isInteger(indicatorTerm.getArg(1)) || Term.isVariable(indicatorTerm.getArg(1)))) {
                        assert Utils.noop();
                    }
                    else {
                        reportEarlyError(IProblemRequestor.E_INVALID_PREDICATE_INDICATOR, indicatorTerm, goal, goalVisitorParameters.getProblemRequestor());
                    }
                }
                else {
                    reportEarlyError(IProblemRequestor.E_INVALID_PREDICATE_INDICATOR, indicatorTerm, goal, goalVisitorParameters.getProblemRequestor());
                }
                assert Utils.noop();
            }
        }
    }

    private void reportGoalWarnings_clause(IName name, int arity, IName module, Term goal, ITermVarInfoExtension termVarInfo, Context context, GoalVisitorParameters goalVisitorParameters) {
        // clause/2 and clause/3 take a head, not a whole clause, so only module qualifiers are
        // stripped before the dynamic check.
        if (Name.CLAUSE.equals(name) && (arity == 2 || arity == 3) && goal.getArity() >= 1) {
            reportNonDynamicHeadArg(getModule(goal.getArg(0), module), context, goalVisitorParameters);
        }
    }

    private boolean reportGoalWarnings_assertX(IName name, int arity, IName module, Term goal, ITermVarInfoExtension termVarInfo, Context context, GoalVisitorParameters goalVisitorParameters) {
        boolean hasWarnedAny = false;
        // Covers assert, asserta and assertz with one or two arguments. The first argument is a
        // clause, reduced to its head.
        if ((Name.ASSERT.equals(name) || Name.ASSERTA.equals(name) || Name.ASSERTZ.equals(name)) && (arity == 1 || arity == 2) && goal.getArity() >= 1) {
            if (reportNonDynamicHeadArg(clauseArgumentHeadParts(goal.getArg(0), module), context, goalVisitorParameters)) {
                hasWarnedAny = true;
            }
            if (arity == 2 && goal.getArity() >= 2) {
                // The second argument of the /2 form is checked for being a variable only when the
                // head produced no warning, so each goal gets at most one report. The return value
                // tells whether any report was made.
                if (!hasWarnedAny && warnNotVariableArgument(goal.getArg(1), goal, context, goalVisitorParameters)) {
                    hasWarnedAny = true;
                }
            }
        }
        return hasWarnedAny;
    }

    /**
     * Checks a head taken apart into term and module. A callable head goes to reportIfNotDynamic,
     * which skips unknown predicates in the prolog module. A non-callable head, such as a number
     * or an unbound variable, is reported as not callable only when it cannot become callable at
     * runtime. It returns true exactly when a report was issued, and false for null parts.
     */
    private boolean reportNonDynamicHeadArg(
        PrologLoadUnitModelManager.Parts headParts, Context context, GoalVisitorParameters goalVisitorParameters)
    {
        if (headParts != null) {
            Term headTerm = headParts.getTerm();
            assert headTerm != null;
            if (headTerm.isCallable()) {
                int headArity = headTerm.getArity();
                IName headName = headTerm.getName();
                // A null name or negative arity means the head cannot be keyed, so it is not
                // reported.
                if (!(headName != null && headArity >= 0)) {
                    return false;
                }
                Term culprit = headTerm;
                boolean WARN_IN_PROLOG_MODULE = true;
                boolean hadDynamicWarning = reportIfNotDynamic(headName, headArity, headParts.getModule(), culprit, goalVisitorParameters.getWarnedAboutNondynamicPredicates(), !WARN_IN_PROLOG_MODULE, goalVisitorParameters.getProblemRequestor(), goalVisitorParameters.getProgressMonitor());
                
                return hadDynamicWarning;
            }
            else {
                if (!canBeCallableAtRuntime(headTerm, context, goalVisitorParameters.getTermVarInfo(), goalVisitorParameters.getHeadMetaArgs())) {
                    reportLateError(IProblemRequestor.E_ARGUMENT_NOT_CALLABLE, headTerm, goalVisitorParameters.getProblemRequestor());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resolves the predicate for name, arity and module and decides among three cases. An unknown
     * predicate in the prolog module is skipped unless warnInPrologModule is set. A predicate
     * declared dynamic passes. Anything else is reported once.
     */
    private boolean reportIfNotDynamic(
        IName headName, int headArity, IName headModule,
        Term culprit,
        Set<IQualifiedFunctorReference> warnedAboutNondynamicPredicates,
        boolean warnInPrologModule,
        IProblemRequestor problemRequestor,
        IProgressMonitor progressMonitor)
    {
        {
            IQualifiedFunctorReference headPredRef = makePredicateKey(headName, headArity, headModule);
            PrologModelPredicate headPred = getPredicateResolve(headPredRef, this, progressMonitor);
            if (!warnInPrologModule && headPred == null && Name.PROLOG.equals(headModule)) {
                // Unknown predicates in the prolog module are not warned about unless asked for
                assert Utils.happens();
            }
            else if (headPred != null && headPred.isDeclaredDynamic()) {
                // OK
            }
            else {
                // Issue the warning, only once per predicate
                boolean notWarnedAbout = warnedAboutNondynamicPredicates.add(headPredRef);
                if  (notWarnedAbout) {
                    reportLateError(new WarningNotDeclaredDynamic(IProblemRequestor.E_PREDICATE_NOT_DYNAMIC, headPredRef), culprit, problemRequestor );
                    return true;
                }
                else {
                    // Earlier warned
                    assert Utils.noop();
                }
            }
            return false;
        }
    }

    private static IQualifiedFunctorReference makePredicateKey(IName headName, int headArity, IName headModule) {
        return PrologLoadUnitModelManager.makePredicateKey(headName, headArity, headModule);
    }
    
    /**
     * Reduces an assert/retract argument to the clause head. It strips module qualifiers, takes
     * the first argument of ":-"/2 or otherwise the whole term as a fact, then splits the head's
     * own qualifiers. The head is looked up in the clause's module when getModule reported one,
     * and otherwise in the caller's module. It returns null for a null argument.
     */
    private PrologLoadUnitModelManager.Parts clauseArgumentHeadParts(Term t, IName module) {
        // Argument is a qualified term (Skip the "module:")
        if (t != null) {
            Term headTerm = null;
            IName headModule = null;
            IName clauseModule = null;
            
            PrologLoadUnitModelManager.Parts parts = getModule(t, module);
            if (parts != null) {
                // When getModule gives no parts, t stays the original argument and the clause/fact
                // test runs on it unstripped.
                t = parts.getTerm();
                clauseModule = parts.getModule();
            }
            headModule = clauseModule;
            if (t.getArity() == 2 && Name.COLON_MINUS.equals(t.getName())) { // clause
                headTerm = t.getArg(0);
            } else { // fact (no ":- Body")
                headTerm = t;
            }

            if (headTerm != null) {
                return PrologLoadUnitModelManager.getModule(headTerm, headModule != null ? headModule : module);
            }
        }

        return null;
    }

    private static PrologLoadUnitModelManager.Parts getModule(Term term, IName module) {
        return PrologLoadUnitModelManager.getModule(term, module);
    }

    /**
     * Walks nested Module:Term pairs, keeping the innermost term and the last module seen.
     * invalidModule is overwritten on every step, so only the innermost qualifier decides. For
     * example, X:a:foo gives (foo, a), while a:X:foo gives null. A term with no qualifier comes
     * back paired with the given module.
     */
    private static Pair<ITerm, IName> getModule(ITerm term, IName module) {
		boolean invalidModule = false;
		while (Term.isCompound(term, Name.COLON, 2)) {
		    ITerm moduleTerm = term.getArg(0);
		    term = term.getArg(1);
		    invalidModule = !Term.isAtom(moduleTerm);
		    module = moduleTerm.getName();
		}
		if (term == null) {
		    return null;
		}
		if (invalidModule) {
		    return null;
		}
		return new Pair<ITerm, IName>(term, module);
	}

    /** Warns about catch/3 and on_exception/3 goals whose catcher is a definitely unbound variable. */
    private void reportGoalWarnings_catch(IName name, int arity, Term goal, ITermVarInfoExtension termVarInfo, Context context, IProblemRequestor problemRequestor, GoalVisitorParameters goalVisitorParameters, IProgressMonitor progressMonitor) {
        // Only catch/3 and on_exception/3 set a catcher; every other goal leaves excpTerm null and
        // is not reported.
        if (goal.getArity() >= 1) {
            Term excpTerm = null;
            if (arity == 3 && (Name.CATCH.equals(name) || Name.ON_EXCEPTION.equals(name))) {
                // The catcher is argument 1 of catch(Goal, Catcher, Recovery) but argument 0 of
                // on_exception(Catcher, Goal, Recovery).
                if (Name.CATCH.equals(name)) {
                    if (goal.getArity() >= 2) {
                        // Argument 1 is the catcher in catch/3
                        excpTerm = goal.getArg(1);
                    }
                }
                else if (Name.ON_EXCEPTION.equals(name)) {
                    if (goal.getArity() >= 1) {
                        excpTerm = goal.getArg(0);
                    }
                }
            }
            if (excpTerm != null && 
		    isDefinitelyUnboundVariableAtRuntime(excpTerm, context, termVarInfo)
                ) {
                // This is reported as an early error, in contrast to the late reports used by the
                // stream and dynamic checks.
                reportEarlyError(IProblemRequestor.E_CATCHALL_EXCEPTION, excpTerm, goal, problemRequestor);
            }
        }
    }

    private void reportGoalWarnings_is(IName name, int arity, Term goal, ITermVarInfoExtension termVarInfo, Context context, HashMap<IName, MetaInfo> headMetaMap, IProblemRequestor problemRequestor, GoalVisitorParameters goalVisitorParameters, IProgressMonitor progressMonitor) {
        // Only is/2 goals outside directives are checked. The right side is analysed first, and
        // that analysis returns a description for each subterm it understands.
        if (arity == 2 && Name.IS.equals(name) && !(context.hasContext(Context.CONTEXT_DIRECTIVE))) {
            if (goal.getArity() >= 2) {
                Term arg1 = goal.getArg(0);
                Term arg2 = goal.getArg(1);
                
                HashMap<ITerm, IExpressionDescription> values =
                    reportGoalWarnings_arithmetic_expression(arg2, goal, termVarInfo, context, headMetaMap, problemRequestor, progressMonitor);
                
                IExpressionDescription arg2Info;
                // A numeric literal on the right is described directly, because it does not come
                // back from the expression analysis.
                if (Term.isNumber(arg2)) {
                    arg2Info = numberExpressionDescription(arg2);
                }
                else {
                    arg2Info = values.get(arg2);
                }
                // When the right side has no description, nothing is known about its type and the
                // left side is not checked.
                if (arg2Info != null) { // Is a (better known) arithmetic expression
                    if (Term.isVariable(arg1)) {
                        // Anything goes
                        assert Utils.noop();
                        // A variable on the left normally matches anything. A meta-argument
                        // variable of the clause head, however, gets the will-fail report, since a
                        // numeric result is bound to it.
                        boolean isMetaArgumentVariable = MetaInfo.isMetaArgumentVariable(arg1, headMetaMap);
                        if (isMetaArgumentVariable) {
                            reportLateError(
                                IProblemRequestor.E_WILL_FAIL_META_ARGUMENT,
                                goal, problemRequestor);
                        }
                    }
                    else if (Term.isNumber(arg1)) {
                        if (Term.isInteger(arg1)) {
                            // A report needs a definite FALSE. For example, if the left side is 3
                            // and the right side's description says isInteger is FALSE,
                            // E_WILL_FAIL is reported; an answer of null or TRUE reports nothing.
                            if (Boolean.FALSE.equals(arg2Info.isInteger(arg2))) {
                                reportLateError(IProblemRequestor.E_WILL_FAIL, goal, problemRequestor);
                            }
                        }
                        else if (Term.isFloat(arg1)) {
                            if (Boolean.FALSE.equals(arg2Info.isFloat(arg2))) {
                                reportLateError(IProblemRequestor.E_WILL_FAIL, goal, problemRequestor);
                            }
                        }
                    }
                    else if (Term.isCallable(arg1)) {
                        // expression will not match: A term -- complex or atom
                        reportLateError(IProblemRequestor.E_WILL_FAIL, goal, problemRequestor);
                    }
                }
                assert Utils.noop();
            }
        }
    }
}
