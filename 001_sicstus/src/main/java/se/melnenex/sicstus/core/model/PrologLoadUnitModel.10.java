/*
 * Checks whether a clause head variable is passed to a called predicate's argument with matching
 * goal, meta or closure declarations, and reports each mismatch as a late warning that carries a
 * quick-fix array of meta info for the caller. It also answers load-order questions between load
 * units: whether one unit, at a given offset, is reached before another. The older path walks
 * super models and per-unit load offsets. The newer path compares load paths from every root model
 * that transitively loads both units. The per-unit offset map and a lazily computed,
 * lock-published set of transitively loaded units are the state these queries share.
 */
package se.melnenex.sicstus.core.model;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider{
    
    
    /**
     * Offset in this unit at which each directly loaded model is loaded; loadedBeforeOld expects
     * an entry for every model from getLoadedModels, and the map also serves as the lock that
     * publishes iLoadedModelsTransitively.
     */
    private final Map<PrologLoadUnitModel, Integer> iLoadedModelsOffset = new HashMap<PrologLoadUnitModel, Integer>();
    /**
     * Null until first asked for, then fixed; volatile so a reader on the fast path sees a fully
     * built set published by another thread.
     */
    private volatile Set<PrologLoadUnitModel> iLoadedModelsTransitively;
    /**
     * Returns false only when the callee is unknown and no meta info can be resolved for
     * goalPredRef; every other path, including reported mismatches, returns true. goalArgNo is a
     * 0-based index into the callee's meta info, and headMetaArgs is keyed by the caller's head
     * variable names.
     */
    private boolean reportMetaWarnings(Term goal, Term goalArg, int goalArgNo, final GoalVisitorParameters goalVisitorParameters, AbstractPrologTextTermVisitor.Context context, PrologModelPredicate calledPred, IQualifiedFunctorReference goalPredRef, HashMap<IName, MetaInfo> headMetaArgs) {
        // A null goal inside a pseudo closure has nothing to compare against.
        if (goal == null && context.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_PSEUDO_CLOSURE)) {
            return true;
        }
        // Only a named variable can be traced back to a head argument; anonymous variables and
        // non-variables fall through to the final true.
        if (Term.isNonAnonymousVariable(goalArg)) {
            final IName goalArgName = goalArg.getName();
            if (headMetaArgs.containsKey(goalArgName)) {
                final MetaInfo calleeArgInfo;
                MetaInfo[] calleeArgInfos;
                
                // A known callee supplies its own meta info, which may be null; an unknown one is
                // resolved by reference, and failing that the caller learns nothing was checked.
                if (calledPred != null) {
                    calleeArgInfos = calledPred.getMetaInfo();
                } else {
                    // try to find metadata for pred
                    calleeArgInfos = getMetaInfoResolve(goalPredRef, null);
                    if (calleeArgInfos == null) {
                        assert Utils.noop();
                        return false;
                    }
                }
                final MetaInfo calleeArgCandidate;
                // A callee with too few entries counts as having none, e.g. length 2 with
                // goalArgNo 2 gives null.
                if (calleeArgInfos == null || calleeArgInfos.length <= goalArgNo) {
                    calleeArgCandidate = null;
                } else {
                    calleeArgCandidate = calleeArgInfos[goalArgNo];
                }
                // Entries that are neither goal nor meta are treated exactly like a missing
                // declaration.
                if (calleeArgCandidate != null && calleeArgCandidate.isGoalOrMeta()) {
                    calleeArgInfo = calleeArgCandidate;
                } else {
                    // only goal and meta arguments are of interest
                    calleeArgInfo = null;
                }

                //
                // figure out if the caller declares meta info for the argument

                final MetaInfo callerArgInfo;
                {
                    final MetaInfo metaInfoCandidate = headMetaArgs.get(goalArgName);
                    // The caller's declaration is filtered the same way, so only goal or meta
                    // entries are compared.
                    if (metaInfoCandidate != null && metaInfoCandidate.isGoalOrMeta()) {
                        callerArgInfo = metaInfoCandidate;
                    } else {
                        callerArgInfo = null;
                    }
                }

                // Two early accepts: neither side declares anything, or both declare equal info.
                if (callerArgInfo == null && calleeArgInfo == null) {
                    // no metadata defined anywhere
                    assert Utils.happens();
                    return true;
                } else if (callerArgInfo != null && callerArgInfo.equals(calleeArgInfo)) {
                    // meta-arg declaration was correct
                    assert Utils.happens();
                    return true;
                } else {
                    // done marks a difference as acceptable; anything still not done by the
                    // reporting step below produces a warning.
                    boolean done = false;
                    if (callerArgInfo != null && calleeArgInfo != null) {
                        // Only declarations that suppress the same number of arguments can be
                        // reconciled here.
                        if (callerArgInfo.getSuppressedArguments() == calleeArgInfo.getSuppressedArguments()) {
                            // For a callee closure, matching module context is enough: the
                            // caller's implicit module is the current module (compared by
                            // identity), or the module is unknown, explicitly qualified, and the
                            // caller takes the module as a separate argument.
                            if (calleeArgInfo.isClosure()) {
                                final IName pModule = context.getModule();
                                if (pModule != null && callerArgInfo.getImplicitModule() == pModule) {
                                    done = true;
                                }
                                if (!done) {
                                    final boolean unknownModuleContext;
                                    unknownModuleContext = pModule == null && context.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_MODULE_UNKNOWN);
                                    if (unknownModuleContext) {
                                        if (context.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_MODULE_EXPLICIT)) {
                                            if (callerArgInfo.hasSeparateModuleArgument()) {
                                                // explicit module qualification, and the caller takes the module as a separate argument
                                                done = true;
                                            }
                                        } else {
                                            // unknown module context without explicit module qualification
                                            assert Utils.tellme();
                                        }
                                    }
                                }
                            }
                            else {
                                IName actualModule = null;
                                // Module argument positions are 1-based, and zero or less means
                                // none; e.g. calleeModuleArgument 2 on a goal of arity 3 reads
                                // goal.getArg(1) as the module.
                                final int calleeModuleArgument = calleeArgInfo.getCorrespondingModuleArgument();
                                final int callerModuleArgument = callerArgInfo.getCorrespondingModuleArgument();

                                final Term actualModuleArg;
                                {
                                    Term t = null;
                                    if (calleeModuleArgument > 0) {
                                        if (Term.isCompound(goal) && calleeModuleArgument <= goal.getArity()) {
                                            t = goal.getArg(calleeModuleArgument-1);
                                            actualModule = Term.getAtomName(t);
                                        } else {
                                            assert Utils.noop();
                                        }
                                    } else {
                                        assert Utils.noop();
                                    }
                                    actualModuleArg = t;
                                }
                                // Accepted when the goal's module argument is an atom identical to
                                // the caller's implicit module.
                                if (actualModule == callerArgInfo.getImplicitModule() && actualModule != null) {
                                    // same module on both sides, nothing to report
                                    done = true;
                                } else {
                                    assert Utils.noop();
                                    if (actualModuleArg != null) {
                                        // the module argument of the goal may be the caller's own module argument variable
                                        final Term head = goalVisitorParameters.getHead();
                                        // Otherwise accepted when the goal passes the very head
                                        // variable in the caller's module position; e.g.
                                        // callerModuleArgument 2 picks head.getArg(1), and a named
                                        // variable with the same name there and in the goal sets
                                        // done.
                                        if (Term.isCompound(head) &&  callerModuleArgument > 0 && callerModuleArgument <= head.getArity() ) {
                                            final Term headArg = head.getArg(callerModuleArgument-1);
                                            assert Utils.noop();
                                            if (Term.isVariable(headArg) && Term.isVariable(actualModuleArg)) {
                                                if (headArg.getName() == actualModuleArg.getName() && !Term.isAnonymousVariable(actualModuleArg)) {
                                                    done = true;
                                                } else {
                                                    assert Utils.noop();
                                                }
                                            }
                                        }
                                        assert Utils.noop();
                                    }
                                }
                                assert Utils.noop();
                            }
                            // A caller closure may be passed where the callee expects a goal, as
                            // long as both suppress the same number of arguments.
                            if (!done && callerArgInfo.isClosure() && calleeArgInfo.isGoal() && callerArgInfo.getSuppressedArguments() == calleeArgInfo.getSuppressedArguments()) {
                                // closure acceptable to goal
                                done = true;
                            }
                            if (!done) {
                                assert Utils.noop();
                            }
                        }
                        if (!done) {
                            assert Utils.noop();
                        }
                    }
                    
                    // With no goal or meta info on the callee, only a caller declared meta is
                    // still a problem; caller goals and closures are accepted here.
                    if (!done && calleeArgInfo == null && (callerArgInfo == null || !callerArgInfo.isMeta()) ) {
                        // no mismatch if callee has no meta info and caller's isn't a meta
                        done = true;
                    }
                    if (!done) {
                        assert Utils.noop();
                    }                    
                    if (!done) {
                        // The caller's declared arity bounds every head position used in the
                        // reports below.
                        final PrologModelPredicate caller = goalVisitorParameters.getPredicate();
                        final IQualifiedFunctorReference callerRef = caller.getPredRef();
                        final int callerArity = callerRef.getArity();

                        final boolean ignoredExplicitClosureArgToCallee;
                        final boolean explicitClosureArgToCallee = goal != null && calleeArgInfo != null && calleeArgInfo.isClosure();
                        // Equals explicitClosureArgToCallee, so nothing is reported when the goal
                        // is known and the callee expects a closure; the closure reports below are
                        // therefore reached only with a null goal.
                        ignoredExplicitClosureArgToCallee = goal != null && explicitClosureArgToCallee;
                        

                        if (ignoredExplicitClosureArgToCallee) {
                            assert Utils.noop();
                        } else {
                            //
                            // figure out which argument of the caller's head the variable comes from
                            final Term head = goalVisitorParameters.getHead();
                            // Finds the 0-based head position holding the variable, first
                            // occurrence winning; e.g. head p(X, G, Y) with goalArgName G gives 1,
                            // and a variable absent from the head gives -1.
                            assert Utils.invariant(head != null);

                            final int callerArgPosition;
                            if (head != null) {
                                int i;
                                for (i = 0; i < head.getArity(); i++) {
                                    final Term arg = head.getArg(i);
                                    if (Term.isNonAnonymousVariable(arg) && goalArgName.equals(arg.getName())) {
                                        // match
                                        break;
                                    }
                                }
                                if (i < head.getArity()) {
                                    callerArgPosition = i;
                                } else {
                                    callerArgPosition = -1;
                                }
                            } else {
                                callerArgPosition = -1;
                            }

                            // The caller has no goal or meta declaration but the callee does: a
                            // plain argument is passed as meta or closure.
                            if (callerArgInfo == null && calleeArgInfo != null) {
                                boolean report = true;

                                // Inside an explicit module qualification the callee's meta status
                                // cannot be relied on, so this case is not reported.
                                if (context.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_MODULE_EXPLICIT)) {
                                    // inside an explicit module qualification the meta status is not known
                                    report = false;
                                }

                                if (report) {
                                    final IError error;
                                    // The error chosen depends only on whether the callee wants a
                                    // closure or a meta argument.
                                    if (calleeArgInfo.isClosure()) {
                                        error = IProblemRequestor.E_NONMETA_ARGUMENT_AS_CLOSURE;
                                    } else {
                                        error = IProblemRequestor.E_NONMETA_ARGUMENT_AS_META;
                                    }
                                    if (callerArgPosition >= 0 && callerArgPosition < callerArity) {
                                        // The array is the one cached for this visit, so the
                                        // merged hint written into it stays visible to later
                                        // reports from the same clause.
                                        final MetaInfo[] args = getQuickFixMetaInfo(goalVisitorParameters, caller);
                                        MetaInfo quickFixHint = MetaInfo.merge(args[callerArgPosition], calleeArgInfo);
                                        args[callerArgPosition] = quickFixHint;
                                        // The warning carries the whole suggested meta info array
                                        // for the caller's predicate reference and is anchored at
                                        // the variable's occurrence in the goal.
                                        reportLateError(new WarningMismatchedMetaArgument(error, callerRef, args, new Object[]{goalArgName}), goalArg, goalVisitorParameters.getProblemRequestor());
                                    } else {
                                        assert Utils.unexpected();
                                    }
                                } else {
                                    assert Utils.noop();
                                }
                            } else if (calleeArgInfo == null) {
                                // a meta argument variable is passed where the callee declares no meta argument
                                boolean report = true;
                                assert callerArgInfo != null;
                                // A =/2 goal only unifies the variable, so passing a meta argument
                                // there is not reported.
                                if (Term.isCompound(goal, Name.EQUALSIGN, 2)) {
                                    report = false;
                                }
                                if (report) {
                                    reportLateError(new ErrorWithFormatArgs(callerArgInfo.isClosure() ? IProblemRequestor.E_CLOSURE_ARGUMENT_AS_NONMETA : IProblemRequestor.E_META_ARGUMENT_AS_NONMETA, goalArgName),
                                                    goalArg, goalVisitorParameters.getProblemRequestor());
                                }
                            } else {
                                assert callerArgInfo != null && calleeArgInfo != null;

                                // Both sides are closures, and by now their suppressed-argument
                                // counts differ or their module handling did not match.
                                if (callerArgInfo.isClosure() && calleeArgInfo.isClosure()) {
                                    // closure mismatch
                                    boolean report = true;

                                    // A phrase is treated as compatible with a closure of two
                                    // suppressed arguments, in either direction.
                                    if ((calleeArgInfo.getSuppressedArguments() == 2 && callerArgInfo.isPhrase()) ||
                                        (calleeArgInfo.isPhrase() && callerArgInfo.getSuppressedArguments() == 2)) {
                                        // a phrase is compatible with a closure of two suppressed arguments
                                        report = false;
                                    }
                                    if (report) {
                                        assert Utils.expect(callerArgInfo.getSuppressedArguments() != calleeArgInfo.getSuppressedArguments());
                                        final IError error = IProblemRequestor.E_CLOSURE_ARGUMENT_SUPPRESSED_MISMATCH;
                                        if (callerArgPosition >= 0 && callerArgPosition < callerArity) {
                                            final MetaInfo[] args = getQuickFixMetaInfo(goalVisitorParameters, caller);
                                            // Here the shared array is left untouched; the
                                            // suggested replacement for the caller's position is
                                            // passed separately as a one-entry map.
                                            reportLateError(new WarningMismatchedMetaArgument(error, callerRef, args, Collections.<Integer, MetaInfo>singletonMap(callerArgPosition, calleeArgInfo), new Object[]{goalArgName, callerArgInfo.getSuppressedArguments(), calleeArgInfo.getSuppressedArguments()}),
                                                            goalArg, goalVisitorParameters.getProblemRequestor());
                                        } else {
                                            assert Utils.unexpected();
                                        }
                                    }
                                } else if (calleeArgInfo.isClosure()) {
                                    // metaArgument to closure
                                    if (callerArgPosition >= 0 && callerArgPosition < callerArity) {
                                        // A meta argument passed to a closure: the callee's
                                        // closure info is merged into the caller's entry in the
                                        // shared array, as in the non-meta case.
                                        final MetaInfo[] args = getQuickFixMetaInfo(goalVisitorParameters, caller);
                                        MetaInfo quickFixHint = MetaInfo.merge(args[callerArgPosition], calleeArgInfo);
                                        args[callerArgPosition] = quickFixHint;
                                        reportLateError(new WarningMismatchedMetaArgument(IProblemRequestor.E_META_ARGUMENT_AS_CLOSURE, callerRef, args, new Object[]{goalArgName, calleeArgInfo.getSuppressedArguments()}),
                                                        goalArg, goalVisitorParameters.getProblemRequestor());
                                    } else {
                                        assert Utils.unexpected();
                                    }
                                } else {
                                    // closure to metaArgument
                                    assert callerArgInfo.isClosure();
                                    // A closure passed where a meta argument is expected: as in
                                    // the closure mismatch, the suggestion goes in a one-entry map
                                    // rather than into the array.
                                    if (callerArgPosition >= 0 && callerArgPosition < callerArity) {
                                        final MetaInfo[] args = getQuickFixMetaInfo(goalVisitorParameters, caller);
                                        reportLateError(new WarningMismatchedMetaArgument(IProblemRequestor.E_CLOSURE_ARGUMENT_AS_META, callerRef, args, Collections.<Integer, MetaInfo>singletonMap(callerArgPosition, calleeArgInfo), new Object[]{goalArgName, callerArgInfo.getSuppressedArguments()}),
                                                        goalArg, goalVisitorParameters.getProblemRequestor());
                                    } else {
                                        assert Utils.unexpected();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // True here means the argument was examined, whether or not a warning was queued.
        return true;
    }

    /**
     * Builds the caller's meta info array once per visit under the key "META_INFO" in the misc
     * map, so every report for the same clause edits one shared array. It copies the caller's info
     * truncated to its arity when that info is long enough, otherwise it starts from nulls; e.g.
     * arity 2 with 3 entries copies the first 2, and arity 2 with 1 entry gives two nulls.
     */
    private MetaInfo[] getQuickFixMetaInfo(final GoalVisitorParameters goalVisitorParameters, final PrologModelPredicate caller) {
        final IQualifiedFunctorReference callerRef = caller.getPredRef();
        final MetaInfo[] args = (MetaInfo[])goalVisitorParameters.getMiscMap().computeIfAbsent("META_INFO",
                                                    ignore -> {
                                                           return caller.getMetaInfo() != null && callerRef.getArity() <= caller.getMetaInfo().length ?
                                                                  Arrays.copyOf(caller.getMetaInfo(), callerRef.getArity()) :
                                                                      new MetaInfo[callerRef.getArity()];
                                                       });
        return args;
    }

    /**
     * Checks whether target is loaded before offset in this model, or before this model
     * in one of its super models.
     */
    private boolean isSeenBeforeOld(PrologLoadUnitModel target, int targetOffset, int offset) {
        // First the direct case: this unit itself loads target, directly or through a loaded unit,
        // before offset.
        if (loadedBeforeOld(target, offset)) {
            return true;
        }
        // Then walk up the chain of super models, with loaderChild always the unit through which
        // the current ancestor was reached.
        PrologLoadUnitModel loaderChild = this, current;
        do {
            current = loaderChild.getSuperModel();
            if (current != null) {
                // When the walk reaches target as an ancestor, target is seen first unless it
                // loads this chain before targetOffset.
                if (current == target) {
                    if (current.loadedBeforeOld(loaderChild, targetOffset)) {
                        return false;
                    }
                    assert Utils.invariant(current.loadsOld(PrologLoadUnitModel.this, Collections.<PrologLoadUnitModel>emptySet()));

                    return true;
                } else if (current.loadedBeforeOld(target, loaderChild)) {
                    return true;
                }
            }
            loaderChild = current;
        } while (current != null);
        return false;
    }

    private boolean loadedBeforeOld(PrologLoadUnitModel target, int stopOffset) {
        assert Utils.invariant(stopOffset >= 0);
        // Scans the loaded models in the order getLoadedModels yields them and stops with false at
        // the first whose recorded offset is at or past stopOffset; e.g. with offsets 10 and 40
        // and stopOffset 30, only the first is examined before the scan ends.
        for (PrologLoadUnitModel loadedModel : getLoadedModels()) {
            assert Utils.invariant(this.isInitialized());

            final Integer i = iLoadedModelsOffset.get(loadedModel);
            if (i != null) {
                int loadOffset = i.intValue();
                if (loadOffset >= stopOffset) {
                    return false;
                }
                // A model counts when it is target itself or when loadsOld reports that it loads
                // target.
                if (loadedModel == target) {
                    return true;
                } else if (loadedModel.loadsOld(target, Collections.<PrologLoadUnitModel>emptySet())) {
                    return true;
                }
            } else {
                // every loaded model has an offset
                assert Utils.unexpected();
            }
        }
        return false;
    }


    private Set<PrologLoadUnitModel> getLoadedModelsTransitively() {
        // Reads the volatile field once so the null check and the returned value refer to the same
        // set.
        Set<PrologLoadUnitModel> current = iLoadedModelsTransitively;
        if (current == null) {
            return getLoadedModelsTransitivelySlowPath();
        }
        return current;
    }
    
    private Set<PrologLoadUnitModel> getLoadedModelsTransitivelySlowPath() {
        assert Utils.invariant(isInitialized());
        
        // The traversal runs without holding the lock; only publication is synchronized.
        final Set<PrologLoadUnitModel> loadedModelsTransitively = computeLoadedModelsTransitively();
        
        synchronized (iLoadedModelsOffset) {
            // Rechecked under the lock so the first published set wins and every caller gets the
            // same instance.
            Set<PrologLoadUnitModel> current = iLoadedModelsTransitively;
            if (current != null) {
                // another thread computed it first
                assert Utils.unexpected();
                return current;
            }
            iLoadedModelsTransitively = loadedModelsTransitively;
            return iLoadedModelsTransitively;
        }
    }

    private Set<PrologLoadUnitModel> computeLoadedModelsTransitively() {
        // Breadth-first traversal over getLoadedModelsList starting from this unit, which is
        // itself included in the result.
        final Set<PrologLoadUnitModel> loadedModelsTransitively = new HashSet<>();
        final List<PrologLoadUnitModel> loadedModelsList = getLoadedModelsList();
        ArrayDeque<PrologLoadUnitModel> todo = new ArrayDeque<PrologLoadUnitModel>(1 + loadedModelsList.size());
        todo.add(this);
        todo.addAll(loadedModelsList);

        PrologLoadUnitModel nextModel;
        while ((nextModel = todo.pollFirst()) != null) {
            // add returning false skips units already visited, so cycles end; e.g. if A loads B
            // and B loads A, the result is {A, B} and the second A is skipped. The direct loads
            // queued up front are also queued again when this unit is processed, and the copies
            // are skipped the same way.
            if (!loadedModelsTransitively.add(nextModel)) {
                // already visited
                continue;
            }
            for (PrologLoadUnitModel m : nextModel.getLoadedModelsList()) {
                if (loadedModelsTransitively.contains(m)) {
                    assert Utils.happens();
                } else {
                    todo.add(m);
                }
            }
        }
        return loadedModelsTransitively;
    }

    private boolean isSeenBefore(PrologLoadUnitModel rootModel,
                                 PrologLoadUnitModel fromModel, int fromOffset,
                                 PrologLoadUnitModel targetModel, int targetOffset) {

        // loadOffsets fills an insertion-ordered map with the load path from rootModel to the unit
        // and returns null when it finds none; without a path from the root to both units, nothing
        // is ordered.
        Map<PrologLoadUnitModel, Integer> pathToFromModel = loadOffsets(rootModel, fromModel, new LinkedHashMap<>());
        if (pathToFromModel == null) {
            return false;
        }
        Map<PrologLoadUnitModel, Integer> pathToTargetModel = loadOffsets(rootModel, targetModel, new LinkedHashMap<>());
        if (pathToTargetModel == null) {
            return false;
        }

        // The entries are compared position by position as two paths that share a prefix from the
        // root.
        List<Map.Entry<PrologLoadUnitModel, Integer>> pathA = new ArrayList<>(pathToFromModel.entrySet());
        List<Map.Entry<PrologLoadUnitModel, Integer>> pathB = new ArrayList<>(pathToTargetModel.entrySet());
        int commonLength = Math.min(pathA.size(), pathB.size());
        PrologLoadUnitModel currentModel = rootModel;
        for (int i = 0; i < commonLength; ++i) {
            Map.Entry<PrologLoadUnitModel, Integer> entryA = pathA.get(i);
            Map.Entry<PrologLoadUnitModel, Integer> entryB = pathB.get(i);
            // Entries are equal only when both the unit and its offset match; the first difference
            // decides, with the smaller offset loaded first. E.g. [(X,5),(Y,12)] against
            // [(X,5),(Z,20)] differs at index 1, and 12 <= 20 gives true.
            if (!entryA.equals(entryB)) {
                int aOffset = entryA.getValue().intValue();
                int bOffset = entryB.getValue().intValue();
                if (aOffset <= bOffset) {
                    return true;
                } else {
                    return false;
                }
            }
            currentModel = entryA.getKey();
        }
        assert Utils.ignore(currentModel);
        int aOffset;
        // When one path is a prefix of the other, that side's own offset stands in for its next
        // step. E.g. [(X,5)] with fromOffset 30 against [(X,5),(Z,20)] compares 30 with 20 and
        // gives false.
        if (commonLength < pathA.size()) {
            aOffset = pathA.get(commonLength).getValue().intValue();
        } else {
            aOffset = fromOffset;
        }
        int bOffset;
        if (commonLength < pathB.size()) {
            bOffset = pathB.get(commonLength).getValue().intValue();
        } else {
            bOffset = targetOffset;
        }
        assert Utils.expect(aOffset != bOffset);
        if (aOffset <= bOffset) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isSeenBefore(PrologLoadUnitModel fromModel, int fromOffset, PrologLoadUnitModel targetModel, int targetOffset) {
        // Every root reachable from this unit's root is tried, since the two units may share only
        // some of them.
        final Collection<PrologLoadUnitModel> rootModelsTransitively = getRootModel().getRootModelsTransitively();
        for (PrologLoadUnitModel rootModel : rootModelsTransitively) {
            // Only roots that transitively load both units can order them.
            final Set<PrologLoadUnitModel> rootLoadedModelsTransitively = rootModel.getLoadedModelsTransitively();
            final boolean fromPresent = rootLoadedModelsTransitively.contains(fromModel);
            final boolean toPresent = rootLoadedModelsTransitively.contains(targetModel);
            if (fromPresent && toPresent) {
                // One root that orders fromModel first is enough for true.
                if (isSeenBefore(rootModel, fromModel, fromOffset, targetModel, targetOffset)) {
                    return true;
                } else {
                    assert Utils.noop();
                }
            } else {
                // Roots missing either unit are skipped; they are expected to give false anyway.
                assert Utils.invariant( ! isSeenBefore(rootModel, fromModel, fromOffset, targetModel, targetOffset) );
            }
        }
        return false;
    }
}
