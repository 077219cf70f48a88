/*
 * Statically inspects Prolog goals and reports outcomes that are already predictable through an
 * IProblemRequestor. These include comparisons and unifications that will always fail or succeed,
 * type tests whose result is known, arguments that cannot be proper lists, and arithmetic
 * expressions with unbound variables, bad list tails, unknown functors or ill-typed arguments.
 * Every check asks an ITermVarInfoExtension, optionally with a visitor Context, what a term is
 * known to be at runtime. It also consults headMetaMap for variables that are meta-arguments of
 * the clause head. Arithmetic checking runs two passes over an expression: it first collects the
 * subterms, then types them bottom-up against the static signature table.
 */
package se.melnenex.sicstus.core.model;
import com.github.krukow.clj_lang.PersistentHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.NumberTerm;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.BitSetUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * The instance methods share no fields beyond the static signature table; every check receives its
 * analysis state as parameters and writes only to problemRequestor.
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider {
    
    /**
     * Signature table for evaluable functors, keyed by name. Each entry holds alternative patterns
     * whose leading elements are the argument types and whose last element is the result type, so
     * a pattern of length arity + 1 applies to a term of that arity.
     */
    private static final PersistentHashMap<IName, ArithmeticType[][]> cArithmeticTypeCheckWarningsInfo;
    
    /**
     * NUMBER stands for integer-or-float; approximate widens two differing types to it.
     */
    private enum ArithmeticType {INTEGER, FLOAT, NUMBER}
    
    /**
     * Answers whether an already analysed subexpression evaluates to a given type; a null answer
     * means unknown, and matches treats it as neither a match nor a mismatch.
     */
    private interface IExpressionDescription {
        public Boolean isFloat(ITerm t);
        public Boolean isInteger(ITerm t);
        public Boolean isNumber(ITerm t);
    }

    /**
     * Describes a list cell ./2 by its first element, so a list whose head is an already typed
     * expression is given that expression's type.
     */
    private static final class DeferringExpressionDescription implements IExpressionDescription {

        private final ITerm firstArg;
        private final ITerm e;
        private final IExpressionDescription argType;

        private DeferringExpressionDescription(ITerm firstArg, ITerm e, IExpressionDescription argType) {
            this.firstArg = firstArg;
            this.e = e;
            this.argType = argType;
        }

        @Override
        public Boolean isFloat(ITerm arg) {
            // The comparison is by identity: only the list term this instance was built for is
            // answered, and any other term trips the assertion and yields null, meaning unknown.
            if (arg == e)
                return argType.isFloat(firstArg);
            assert Utils.unexpected();
            return null;
        }

        @Override
        public Boolean isInteger(ITerm arg) {
            if (arg == e)
                return argType.isInteger(firstArg);
            assert Utils.unexpected();
            return null;
        }

        @Override
        public Boolean isNumber(ITerm arg) {
            if (arg == e)
                return argType.isNumber(firstArg);
            assert Utils.unexpected();
            return null;
        }
    }
                                        
    private void reportGoalWarnings_term_comparison(IName name, int arity, Term goal, ITermVarInfoExtension termVarInfo,
            AbstractPrologTextTermVisitor.Context p, HashMap<IName, MetaInfo> headMetaMap, IProblemRequestor problemRequestor,
            GoalVisitorParameters goalVisitorParameters, IProgressMonitor progressMonitor) {
        if (arity == 2 && goal.getArity() >= 2) {
            Term arg1 = goal.getArg(0);
            Term arg2 = goal.getArg(1);                             
            PrologLoadUnitModelManager.TermComparisonResult result = 
                    PrologLoadUnitModelManager.compareTerms(arg1, arg2, termVarInfo, headMetaMap, 10);
            if (result != null) {
                assert Utils.noop();
                switch (result) {                    
                    case EqSt:
                        if (Name.EQUALSIGN_EQUALSIGN.equals(name)) {
                            assert Utils.noop();                    
                        }
                        break;
                    default:
                        break;
                }
            }
            assert Utils.noop();
        }
    }
    
    private IExpressionDescription numberExpressionDescription(Term t) {
        if (Term.isInteger(t))
            return ArithmeticTypeDescription.create(ArithmeticType.INTEGER);
        else if (Term.isFloat(t))
            return ArithmeticTypeDescription.create(ArithmeticType.FLOAT);
        else
            return null;
    }

    /**
     * Checks an arithmetic expression in two passes. Errors found along the way go to
     * problemRequestor against goal. It returns a description of the result type for each callable
     * subterm whose type could be inferred.
     */
    private HashMap<ITerm, IExpressionDescription> reportGoalWarnings_arithmetic_expression(
            final Term expression, final Term goal, final ITermVarInfoExtension termVarInfo, final AbstractPrologTextTermVisitor.Context p, final HashMap<IName, MetaInfo> headMetaMap,
            final IProblemRequestor problemRequestor, IProgressMonitor progressMonitor) {
        // Created lazily; holds list tails that must not be examined as expressions themselves.
        HashSet<ITerm> skip = null;
        // Subterms accepted for typing, in the order Term.subTerms yields them. The second pass
        // walks this list backwards, so arguments are typed before the terms that contain them,
        // given that parents are yielded before their subterms.
        ArrayList<ITerm> preOrder = new ArrayList<ITerm>();
        Iterator<Term> iterator = Term.subTerms(expression);
        // Labelled so the pattern loop inside can jump straight to the next subterm once a pattern
        // fits.
        l1: while (iterator.hasNext()) {
            Term e = iterator.next();
            if (skip != null && skip.contains(e)) {
                assert Utils.noop();
                continue;
            }            
            if (Term.isVariable(e)) {
                // A variable that is surely unbound at this point cannot be evaluated, so it is
                // reported and not typed further.
                if (termVarInfo.isDefinitelyVariableAtRuntime(e, p)) {
                    reportLateError(IProblemRequestor.E_IS_UNBOUND, e, goal, problemRequestor);
                }
                else {
                    preOrder.add(e);
                }
            }
            else if (Term.isNumber(e)) {
                preOrder.add(e);
            }
            else {
                assert Utils.invariant(Term.isCallable(e));
                // A functor is accepted if any of its patterns has length arity + 1; for example,
                // a two-argument term needs a pattern of three types.
                ArithmeticType[][] typePatterns = cArithmeticTypeCheckWarningsInfo.valAt(e.getName());
                if (typePatterns != null) {
                    int functionArity = e.getArity();
                    for (ArithmeticType[] typePattern : typePatterns) {
                        int length = typePattern.length;
                        if (length == functionArity + 1) {
                            preOrder.add(e);
                            continue l1;
                        }
                    }
                }
                // Not an evaluable functor: only a list cell ./2 is still allowed, and its tail
                // must be [] or a variable that may be bound to an atom.
                if (Term.isCompound(e, Name.FULL_STOP, 2)) {                    
                    Term tail = e.getArg(1);
                    if (skip == null)
                        skip = new HashSet<ITerm>();
                    // When the iterator reaches this tail it is passed over instead of being
                    // checked as an arithmetic expression.
                    skip.add(tail);                    
                    if (Term.isAtom(tail, Name.EMPTY_LIST)) {
                        assert Utils.noop();
                    }
                    else if (Term.isVariable(tail) && canBeAtomAtRuntime(tail, p, termVarInfo, headMetaMap)) {
                        assert Utils.noop();
                    }
                    else {
                        reportLateError(IProblemRequestor.E_INVALID_TAIL_IN_LIST_EXPRESSION, tail, goal, problemRequestor);
                    }                    
                    preOrder.add(e);
                }
                else {
                    // Any other callable is an unknown evaluable functor, reported as Name/Arity
                    // and never added to preOrder.
                    reportLateError(
                            new ErrorWithFormatArgs(IProblemRequestor.E_UNKNOWN_EVALUABLE_FUNCTOR, writeqFunctor(e)), e, goal, problemRequestor);
                    iterator.remove();
                }
            }
        }
        // Maps each typed callable subterm, keyed by the term itself, to its description; matches
        // reads the entries of the arguments while their parent is being checked.
        HashMap<ITerm, IExpressionDescription> values = new HashMap<ITerm, IExpressionDescription>();
        int n = preOrder.size();
        for (int i = 0; i < n; i++) {
            // The index n - 1 - i walks preOrder from its last entry to its first.
            ITerm e = preOrder.get(n - 1 - i);
            if (Term.isCallable(e)) {
                ArithmeticType[][] typeDescriptions = cArithmeticTypeCheckWarningsInfo.valAt(e.getName());
                if (typeDescriptions != null) {
                    int functionArity = e.getArity();
                    boolean known = false;
                    ArithmeticType possibleMatchType = null;
                    boolean possibleMatch = false;                    
                    // Each pattern of the right arity is tried. m == -1 means nothing definitely
                    // contradicts the pattern, so its result type is joined into
                    // possibleMatchType. m == arity means every argument definitely fits, which
                    // fixes the result type and ends the search. Any other m is the index of a
                    // definitely wrong argument, and that pattern is discarded.
                    for (ArithmeticType[] typeDescription : typeDescriptions) {
                        int typeDescriptionArity = typeDescription.length - 1;
                        if (functionArity == typeDescriptionArity) {
                            known = true;
                            int m = matches(e, values, typeDescription, p, termVarInfo, headMetaMap);
                            if (m == -1) {                                
                                possibleMatch = true;                                
                                // For example, two uncertain patterns with results INTEGER and
                                // FLOAT leave NUMBER, while a single uncertain pattern leaves its
                                // own result.
                                possibleMatchType = approximate(possibleMatchType, typeDescription[typeDescriptionArity]);
                            } 
                            else if (m == e.getArity()) {
                                possibleMatch = true;
                                possibleMatchType = typeDescription[typeDescriptionArity];
                                break;
                            }
                            else {
                                assert Utils.noop();
                            }
                        }
                    }
                    // Holds because the first pass kept a table functor only when some pattern
                    // fitted its arity.
                    assert Utils.invariant(known);
                    // Reported only when every pattern of this arity had a definitely wrong
                    // argument.
                    if (!possibleMatch) {
                        reportLateError(
                                new ErrorWithFormatArgs(IProblemRequestor.E_WRONG_TYPE_ARGUMENTS_TO_EVALUABLE_FUNCTOR, writeqFunctor(e)), e, goal, problemRequestor);
                    }
                    // possibleMatchType stays null when no pattern is possible, so such terms get
                    // no entry and their parents see them as unknown.
                    if (possibleMatchType != null) {
                        values.put(e, ArithmeticTypeDescription.create(possibleMatchType));
                    }
                    
                }
                else {
                    // A callable outside the table can only have reached preOrder as a list cell
                    // in the first pass.
                    assert Utils.invariant(Term.isCompound(e, Name.FULL_STOP, 2));
                    if (Term.isCompound(e, Name.FULL_STOP, 2)) {                    
                        ITerm firstArg = e.getArg(0);
                        // Only a callable head that already has a description is deferred to; a
                        // number or variable head leaves the list without an entry.
                        if (Term.isCallable(firstArg)) {
                            IExpressionDescription argType = values.get(firstArg);
                            if (argType != null) {
                                values.put(e, new DeferringExpressionDescription(firstArg, e, argType));
                            }
                        }                         
                    }
                    else {
                        assert Utils.invariant(false);
                    }                
                }
            }            
            else if (Term.isVariable(e)) {                
                // A meta-argument variable of the head stands for a goal rather than a number, so
                // using it in arithmetic is reported.
                if (MetaInfo.isMetaArgumentVariable(e, headMetaMap)) {
                    reportLateError(
                            new ErrorWithFormatArgs(IProblemRequestor.E_WRONG_TYPE_ARGUMENTS_TO_EVALUABLE_FUNCTOR_META, e), 
                            e, goal, problemRequestor);
                }
                assert Utils.happens();
            }            
            else if (Term.isNumber(e)) {
                assert Utils.happens();                
            }
            else {
                assert Utils.unexpected();
            }
        }
        return values;
    }
   
    
    /**
     * Renders the functor of t as a Name/Arity term in writeq form for error messages; for
     * example, foo(a, b) becomes foo/2.
     */
    private String writeqFunctor(ITerm t) {
        return Term.writeq(functorTerm(t));
    }

    /**
     * Builds the term Name/Arity from t; for a non-callable term it returns null after the
     * assertion.
     */
    protected ITerm functorTerm(ITerm t) {
        assert Utils.invariant(Term.isCallable(t));
        if (Term.isCallable(t)) {
            return CallableTerm.create(Name.SLASH, CallableTerm.create(t.getName()), NumberTerm.create(t.getArity()));
        }
        else {
            return null;
        }
    }

    /**
     * Tests e's arguments against one pattern. It returns the index of the first argument that
     * definitely has the wrong type; otherwise -1 if some argument's type is unknown; otherwise
     * the arity, for a complete match.
     */
    private int matches(ITerm e, HashMap<ITerm, IExpressionDescription> values,
            ArithmeticType[] typeDescription, AbstractPrologTextTermVisitor.Context p, ITermVarInfoExtension termVarInfo, HashMap<IName, MetaInfo> headMetaMap) {
        int functionArity = e.getArity();
        boolean nonPerfectMatch = false;
        // Example with the pattern {INTEGER, INTEGER, INTEGER} on a two-argument term: arguments 3
        // and 2.5 return 1, arguments 3 and an unknown variable return -1, and arguments 3 and 4
        // return 2.
        for (int i = 0; i < functionArity; i++) {
            ITerm arg = e.getArg(i);            
            ArithmeticType argType = typeDescription[i];
            Boolean match = null;
            // Callable arguments were typed earlier in the second pass; without an entry in
            // values, their match stays null.
            if (Term.isCallable(arg)) {
                IExpressionDescription valueDescriptor = values.get(arg);                
                if (valueDescriptor != null) {
                    switch (argType) {
                        case INTEGER:
                            match = valueDescriptor.isInteger(arg);
                            break;
                        case FLOAT:
                            match = valueDescriptor.isFloat(arg);
                            break;
                        case NUMBER:
                            match = valueDescriptor.isNumber(arg);
                            break;
                        default:
                            assert Utils.unexpected();
                    }
                }
            }
            else {
                switch (argType) {
                    case INTEGER:
                        if (Term.isInteger(arg) || isDefinitelyTypeAtRuntime(arg, p, ITerm.Type.INTEGER, termVarInfo, headMetaMap)) {
                            match = Boolean.TRUE;
                        }
                        else if (Term.isFloat(arg) || isDefinitelyTypeAtRuntime(arg, p, ITerm.Type.FLOAT, termVarInfo, headMetaMap)) { 
                            match = Boolean.FALSE;
                        }
                        else if (isDefinitelyUnboundVariableAtRuntime(arg, p, termVarInfo)) {
                            match = Boolean.FALSE;
                        }                        
                        break;                        
                    case FLOAT:
                        if (Term.isFloat(arg) || isDefinitelyTypeAtRuntime(arg, p, ITerm.Type.FLOAT, termVarInfo, headMetaMap)) {
                            match = Boolean.TRUE;
                        }
                        else if (Term.isInteger(arg) || isDefinitelyTypeAtRuntime(arg, p, ITerm.Type.INTEGER, termVarInfo, headMetaMap)) { 
                            match = Boolean.FALSE;
                        }
                        else if (Term.isVariable(arg) && isDefinitelyUnboundVariableAtRuntime(arg, p, termVarInfo)) {
                            match = Boolean.FALSE;
                        }
                        break;
                    case NUMBER:
                        // NUMBER accepts integers and floats alike, so only a surely unbound
                        // variable counts as a definite mismatch.
                        if (Term.isNumber(arg) || isDefinitelyTypeAtRuntime(arg, p, ITerm.Type.NUMBER, termVarInfo, headMetaMap)) {
                            match = Boolean.TRUE;
                        }
                        else if (isDefinitelyUnboundVariableAtRuntime(arg, p, termVarInfo)) {
                            match = Boolean.FALSE;
                        }
                        break;
                    default:
                        assert Utils.unexpected();                    
                }
            }                        
            // A definite mismatch ends the loop at once, even if earlier arguments were unknown.
            if (match == null) {
                nonPerfectMatch = true;
            }
            else if (match.booleanValue() == false) {
                return i;
            }                                
        }
        if (nonPerfectMatch) {
            return -1;
        }
        else {
            return functionArity;
        }
    }

    /**
     * Joins two result types: a null side yields the other, equal types stay as they are, and
     * differing types widen to NUMBER; for example, INTEGER with FLOAT gives NUMBER.
     */
    private ArithmeticType approximate(ArithmeticType a, ArithmeticType b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        if (a == b) {
            return a;
        }
        return ArithmeticType.NUMBER;
    }
    
    /**
     * Warns about ==/2 goals whose outcome is fixed: definitely different arguments mean failure
     * and definitely identical ones mean success. The goal.getArity() test keeps getArg(1) in
     * range, and the not-identical test is tried first.
     */
    private void reportGoalWarnings_equalsign_equalsign(IName name, int arity, Term goal, ITermVarInfoExtension termVarInfo,
            AbstractPrologTextTermVisitor.Context p, HashMap<IName, MetaInfo> headMetaMap, IProblemRequestor problemRequestor,
            GoalVisitorParameters goalVisitorParameters, IProgressMonitor progressMonitor) {
        if (arity == 2 && Name.EQUALSIGN_EQUALSIGN.equals(name) && goal.getArity() >= 2) {
            Term arg1 = goal.getArg(0);
            Term arg2 = goal.getArg(1);                             
            if (PrologLoadUnitModelManager.isDefinitelyNotIdentical(arg1, arg2, termVarInfo, headMetaMap, 10)) {
                reportLateError(IProblemRequestor.E_TERM_COMPARISON_WILL_FAIL, goal, problemRequestor);
            }
            else if (PrologLoadUnitModelManager.isDefinitelyIdentical(arg1, arg2, termVarInfo, headMetaMap, 10)) {
                reportLateError(IProblemRequestor.E_TERM_COMPARISON_WILL_SUCCEED, goal, problemRequestor);
            }
        }
    }

    /**
     * Mirror image of the == check for \==/2: a definite difference makes the goal succeed, and
     * definite identity makes it fail.
     */
    private void reportGoalWarnings_backslash_equalsign_equalsign(IName name, int arity, Term goal,
            ITermVarInfoExtension termVarInfo, AbstractPrologTextTermVisitor.Context p, HashMap<IName, MetaInfo> headMetaMap,
            IProblemRequestor problemRequestor, GoalVisitorParameters goalVisitorParameters,
            IProgressMonitor progressMonitor) {
        if (arity == 2 && Name.BACKSLASH_EQUAL_EQUAL.equals(name) && goal.getArity() >= 2) {
            Term arg1 = goal.getArg(0);
            Term arg2 = goal.getArg(1);                            
            if (PrologLoadUnitModelManager.isDefinitelyNotIdentical(arg1, arg2, termVarInfo, headMetaMap, 10)) {
                reportLateError(IProblemRequestor.E_TERM_COMPARISON_WILL_SUCCEED, goal, problemRequestor);
            }
            else if (PrologLoadUnitModelManager.isDefinitelyIdentical(arg1, arg2, termVarInfo, headMetaMap, 10)) {
                reportLateError(IProblemRequestor.E_TERM_COMPARISON_WILL_FAIL, goal, problemRequestor);
            }
        }
    }
    
    /**
     * For =/2, arguments that can never unify report certain failure, while already identical
     * arguments report a success that binds nothing.
     */
    private void reportGoalWarnings_equalsign(IName name, int arity, Term goal, ITermVarInfoExtension termVarInfo,
            AbstractPrologTextTermVisitor.Context p, HashMap<IName, MetaInfo> headMetaMap, IProblemRequestor problemRequestor,
            GoalVisitorParameters goalVisitorParameters, IProgressMonitor progressMonitor) {
        if (arity == 2 && Name.EQUALSIGN.equals(name) && goal.getArity() >= 2) {
            Term arg1 = goal.getArg(0);
            Term arg2 = goal.getArg(1);                             
            if (PrologLoadUnitModelManager.notUnifiable(arg1, arg2, termVarInfo, headMetaMap, 10)) {
                reportLateError(IProblemRequestor.E_UNIFICATION_WILL_FAIL, goal, problemRequestor);
            }
            else if (PrologLoadUnitModelManager.isDefinitelyIdentical(arg1, arg2, termVarInfo, headMetaMap, 10)) {
                reportLateError(IProblemRequestor.E_UNIFICATION_WILL_SUCCEED_WITHOUT_BINDING, goal, problemRequestor);
            }
        }
    }
    
    /**
     * either and disallowed are type bit sets: an argument surely within either makes the test
     * succeed, and one surely within disallowed makes it fail. When the set concerned includes the
     * compound type and the argument is a meta-argument variable of the head, the meta-argument
     * variant of the message is used.
     */
    private void reportGoalWarnings_typeTest(Term goal, long either, long disallowed, ITermVarInfoExtension termVarInfo,
            AbstractPrologTextTermVisitor.Context p, HashMap<IName, MetaInfo> headMetaMap, IProblemRequestor problemRequestor,
            GoalVisitorParameters goalVisitorParameters, IProgressMonitor progressMonitor) {
        if (goal.getArity() >= 1) {
            Term arg = goal.getArg(0);
            if (isDefinitelyTypeAtRuntime(arg, p, either, termVarInfo, headMetaMap)) {
                if (BitSetUtils.isSubset(ITerm.Type.COMPOUND.bits(), either) && MetaInfo.isMetaArgumentVariable(arg, headMetaMap)) {
                    reportLateError(IProblemRequestor.E_WILL_SUCCEED_META_ARGUMENT, goal, problemRequestor);
                }
                else {
                    reportLateError(IProblemRequestor.E_WILL_SUCCEED, goal, problemRequestor);
                }                
            }
            else if (isDefinitelyTypeAtRuntime(arg, p, disallowed, termVarInfo, headMetaMap)) {
                if (BitSetUtils.isSubset(ITerm.Type.COMPOUND.bits(), disallowed) && MetaInfo.isMetaArgumentVariable(arg, headMetaMap)) {
                    reportLateError(IProblemRequestor.E_WILL_FAIL_META_ARGUMENT, goal, problemRequestor);
                }
                else {
                    reportLateError(IProblemRequestor.E_WILL_FAIL, goal, problemRequestor);
                }                
            }
        }
    }
        
    private void reportGoalWarnings_close(IName name, int arity, IName moduleContext, Term goal, ITermVarInfoExtension termVarInfo,
            AbstractPrologTextTermVisitor.Context p, HashMap<IName, MetaInfo> headMetaMap, Set<IQualifiedFunctorReference> issuedReferences,
            IProblemRequestor problemRequestor, GoalVisitorParameters goalVisitorParameters,
            IProgressMonitor progressMonitor) {                                   
        // Index 1, the second argument of close, must be able to be a proper list at runtime;
        // otherwise it is reported as not being an option list.
        reportGoalWarnings_list(goal, 1, IProblemRequestor.E_ARGUMENT_NOT_OPTION_LIST, termVarInfo, p, headMetaMap, problemRequestor);        
    }
    
    /**
     * argNo is zero-based. The arity check skips goals too short to have that argument, and the
     * error is attached to the argument rather than to the whole goal.
     */
    private void reportGoalWarnings_list(Term goal, int argNo, IError errorName, ITermVarInfoExtension termVarInfo, AbstractPrologTextTermVisitor.Context p, HashMap<IName, MetaInfo> headMetaMap, IProblemRequestor problemRequestor) {        
        if (goal.getArity() > argNo) {
            Term listArg = goal.getArg(argNo);
            if (! canBeProperListAtRuntime(listArg, p, termVarInfo, headMetaMap)) {
                reportLateError(errorName, listArg, goal, problemRequestor);
            }            
        }
    }
    
    /**
     * Falls back to the context-free query when no visitor context is available.
     */
    private boolean isDefinitelyUnboundVariableAtRuntime(ITerm term, AbstractPrologTextTermVisitor.Context p, ITermVarInfoExtension termVarInfo) {
        if (p == null) {
            return termVarInfo.isDefinitelyVariableAtRuntime(term);
        }
        else {
            return termVarInfo.isDefinitelyVariableAtRuntime(term, p);
        }
    }

    private boolean isDefinitelyUnboundVariableAtRuntime(Term term, ITermVarInfoExtension termVarInfo) {
        return termVarInfo.isDefinitelyVariableAtRuntime(term);
    }    
    
    /**
     * Meta-argument variables of the head are reported as non-variable without consulting
     * termVarInfo. A null headMetaMap disables this shortcut, and a null p selects the
     * context-free query.
     */
    private boolean isDefinitelyNonVariableAtRuntime(Term term, AbstractPrologTextTermVisitor.Context p, ITermVarInfoExtension termVarInfo, HashMap<IName, MetaInfo> headMetaMap) {
        if (headMetaMap != null && Term.isVariable(term)) {
            if (MetaInfo.isMetaArgumentVariable(term, headMetaMap)) {
                return true;
            }
        }
        if (p == null) {
            return termVarInfo.isDefinitelyNonVariableAtRuntime(term);
        }
        else {
            return termVarInfo.isDefinitelyNonVariableAtRuntime(term, p);
        }
    }
    
    /**
     * Shorthand for isDefinitelyTypeAtRuntime with the CALLABLE type set.
     */
    private boolean isDefinitelyCallableAtRuntime(ITerm term, AbstractPrologTextTermVisitor.Context p, ITermVarInfoExtension termVarInfo, HashMap<IName, MetaInfo> headMetaMap) {
        return isDefinitelyTypeAtRuntime(term, p, ITerm.Type.CALLABLE, termVarInfo, headMetaMap);
    }
}
