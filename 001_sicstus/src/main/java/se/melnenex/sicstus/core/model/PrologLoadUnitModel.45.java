/*
 * Checks one Prolog load unit's clauses for problems and resolves module names against all models
 * loaded from the root model. The goal, head, iterator and module checks each take a Context,
 * which says where the term sits, and a GoalVisitorParameters object. That object carries the
 * problem requestor, variable info, the current predicate and a head meta-argument map shared
 * between calls. Only reportHeadWarnings fills that map here, so a clause's head must be visited
 * before its body for the module checks to see head meta specifications. Module lookup first tries
 * modules defined anywhere under the root, then falls back to a model that implicitly defines the
 * name.
 */
package se.melnenex.sicstus.core.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IModuleReference;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

/**
 * Partial view of the load-unit model; the members below check goals, heads, iterators and module
 * names and report through the per-visit problem requestor.
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider {

    /**
     * Answers are tri-state: TRUE or FALSE when the expression's type is known, null when it
     * cannot be decided statically, which is why callers compare with Boolean.FALSE.equals.
     */
    private interface IExpressionDescription {
        Boolean isFloat(ITerm term);

        Boolean isInteger(ITerm term);

        Boolean isNumber(ITerm term);
    }

    /**
     * Resolves a module atom to a reference, or returns null when unresolved. When allowImplicit
     * is false, only explicitly defined modules count.
     */
    private IModuleReference findModuleByName(IName moduleName, boolean allowImplicit) {
        IModuleReference foundModuleReference = null;
        // The user module is never looked up, so a user: qualification always yields null here.
        if (moduleName == Name.USER) {
            return null;
        }
        foundModuleReference = findDefinedModuleByName(moduleName);
        if (foundModuleReference != null) {
            return foundModuleReference;
        }
        // Fallback: walk every loaded model from the root and take the first one whose code
        // implicitly defines the name.
        if (allowImplicit) {
            IModuleInfo foundModule = null;
            PrologLoadUnitModel implicitlyDefinedIn = null;
            for (PrologLoadUnitModel m : getLoadedModelsIterable(getRootModel())) {
                IModuleInfo[] definedModules = m.getDefinedModules();
                // The defined-module lookup above already failed, so any explicit definition found
                // in this scan means the transitive map and the per-model arrays disagree.
                if (definedModules != null) {
                    for (int i = 0; i < definedModules.length; i++) {
                        IModuleInfo definedModule = definedModules[i];
                        if (definedModule.getName().equals(moduleName)) {
                            // Defined modules should already have been found above
                            assert Utils.unexpected();
                        }
                    }
                }
                if (foundModule == null) {
                    IModuleInfo[] moduleInfos = m.getModuleInfos();
                    for (int i = 0; i < moduleInfos.length; i++) {
                        IModuleInfo moduleInfo = moduleInfos[i];
                        if (moduleName.equals(moduleInfo.getName())) {
                            assert Utils.unexpected();
                        }
                    }
                }
                if (m.isImplicitlyDefinedModule(moduleName)) {
                    implicitlyDefinedIn = m;
                    break;
                }
            }
            // The anonymous reference captures the name and the defining unit; both are
            // effectively final, as the inner class requires.
            if (implicitlyDefinedIn != null) {
                IPrologLoadUnitHandle moduleDefiningUnit = implicitlyDefinedIn.getUnit();
                foundModuleReference = new IModuleReference() {
                    @Override
                    public IName getName() {
                        return moduleName;
                    }

                    @Override
                    public IPrologLoadUnitHandle getUnit() {
                        return moduleDefiningUnit;
                    }
                };
                return foundModuleReference;
            }
            assert Utils.noop();
            return null;
        }
        return null;
    }

    /**
     * Uses the root model's transitive map from name to module infos and takes the first entry. An
     * absent key yields null.
     */
    private IModuleInfo findDefinedModuleByName(IName moduleName) {
        IModuleInfo[] infos = getRootModelsModulesTransitively().get(moduleName);
        if (infos != null) {
            return infos[0];
        }
        return null;
    }

    /**
     * Search order: this model's own module infos, then each loaded model's defined modules, then
     * that model's module infos. It stops at the first model that supplies a match. Along the way
     * it remembers the first model that implicitly defines the name.
     */
    private IModuleReference findModuleReferenceByNameThisIsNotAGoodNameOld(IName moduleName) {
        IModuleInfo foundModule = null;
        PrologLoadUnitModel implicitlyDefinedIn = null;
        if (moduleName == Name.USER) {
            return null;
        }
        IModuleInfo[] moduleInfos = getModuleInfos();
        for (int i = 0; i < moduleInfos.length; i++) {
            IModuleInfo moduleInfo = moduleInfos[i];
            if (moduleName.equals(moduleInfo.getName())) {
                foundModule = moduleInfo;
                break;
            }
        }
        if (foundModule == null) {
            for (PrologLoadUnitModel m : getLoadedModelsIterable(getRootModel())) {
                IModuleInfo[] definedModules = m.getDefinedModules();
                if (definedModules != null) {
                    for (int i = 0; i < definedModules.length; i++) {
                        IModuleInfo definedModule = definedModules[i];
                        if (definedModule.getName().equals(moduleName)) {
                            foundModule = definedModule;
                            break;
                        }
                    }
                }
                if (foundModule == null) {
                    IModuleInfo[] otherModuleInfos = m.getModuleInfos();
                    // No break here, so if several infos in one model share the name, the last one
                    // wins.
                    for (int i = 0; i < otherModuleInfos.length; i++) {
                        IModuleInfo moduleInfo = otherModuleInfos[i];
                        if (moduleName.equals(moduleInfo.getName())) {
                            foundModule = moduleInfo;
                        }
                    }
                }
                if (foundModule != null) {
                    break;
                }
                if (implicitlyDefinedIn == null && m.isImplicitlyDefinedModule(moduleName)) {
                    implicitlyDefinedIn = m;
                }
            }
        }
        IPrologLoadUnitHandle moduleDefiningUnit;
        // An explicit match takes priority over an implicit definer. The result is null whenever
        // the chosen source has no unit.
        if (foundModule != null) {
            moduleDefiningUnit = foundModule.getUnit();
        } else if (implicitlyDefinedIn != null) {
            moduleDefiningUnit = implicitlyDefinedIn.getUnit();
        } else {
            moduleDefiningUnit = null;
        }
        if (moduleDefiningUnit != null) {
            return new IModuleReference() {
                @Override
                public IName getName() {
                    return moduleName;
                }

                @Override
                public IPrologLoadUnitHandle getUnit() {
                    return moduleDefiningUnit;
                }
            };
        }
        return null;
    }

    /**
     * The goal's arity goes through Context.adjustArity before any comparison, so extra arguments
     * added by the context do not hide a ! with zero arguments.
     */
    protected void reportGoalWarnings(ITerm goal, AbstractPrologTextTermVisitor.Context p,
            GoalVisitorParameters goalVisitorParameters) {
        IName f = goal.getName();
        int adjustedArity = p.adjustArity(goal.getArity());
        // A cut outside a local-cut context cuts the clause
        if (Name.CUT.equals(f) && adjustedArity == 0
                && !p.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_LOCAL_CUT)) {
            goalVisitorParameters.setHasNonlocalCut(true);
        }
        // Only concrete Term goals get the detailed per-predicate checks in the overload.
        if (goal instanceof Term) {
            Term term = (Term) goal;
            reportGoalWarnings(f, adjustedArity, p, term, goalVisitorParameters);
        }
    }

    /**
     * Checks the M in an M:Goal qualification. Precondition: the caller must not hold the big
     * lock, since the lookups below walk other loaded models.
     */
    private void reportModuleWarnings(Term moduleTerm, AbstractPrologTextTermVisitor.Context p,
            GoalVisitorParameters goalVisitorParameters) {
        assert Utils.invariant(!Thread.holdsLock(getBigLock()));
        // A qualification in a clause head is only sanity-checked against implicit definitions and
        // is never reported.
        if (p.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_HEAD)) {
            assert Utils.expect(!moduleTerm.isAtom() || moduleTerm.getName() == null
                    || isImplicitlyDefinedModule(moduleTerm.getName()));
            return;
        }
        // A non-atom module is an error only when it cannot become an atom at runtime. Head meta
        // arguments count here, so a variable bound by a meta head argument passes.
        if (!moduleTerm.isAtom()) {
            if (!canBeAtomAtRuntime(moduleTerm, p, goalVisitorParameters.getTermVarInfo(),
                    goalVisitorParameters.getHeadMetaArgs())) {
                if (isDefinitelyUnboundVariableAtRuntime(moduleTerm, p, goalVisitorParameters.getTermVarInfo())) {
                    reportLateError(IProblemRequestor.E_INVALID_MODULE, moduleTerm,
                            goalVisitorParameters.getProblemRequestor());
                } else {
                    reportLateError(IProblemRequestor.E_INVALID_MODULE, moduleTerm,
                            goalVisitorParameters.getProblemRequestor());
                }
            }
            return;
        }
        IName moduleName = moduleTerm.getName();
        if (moduleName == null) {
            assert Utils.unexpected();
            return;
        }
        boolean doReport = true;
        Object foundModule = null;
        // The report is suppressed in stages: predefined module, then a known or implicitly
        // defined module, then an earlier existence test, then the meta-closure special case
        // below. Each stage runs only while doReport is still true.
        if (doReport && getDevSysInfo().getPredefinedModules().contains(moduleName)) {
            doReport = false;
        }
        if (doReport) {
            foundModule = findModuleByName(moduleName, true);
            if (foundModule != null) {
                doReport = false;
            }
        }
        assert Utils.ignore(findModuleReferenceByNameThisIsNotAGoodName(moduleName));
        IModuleInfo foundModuleOld = null;
        // Cross-check against the old lookup while debugging
        assert Utils.expect(!doReport || (foundModuleOld = findModuleOld_DBG(moduleName)) == null);
        assert Utils.ignore(foundModuleOld);
        if (doReport) {
            // A module that is tested for existence earlier is not reported
            Set<IQualifiedFunctorReference> existenceTested = computeExistenceTestedUpTo(moduleTerm,
                    goalVisitorParameters);
            assert existenceTested != null;
            for (IQualifiedFunctorReference e : existenceTested) {
                if (moduleName.equals(e.getModule())) {
                    doReport = false;
                    break;
                }
            }
        }
        // Inside a meta closure in module prolog, the enclosing meta call is located. If it is
        // call_user_def with adjusted arity 1, 2 or 3, the warning is dropped.
        if (doReport && p.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_META_CLOSURE_GOAL)
                && Name.PROLOG.equals(getModuleContext())) {
            Pair<ITerm, PrePostOrderPrologTextTermVisitor.Parent> metaCallerInfo = metaCallerInfo(moduleTerm,
                    goalVisitorParameters.getModelElement());
            if (metaCallerInfo != null) {
                ITerm parentTerm = metaCallerInfo.getA();
                PrePostOrderPrologTextTermVisitor.Parent parentTermParent = metaCallerInfo.getB();
                int parentTermArity = parentTerm.getArity();
                int parentTermAdjustedArity = parentTermParent.getContext().adjustArity(parentTermArity);
                IName parentTermName = parentTerm.getName();
                int nowarnPos = -1;
                if (Name.CALL_USER_DEF.equals(parentTermName)) {
                    if (parentTermAdjustedArity == 1) {
                        nowarnPos = 1;
                    } else if (parentTermAdjustedArity == 2) {
                        nowarnPos = 2;
                    } else if (parentTermAdjustedArity == 3) {
                        nowarnPos = 3;
                    }
                }
                if (nowarnPos >= 0) {
                    assert Utils.happens();
                    doReport = false;
                }
            }
        }
        if (doReport) {
            // The module name goes in as a format argument, so the message can name the undefined
            // module.
            reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_UNDEFINED_MODULE, moduleName), moduleTerm,
                    goalVisitorParameters.getProblemRequestor());
        }
    }

    /**
     * Returns the first explicit match: this model's module infos first, then each loaded model's
     * defined modules and module infos. It returns null when the name is found only as an implicit
     * definition.
     */
    private IModuleInfo findModuleOld_DBG(IName moduleName) {
        boolean doReport = true;
        IModuleInfo foundModule = null;
        if (doReport) {
            IModuleInfo[] moduleInfos = getModuleInfos();
            for (int i = 0; i < moduleInfos.length; i++) {
                IModuleInfo moduleInfo = moduleInfos[i];
                if (moduleName.equals(moduleInfo.getName())) {
                    foundModule = moduleInfo;
                    break;
                }
            }
            if (foundModule != null) {
                doReport = false;
            }
        }
        if (doReport) {
            PrologLoadUnitModel implicitlyDefinedIn = null;
            for (PrologLoadUnitModel m : getLoadedModelsIterable(getRootModel())) {
                if (foundModule != null) {
                    continue;
                }
                IModuleInfo[] definedModules = m.getDefinedModules();
                if (definedModules != null) {
                    for (int i = 0; i < definedModules.length; i++) {
                        IModuleInfo definedModule = definedModules[i];
                        if (definedModule.getName().equals(moduleName)) {
                            foundModule = definedModule;
                            break;
                        }
                    }
                }
                if (implicitlyDefinedIn == null && m.isImplicitlyDefinedModule(moduleName)) {
                    implicitlyDefinedIn = m;
                }
                if (foundModule == null) {
                    IModuleInfo[] moduleInfos = m.getModuleInfos();
                    for (int i = 0; i < moduleInfos.length; i++) {
                        IModuleInfo moduleInfo = moduleInfos[i];
                        if (moduleName.equals(moduleInfo.getName())) {
                            foundModule = moduleInfo;
                        }
                    }
                }
                if (foundModule != null) {
                    break;
                }
            }
            if (implicitlyDefinedIn != null) {
                doReport = false;
            }
            if (foundModule != null) {
                doReport = false;
            }
            return foundModule;
        }
        return foundModule;
    }

    /**
     * Valid iterator shapes are fromto/4, foreach/2, foreacharg/2 or 3, for/3, count/3 and param
     * with 0 to 255 arguments. For example, for(I,1,N) passes and foo(X) is reported. Argument
     * checks still run after an invalid-shape report.
     */
    protected void reportIteratorWarnings(Term iterator, AbstractPrologTextTermVisitor.Context p,
            GoalVisitorParameters goalVisitorParameters) {
        if (iterator.isCallable()) {
            int arity = iterator.getArity();
            IName name = iterator.getName();
            if ((arity != 4 || !Name.FROMTO.equals(name)) && (arity != 2 || !Name.FOREACH.equals(name))
                    && (arity != 2 || !Name.FOREACHARG.equals(name)) && (arity != 3 || !Name.FOREACHARG.equals(name))
                    && (arity != 3 || !Name.FOR.equals(name)) && (arity != 3 || !Name.COUNT.equals(name))
                    && (arity < 0 || arity > 255 || !Name.PARAM.equals(name))) {
                reportEarlyError(IProblemRequestor.E_INVALID_ITERATOR, iterator,
                        goalVisitorParameters.getProblemRequestor());
            }
            // Arguments that must be fresh locals are reported if they are definitely bound. For
            // example, in for(1,1,N) the first argument is reported.
            for (Term inputArg : addIteratorInputLocals(iterator, new ArrayList<>())) {
                if (isDefinitelyNonVariableAtRuntime(inputArg, p, goalVisitorParameters.getTermVarInfo(), null)) {
                    reportLateError(IProblemRequestor.E_NONVAR_ITERATION_SPECIFIC_PARAMETER, inputArg,
                            goalVisitorParameters.getProblemRequestor());
                }
            }
            for (Term inputIntegerExpression : addIteratorIntegerExpressions(iterator, new ArrayList<>())) {
                // The arithmetic visit returns a description per subterm. A bare number literal is
                // not covered by that map, so it gets its own description.
                HashMap<ITerm, IExpressionDescription> values = reportGoalWarnings_arithmetic_expression(inputIntegerExpression,
                        iterator, goalVisitorParameters.getTermVarInfo(), p, null,
                        goalVisitorParameters.getProblemRequestor(), null);
                IExpressionDescription info = Term.isNumber(inputIntegerExpression)
                        ? numberExpressionDescription(inputIntegerExpression) : values.get(inputIntegerExpression);
                // A report needs isInteger to be FALSE and isFloat not to be FALSE. For example,
                // if isInteger is FALSE and isFloat is TRUE or null, the error is raised. If both
                // are FALSE, the expression is neither, so it is skipped.
                if (info != null && Boolean.FALSE.equals(info.isInteger(inputIntegerExpression))) {
                    if (Boolean.FALSE.equals(info.isFloat(inputIntegerExpression))) {
                        assert Utils.tellme();
                        continue;
                    }
                    reportLateError(IProblemRequestor.E_NONINTEGRAL_ITERATION_EXPRESSION, inputIntegerExpression,
                            goalVisitorParameters.getProblemRequestor());
                }
            }
            return;
        }
        // A variable iterator is only an error if it is definitely unbound when the loop starts;
        // any other non-callable term is an invalid iterator.
        if (iterator.isVariable()) {
            if (isDefinitelyUnboundVariableAtRuntime(iterator, p, goalVisitorParameters.getTermVarInfo())) {
                reportEarlyError(IProblemRequestor.E_IS_UNBOUND, iterator, goalVisitorParameters.getProblemRequestor());
            } else {
                assert Utils.noop();
            }
        } else {
            reportEarlyError(IProblemRequestor.E_INVALID_ITERATOR, iterator,
                    goalVisitorParameters.getProblemRequestor());
        }
    }

    // Collects the iterator arguments that must be unbound variables when the loop starts
    private static List<Term> addIteratorInputLocals(Term iterator, List<Term> inputLocals) {
        int arity = iterator.getArity();
        IName iteratorName = iterator.getName();
        // Names are compared by identity here, so this relies on interned Name constants.
        // Positions: count(I,Min,Max) and for(I,Min,Max) take argument 0; foreacharg(X,Struct,I)
        // takes argument 2.
        if (Name.COUNT == iteratorName && arity == 3) {
            inputLocals.add(iterator.getArg(0));
        } else if (Name.FOR == iteratorName && arity == 3) {
            inputLocals.add(iterator.getArg(0));
        } else if (Name.FOREACHARG == iteratorName && arity == 3) {
            inputLocals.add(iterator.getArg(2));
        } else {
            assert Utils.noop();
        }
        return inputLocals;
    }

    // Collects the iterator arguments that must evaluate to integers
    private static List<Term> addIteratorIntegerExpressions(Term iterator, List<Term> inputIntegerExpressions) {
        int arity = iterator.getArity();
        IName iteratorName = iterator.getName();
        // for(I,Min,Max) checks both bounds, while count(I,Min,Max) checks only Min. The list
        // passed in is appended to and returned.
        if (arity == 3 && Name.FOR.equals(iteratorName)) {
            inputIntegerExpressions.add(iterator.getArg(1));
            inputIntegerExpressions.add(iterator.getArg(2));
        } else if (arity == 3 && Name.COUNT.equals(iteratorName)) {
            inputIntegerExpressions.add(iterator.getArg(1));
        }
        return inputIntegerExpressions;
    }

    protected void reportIteratorsWarnings(Term iterators, AbstractPrologTextTermVisitor.Context p,
            GoalVisitorParameters goalVisitorParameters) {
        // Splits a comma list such as (foreach(X,L), count(I,1,_)) and checks each iterator on its
        // own with the same context.
        for (Term iterator : iterators.commaListElements(true)) {
            reportIteratorWarnings(iterator, p, goalVisitorParameters);
        }
    }

    /**
     * Records the head in goalVisitorParameters and builds the head meta-argument map from the
     * predicate's meta specification. If that specification is missing or shorter than the
     * adjusted arity, a generic one sized to the head arity is used.
     */
    protected void reportHeadWarnings(Term clauseOrRuleHead, AbstractPrologTextTermVisitor.Context p,
            GoalVisitorParameters goalVisitorParameters) {
        boolean isDCG = p.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_DCG);
        Term head;
        if (isDCG) {
            // A DCG head may carry a pushback list: Head, PushBack --> Body
            if (Term.isCompound(clauseOrRuleHead, Name.COMMA, 2)) {
                head = clauseOrRuleHead.getArg(0);
                Term pushBack = clauseOrRuleHead.getArg(1);
                if (Term.asList(pushBack) == null) {
                    reportEarlyError(IProblemRequestor.E_INVALID_TERMINALS_LIST, pushBack, head,
                            goalVisitorParameters.getProblemRequestor());
                }
            } else {
                head = clauseOrRuleHead;
            }
        } else {
            head = clauseOrRuleHead;
        }
        goalVisitorParameters.setHead(head);
        IName name = head.getName();
        int headArity = head.getArity();
        int predArity = p.adjustArity(headArity);
        // Atoms with no arguments and nameless heads have no arguments to classify, so nothing is
        // recorded.
        if (name != null && headArity > 0) {
            PrologModelPredicate pred = goalVisitorParameters.getPredicate();
            PrologModelPredicate localPred = null;
            assert Utils.expect(pred == (localPred = goalVisitorParameters.getModel()
                    .getLocalPredicateResolve(name, predArity, p.getModule()))
                    || goalVisitorParameters.getDirective() != null);
            if (pred != null) {
                MetaInfo[] meta = pred.getMetaInfo();
                assert Utils.expect(meta == null || meta.length >= predArity);
                if (meta != null && meta.length < predArity) {
                    assert false;
                    meta = null;
                }
                if (meta == null) {
                    meta = MetaInfo.getGenericMetaInfo(headArity);
                }
                for (int i = 0; i < headArity; i++) {
                    Term arg = head.getArg(i);
                    if (arg != null) {
                        MetaInfo argMetaInfo = meta[i];
                        if (arg.isVariable()) {
                            if (!Name.isAnonymousName(arg.getName())) {
                                IName varName = arg.getName();
                                MetaInfo oldInfo;
                                // The map is created lazily on the first named head variable.
                                // Non-meta positions are stored as null entries, so containsKey
                                // still shows that the variable occurs in the head.
                                if (goalVisitorParameters.getHeadMetaArgs() == null) {
                                    goalVisitorParameters.setHeadMetaArgs(new HashMap<>());
                                    oldInfo = null;
                                } else {
                                    oldInfo = goalVisitorParameters.getHeadMetaArgs().get(varName);
                                }
                                MetaInfo newInfo;
                                if (argMetaInfo != null && argMetaInfo.isGoalOrMeta()) {
                                    newInfo = argMetaInfo;
                                } else {
                                    newInfo = null;
                                }
                                // Merge rules for a repeated variable: a null entry followed by a
                                // meta one is overwritten with the meta info, and a meta entry
                                // followed by a non-meta one keeps the meta info. Two meta entries
                                // are a conflict.
                                if (oldInfo == null && newInfo == null) {
                                    goalVisitorParameters.getHeadMetaArgs().put(varName, newInfo);
                                } else if (oldInfo != null && newInfo == null) {
                                    assert Utils.tellme();
                                } else {
                                    if (newInfo == null || oldInfo != null) {
                                        // The same variable occurs in two meta argument positions
                                        assert Utils.invariant(oldInfo != null && newInfo != null);
                                        // Finds the earlier argument that holds this same MetaInfo
                                        // instance and the same variable, for the message's
                                        // 1-based positions. Example: in p(X,X) with two meta
                                        // positions, the second occurrence reports position 2
                                        // against position 1, or "?" if the earlier one is not
                                        // found.
                                        int oldPos = -1;
                                        for (int j = 0; j < i; j++) {
                                            if (oldInfo == meta[j] && Term.isVariable(head.getArg(j), varName)) {
                                                oldPos = j;
                                                break;
                                            }
                                        }
                                        reportEarlyError(new ErrorWithFormatArgs(IProblemRequestor.E_CONFLICTING_META_SPECIFICATION_FOR_ARGUMENT_VARIABLE,
                                                arg, Integer.valueOf(i + 1), newInfo,
                                                oldPos >= 0 ? Integer.valueOf(oldPos + 1) : "?", oldInfo), arg,
                                                goalVisitorParameters.getProblemRequestor());
                                        continue;
                                    }
                                    if (goalVisitorParameters.getHeadMetaArgs().containsKey(varName)) {
                                        assert Utils.tellme();
                                    }
                                    goalVisitorParameters.getHeadMetaArgs().put(varName, newInfo);
                                }
                            }
                        } else if (argMetaInfo != null && argMetaInfo.isMeta() && !arg.isCompound(Name.COLON, 2)) {
                            reportEarlyError(IProblemRequestor.E_UNIFICATION_WILL_FAIL, arg,
                                    goalVisitorParameters.getProblemRequestor());
                        }
                    }
                }
            }
        }
    }

    /**
     * Only goals whose functor name is static are collected, through the overload that also takes
     * the name.
     */
    private void existenceTestedCollectGoal(ITerm g, AbstractPrologTextTermVisitor.Context p,
            Set<IQualifiedFunctorReference> existenceTested) {
        IName f = g.getName();
        if (f.isStatic()) {
            existenceTestedCollectGoal(f, g, p, existenceTested);
        }
    }
}
