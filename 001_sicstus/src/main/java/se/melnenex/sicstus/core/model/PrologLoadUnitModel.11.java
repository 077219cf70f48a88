/*
 * Models a Prolog load unit: which other units it loads, in what order, and how goals in its
 * clauses are checked. Load relations are held per model, with an integer offset for each directly
 * loaded model. They are searched by a depth-first recursion that records a path, and by
 * breadth-first walks over getLoadedModels(). Goal checks walk a clause term with a visitor, look
 * predicates up across the currently loaded models under each model's big lock, and check the
 * arguments of when/2 and format/2,3. Problems go to an IProblemRequestor through reportLateError,
 * and deeper format-control checks run only when every character code of the control string is
 * known.
 */
package se.melnenex.sicstus.core.model;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.AbstractPrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.IntegerTerm;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider {
    /**
     * Inclusive upper bound for integer entries of a code-list format control string; larger
     * values mark the list invalid, and negative values do too.
     */
    private static final BigInteger BIG_INTEGER_MAX_CHAR_CODE_INCLUSIVE;
    /**
     * Offset of each model this model loads directly; loadOffsets sorts children by it, and the
     * path it builds stores the offset of each step.
     */
    private final Map<PrologLoadUnitModel, Integer> iLoadedModelsOffset = new HashMap<>();
    /**
     * Compute a load ancestry path from {@code fromModel} to {@code targetModel}.
     *
     * <p>
     * The map {@code path} is modified to contain the load ancestry path
     * ({@code fromModel} excluded, {@code targetModel} included, if such a path
     * exists).
     *
     * <p>
     * Will not loop infinitely, even if there are critical dependencies.
     *
     * @return {@code null}, or the modified {@code path}
     */
    private Map<PrologLoadUnitModel, Integer>  loadOffsets(PrologLoadUnitModel fromModel, PrologLoadUnitModel targetModel,
			   Map<PrologLoadUnitModel, Integer> path) {
        // Base case: reaching the target ends the recursion with path unchanged, so fromModel
        // itself is never added while the target gets added by its parent's step.
        if (fromModel == targetModel) {
            return path;
        }
        // Prunes early: when the target is not reachable at all, null is returned before path is
        // touched.
        boolean targetModelIsLoaded = fromModel.getLoadedModelsTransitively().contains(targetModel);
        if (! targetModelIsLoaded) {
            return null;
        }
        assert Utils.invariant(fromModel.isInitialized());
        // Copies the entries and sorts them by ascending offset, so the child loaded earliest that
        // leads to the target is tried first; with offsets {A:40, B:10}, B is explored before A.
        List<Map.Entry<PrologLoadUnitModel, Integer>> loadOffsets = new ArrayList<>(fromModel.iLoadedModelsOffset.entrySet());
        loadOffsets.sort((a, b) -> Integer.compare(a.getValue(), b.getValue()));
        for (Map.Entry<PrologLoadUnitModel, Integer> e : loadOffsets) {
            PrologLoadUnitModel loadedModel = e.getKey();
            boolean isLoadedBelow = loadedModel.getLoadedModelsTransitively().contains(targetModel);
            if (isLoadedBelow) {
                Integer loadedOffset = e.getValue();
                Integer oldOffset;
                // A non-null previous value means this model is already on the path, which is a
                // load cycle; the old offset is put back and the child is skipped, so the
                // recursion cannot loop forever.
                if ((oldOffset = path.put(loadedModel, loadedOffset)) != null) {
                    assert Utils.unexpected();
                    path.put(loadedModel, oldOffset); // critical loop recovery
                    continue;
                }
                // Success below returns the same map object, now holding the full path down to the
                // target.
                if (loadOffsets(loadedModel, targetModel, path) != null) {
                    return path;
                }
                assert Utils.unexpected();
                // Backtracks by removing the failed child so the next sibling starts from the same
                // path.
                path.remove(loadedModel);
            } else {
                assert Utils.noop();
            }
        }
        // No child led to the target; every entry added during this call has been removed or
        // restored, so path is as it was on entry.
        return null;
    }

    /**
     * Walks this model's direct loadees in load order and returns true once target is met, either
     * directly or inside the subtree of a loadee that comes before stopChild; meeting stopChild
     * first gives false. Example: with loadees [A, S, T], stopChild S and target T, A does not
     * load T, then S is met and the result is false.
     */
    private boolean loadedBeforeOld(PrologLoadUnitModel target, PrologLoadUnitModel stopChild) {
        assert stopChild != null;
        assert Utils.invariant(target != stopChild);
        Set<PrologLoadUnitModel> skip = new HashSet<>();
        PrologLoadUnitModel[] loadees = getLoadedModels();
        assert Utils.expect(Arrays.asList(loadees).contains(stopChild));
        // Seeding skip with stopChild keeps the searches through earlier siblings from entering
        // stopChild or its subtree.
        skip.add(stopChild);
        int i = 0;
        for (PrologLoadUnitModel lm : loadees) {
            if (lm == stopChild) {
                return false;
            }
            if (lm == target) {
                // Debug check that stopChild lies after position i, that is, the target was found
                // ahead of it.
                assert Utils.invariant(Arrays.asList(loadees).subList(Math.min(loadees.length, i+1), Math.max(loadees.length, 0)).contains(stopChild));
                return true;
            }
            if (lm.loadsOld(target, skip)) {
                return true;
            }
            i++;
        }
        assert Utils.unexpected();
        return false;
    }
    /**
     * Breadth-first search from this model's direct loadees for target. The processed set starts
     * as a copy of skip, so skipped models are neither matched nor expanded, and the caller's set
     * is left unchanged.
     */
    private boolean loadsOld(PrologLoadUnitModel target, Set<PrologLoadUnitModel> skip) {
        assert Utils.expect(this != target);
        PrologLoadUnitModel[] loaded = getLoadedModels();
        // The queue starts with the direct loadees; this model itself is not marked processed, so
        // a cycle back to it is expanded once and then recorded.
        LinkedList<PrologLoadUnitModel> todo = new LinkedList<>(Arrays.asList(loaded));
        assert Utils.noop();
        HashSet<PrologLoadUnitModel> processed = new HashSet<>(skip);
        while (!todo.isEmpty()) {
            PrologLoadUnitModel next = todo.removeFirst();
            // add returns false for a model already handled, which happens when it was queued
            // twice before being reached or lies in skip; this also stops load cycles.
            if (!processed.add(next)) {
                continue;
            }
            if (next == target) {
                return true;
            }
            assert Utils.noop();
            for (PrologLoadUnitModel m : next.getLoadedModels()) {
                if (processed.contains(m)) {
                    continue;
                }
                todo.add(m);
            }
            assert Utils.noop();
        }
        return false;
    }

    /** Thrown to stop the term visitor once the target term has been reached. */
    private static final class Done extends RuntimeException {
	/**
	 * One preallocated instance is thrown every time; it carries no state and only unwinds the
	 * visitor.
	 */
	static final Done DONE = new Done();
    };
    /**
     * Visits the model element's clause term in pre-order and gathers the existence-tested functor
     * references of each goal until target is reached, then aborts the walk by throwing Done. The
     * result covers the goals before target and target itself. A module term equal to target also
     * stops the walk, but without collecting. A missing clause term yields an immutable empty set.
     */
    private Set<IQualifiedFunctorReference> computeExistenceTestedUpTo(final Term target, final GoalVisitorParameters goalVisitorParameters) {
        PrologModelTextElement modelElement = goalVisitorParameters.getModelElement();
        assert Utils.invariant(modelElement != null) && modelElement != null;
        modelElement.getModel();
        Term modelElementTerm = modelElement.getTerm().getTerm();
        assert Utils.expect(modelElementTerm != null);
        if (modelElementTerm != null) {
            // Mutable result filled by the visitor callback; the capacity of 2 is only a starting
            // size.
            final Set<IQualifiedFunctorReference> existenceTested = new HashSet<>(2);
            boolean foundTarget = false;
            try {
                new PrePostOrderPrologTextTermVisitor(goalVisitorParameters.getModelElement().getModel(), modelElementTerm,
                                                      new AbstractPrePostOrderPrologTextTermVisitor() {
                        @Override
                        public void preGeneralGoal(ITerm term, PrePostOrderPrologTextTermVisitor.Parent parent) {
                            // Collecting before the identity test means the target goal's own
                            // existence tests are part of the result.
                            existenceTestedCollectGoal(term, parent.getContext(), existenceTested);
                            if (term == target) {
								    throw Done.DONE;
                            }
                            super.preGeneralGoal(term, parent);
                        }
                        @Override
                        public void preModule(ITerm term, PrePostOrderPrologTextTermVisitor.Parent parent) {
							if (term == target) {
								    throw Done.DONE;
							}
							super.preModule(term, parent);
				        }
                    }).process(goalVisitorParameters.getModelElement().getModuleContext());
            } catch (Done e) {
                // Reaching this handler is the only way foundTarget becomes true; if the walk ends
                // normally the partial set is still returned.
                foundTarget = true;
            }
            assert Utils.expect(foundTarget);
            return existenceTested;
        }
        // This empty set is immutable, so callers must not add to the result.
        return Collections.emptySet();
    }
    /**
     * Searches the models currently loaded from the root model, skipping
     * included models and ignored units, for a predicate matching
     * {@code goalPredRef}.
     *
     * @return the predicate found, or {@code null}.
     */
     PrologModelPredicate findCurrentLoadedPredicate(IQualifiedFunctorReference goalPredRef, Set<IPrologLoadUnitHandle> ignoredUnits) {
        // Asserted to run only while this model is not initialized; the search goes through the
        // current root model's loaded models in iteration order, and the first acceptable match
        // wins.
        assert Utils.invariant(!isInitialized());
        for (PrologLoadUnitModel loadedModel : getCurrentLoadedModelsIterable(getCurrentRootModel())) {
            if (loadedModel.isIncluded()) {
                // included models are skipped
                assert Utils.noop();
                continue;
            }
            // A null ignoredUnits means no unit is ignored.
            if (ignoredUnits != null && ignoredUnits.contains(loadedModel.getUnit())) {
                assert Utils.noop();
                continue;
            }
            PrologModelPredicate loadedPred;
            // Each loaded model's local predicate table is read under that model's own big lock.
            synchronized (loadedModel.getBigLock()) {
                loadedPred = loadedModel.getCurrentLocalPredicate(goalPredRef);
            }
            if (loadedPred == null) {
                continue;
            }
            IName loadedPredModule = loadedPred.getModule();
            // An unqualified goal reference accepts only a predicate without a module, and a
            // module-qualified match is passed over so the search goes on. A qualified reference
            // takes the first predicate found whatever its module.
            if (goalPredRef.getModule() == null) {
                if (loadedPredModule == null) {
                    assert Utils.tellme();
                    return loadedPred;
                }
                assert Utils.tellme();
            } else {
                assert Utils.happens();
                return loadedPred;
            }
        }
        return null;
    }
    /**
     * Checks a when/2 call by handing its first argument, the condition, to the condition checker;
     * a goal term with no arguments is skipped.
     */
    @SuppressWarnings("null")
    private void reportGoalWarnings_when(IName name, int arity,
					 IName module,
					 Term goal, ITermVarInfoExtension termVarInfo, AbstractPrologTextTermVisitor.Context context,
					 Set<IQualifiedFunctorReference> warnedAboutNondynamicPredicates,
					 IProblemRequestor problemRequestor,
					 GoalVisitorParameters goalVisitorParameters,
					 IProgressMonitor progressMonitor) {
        // GOAL => when(COND, GOAL)
        // mode(when(?,0)).
        if (Name.WHEN.equals(name) && arity == 2) {
            if (goal.getArity() >= 1) {
                Term condArg = goal.getArg(0);
                reportGoalWarnings_when_condition(condArg, goal, termVarInfo, context, problemRequestor);
            }
        }
    }
    @SuppressWarnings("null")
    private void reportGoalWarnings_when_condition(Term condition, Term goal, ITermVarInfoExtension termVarInfo, AbstractPrologTextTermVisitor.Context context,
						   IProblemRequestor problemRequestor) {
        // Worklist over the condition: ',' and ';' terms are split, the right operand is pushed to
        // the front and the left one is followed at once, so simple conditions are seen left to
        // right. Example: (nonvar(X), (ground(Y) ; foo)) visits nonvar(X), ground(Y), then foo,
        // which is reported as invalid.
        LinkedList<Term> todo = new LinkedList<>();
        todo.add(condition);
        while (!todo.isEmpty()) {
            Term cond = todo.pop();
            while (cond != null) {
                if (cond.isCompound(Name.COMMA,2)) {
                    assert Utils.happens();
                    todo.push(cond.getArg(1));
                    cond = cond.getArg(0);
                } else if (cond.isCompound(Name.SEMICOLON,2)) {
                    assert Utils.happens();
                    todo.push(cond.getArg(1));
                    cond = cond.getArg(0);
                } else {
                    assert cond != null;
                    Term simpleCond = cond;
                    cond = null;
                    // A bare variable condition is an error only when it is surely unbound at run
                    // time and the goal is not inside a meta closure goal.
                    if (simpleCond.isVariable()) {
                        if (isDefinitelyUnboundVariableAtRuntime(simpleCond, context, termVarInfo)) {
                            if (context.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_META_CLOSURE_GOAL)) {
                                assert Utils.tellme();
                            } else {
                                reportLateError(IProblemRequestor.E_IS_UNBOUND, simpleCond, goal, problemRequestor);
                            }
                        }
                    } else if (simpleCond.isCompound(Name.NONVAR,1)) {
                        assert Utils.happens();
                    } else if (simpleCond.isCompound(Name.GROUND,1)) {
                        assert Utils.happens();
                    } else if (simpleCond.isCompound(Name.QUESTION_EQUAL,2)) {
                        assert Utils.happens();
                    } else {
                        // Any other condition term is reported as an invalid when condition, with
                        // the term passed as the message argument.
                        reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_INVALID_WHEN_CONDITION, simpleCond), simpleCond, goal, problemRequestor);
                    }
                }
            }
        }
    }
    /**
     * Checks format/2 and format/3 calls: the stream argument, when present, and then the control
     * string against the argument list.
     */
    private void reportGoalWarnings_format(IName name, int arity,
				    IName module,
				    Term goal, ITermVarInfoExtension termVarInfo, AbstractPrologTextTermVisitor.Context context,
			        HashMap<IName, MetaInfo> headMetaMap, Set<IQualifiedFunctorReference> warnedAboutNondynamicPredicates,
			        IProblemRequestor problemRequestor,
			        GoalVisitorParameters goalVisitorParameters,
			        IProgressMonitor progressMonitor) {
        // e.g. format(Stream, "~w: ~w~n~r~n", [Y, Z, 1]).
        if (Name.FORMAT.equals(name) && (arity == 2 || arity == 3)) {
            // It's a call to format.
            int formatControlArgNo = arity - 2;
            // Positions follow the arity: format/2 uses control 0 and arguments 1, and format/3
            // uses stream 0, control 1 and arguments 2.
            int formatArgsArgNo = arity - 1;
            if (goal.getArity() >= 1) {
                // Work even if there are too few args.
                Term streamArg = arity == 3 ? goal.getArg(0) : null;
                reportInvalidStream(streamArg, goal, termVarInfo, context, problemRequestor);
                reportGoalWarnings_format_args(goal, formatControlArgNo, formatArgsArgNo, context, goalVisitorParameters);
            }
        }
    }
    /**
     * Validates the arguments and control string of a format call. The argument term is checked
     * first, and any early return skips the control string. The control string is turned into an
     * int array of character codes, and checkFormatControls runs only when that array is complete
     * and trusted.
     */
    @SuppressWarnings("null")
    private void reportGoalWarnings_format_args(Term goal,
			 int formatControlArgNo,
			 int formatArgsArgNo,
			 AbstractPrologTextTermVisitor.Context context,
			 GoalVisitorParameters goalVisitorParameters) {
        IProblemRequestor problemRequestor = goalVisitorParameters.getProblemRequestor();
        ITermVarInfoExtension termVarInfo = goalVisitorParameters.getTermVarInfo();
        // Both positions must lie inside the goal's actual arguments; a format/3 call parsed with
        // only two arguments has args position 2 ≥ 2 and is silently skipped.
        if (Math.min(formatControlArgNo, formatArgsArgNo) < 0 ||
            Math.max(formatControlArgNo, formatArgsArgNo) >= goal.getArity()) {
            // Cannot handle this.
            return;
        }
        Term formatString = goal.getArg(formatControlArgNo);
        TokenCodeSequenceRanges stringRanges = TokenCodeSequenceRanges.DUMMY;
        Term formatArgsTerm;
        {
            // Strip module qualifiers (M:Args) from the argument list.
            Term metaFormatArgsTerm = goal.getArg(formatArgsArgNo);
            // Strips any number of module wrappers, so m1:m2:[A] becomes [A].
            Term cursor = metaFormatArgsTerm;
            while (cursor != null && cursor.isCompound(Name.COLON, 2)) {
                cursor = cursor.getArg(1);
            }
            formatArgsTerm = cursor;
        }
        final List<Term> formatArgsList;
        final int[] formatCodes;
        if (formatArgsTerm == null) {
            return;
        } else if (formatArgsTerm.isVariable()) {
            if (isDefinitelyUnboundVariableAtRuntime(formatArgsTerm, context, termVarInfo)) {
                if (context.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_META_CLOSURE_GOAL)) {
                    assert Utils.unexpected();
                } else {
                    reportLateError(IProblemRequestor.E_IS_UNBOUND,
                            formatArgsTerm,
                            problemRequestor);
                }
            }
            return;
        } else if ((formatArgsList = Term.asList(formatArgsTerm)) == null) {
            if (formatArgsTerm.isCompound() && formatArgsTerm.getArity() == 2 &&
                Name.FULL_STOP.equals(formatArgsTerm.getName())) {
                // A '.'/2 term; not checked further.
                return;
            }
            // Not a list.
            reportLateError(IProblemRequestor.E_ARGUMENT_NOT_LIST, goal.getArg(formatArgsArgNo), goal, problemRequestor);
            return;
        } else if (formatString == null ||
			       formatString.isRecovered()) {
            // Control strings that are absent or came from parse-error recovery are not checked.
            return;
        } else if (formatString.isVariable()) {
            if (isDefinitelyUnboundVariableAtRuntime(formatString, context, termVarInfo)) {
                if (context.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_META_CLOSURE_GOAL)) {
                    assert Utils.unexpected();
                } else {
                    reportLateError(IProblemRequestor.E_IS_UNBOUND,
				    formatString,
				    problemRequestor);
                }
            }
            return;
        } else {
            int[] formatCodes1 = null;
            boolean canCheckFormatControls = false;
            // An atom control string is fully checkable: '[]' counts as zero codes, and any other
            // atom uses the codes of its name.
            if (formatString.isAtom()) {
                final IName formatStringName = formatString.getName();
                if (Name.EMPTY_LIST.equals(formatStringName)) {
                    formatCodes1 = new int[]{};
                } else {
                    formatCodes1 = formatStringName.getCodes();
                }
                canCheckFormatControls = true;
                stringRanges = TokenCodeSequenceRanges.create(formatString);
            } else {
                // A proper list is checkable if its elements pass the element loop below; its
                // ranges are recorded for positioning problems.
                List<Term> formatCodesList = Term.asList(formatString);
                if (formatCodesList != null) {
                    canCheckFormatControls = true;
                    stringRanges = TokenCodeSequenceRanges.create(formatString);
                } else if (formatString.isCompound()) {
                    formatCodesList = new ArrayList<Term>();
                    Term tail = parseImproperList(formatString, formatCodesList);
                    if (!tail.isVariable()) {
                        // Report error for tail; it's ok to be a variable.
                        reportLateError(IProblemRequestor.E_INVALID_FORMAT_CONTROL_STRING, tail, problemRequestor);
                        return;
                    } else if (isDefinitelyUnboundVariableAtRuntime(tail, context, termVarInfo)) {
                        reportLateError(IProblemRequestor.E_IS_UNBOUND,
					    tail,
                            problemRequestor);
                        return;
                    } else {
                        assert !canCheckFormatControls;
                    }
                } else {
                    // e.g. format(0, ...).
                    assert !formatString.isVariable();
                }
                // check elements.
                if (formatCodesList != null) {
                    // Each element either adds one code (i advances), is skipped (a variable not
                    // surely unbound, or an integer that is not an IntegerTerm), or ends the loop
                    // as invalid. Non-variable non-integers and surely unbound variables are
                    // reported right away, which ends the whole check.
                    boolean invalidEntry = false;
                    int[] formatCodesBuffer = new int[formatCodesList.size()];
                    int i = 0;
                    for (Term e : formatCodesList) {
                        if (e == null) {
                            invalidEntry = true;
                            break;
                        } else if (!(e.isInteger())) {
                            if (e.isVariable()) {
                                if (isDefinitelyUnboundVariableAtRuntime(e, context, termVarInfo)) {
                                    reportLateError(IProblemRequestor.E_IS_UNBOUND,
                                            e,
                                            problemRequestor);
                                    return;
                                }
                                assert Utils.happens();
                            } else {
                                invalidEntry = true;
                                reportLateError(IProblemRequestor.E_INVALID_FORMAT_CONTROL_STRING_ENTRY, e, problemRequestor);
                                return;
                            }
                        } else {
                            if (!(e instanceof IntegerTerm)) {
                                continue;
                            }
                            IntegerTerm it = ((IntegerTerm)e);
                            BigInteger bi = it.getBigInteger();
                            if (bi == null) {
                                assert false;
                                invalidEntry = true;
                                break;
                            } else if (bi.compareTo(BigInteger.ZERO) < 0) {
                                invalidEntry = true;
                                break;
                            } else if (bi.compareTo(BIG_INTEGER_MAX_CHAR_CODE_INCLUSIVE) > 0) {
                                invalidEntry = true;
                                break;
                            } else {
                                formatCodesBuffer[i++] = bi.intValue();
                            }
                        }
                    }
                    // All slots filled means every element gave a code; canCheckFormatControls
                    // keeps its earlier value, true for a proper list and false for a partial one.
                    if (i == formatCodesBuffer.length) {
                        formatCodes1 = formatCodesBuffer;
                    } else if (!invalidEntry) {
                        // Unverified entry (ignored or non-integer variable).
                        formatCodes1 = formatCodesBuffer;
                        // Some elements were skipped, so the buffer has zero-filled slots; the
                        // codes are kept but control checking is turned off.
                        canCheckFormatControls = false;
                    } else {
                        assert Utils.unexpected();
                    }
                }
            }
            // formatCodes is still null after an invalid entry or for a non-list, non-atom term
            // such as format(0, ...). Example: [0'~, -1] stops at -1 with i = 1 ≠ 2, so the whole
            // string is reported as an invalid control string.
            formatCodes = formatCodes1;
            if (formatCodes == null) {
                reportLateError(IProblemRequestor.E_INVALID_FORMAT_CONTROL_STRING, formatString, problemRequestor);
                return;
            }
            assert formatCodes != null;
            assert formatArgsList != null;
            // Control directives are matched against the arguments only when every code is known;
            // stringRanges places any problems within the source text.
            if (canCheckFormatControls) {
                checkFormatControls(formatString, formatCodes, formatArgsTerm, formatArgsList, stringRanges, problemRequestor, context, goalVisitorParameters);
            }
        }
    }
}
