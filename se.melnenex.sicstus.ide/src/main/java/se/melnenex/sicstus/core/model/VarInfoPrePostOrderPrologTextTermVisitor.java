/*
 * Threads an abstract variable-information state through one clause, visited in pre and post
 * order, and replaces iCurrentState with whatever state each operation on the state object
 * returns. Each text term starts from newVarInfoState, which subclasses supply. Each `=`/2 goal
 * unifies its two arguments; heads, DCG terminals, module and caret terms and other goals are
 * unified with an unknown value. Meta-calls, disjunctions and do-loops push the entering state as
 * parent data, run each closure argument, branch or loop body from a derived state, then pop that
 * data and merge the resulting states. Each post hook pops or reads what its matching pre hook
 * pushed on the same Parent, so the two must run in pairs.
 */
package se.melnenex.sicstus.core.model;

import static se.melnenex.sicstus.scanner.Name.EQUALSIGN;
import static se.melnenex.sicstus.scanner.Term.callableName;
import static se.melnenex.sicstus.scanner.Term.isCallable;
import static se.melnenex.sicstus.scanner.Term.isCompound;
import static se.melnenex.sicstus.scanner.Term.isNumber;
import static se.melnenex.sicstus.scanner.Term.isVariable;
import static se.melnenex.sicstus.scanner.Term.namedVariables;
import static se.melnenex.sicstus.utils.PersistentUtils.assoc;
import static se.melnenex.sicstus.utils.PersistentUtils.cons;
import static se.melnenex.sicstus.utils.PersistentUtils.consAll;
import static se.melnenex.sicstus.utils.PersistentUtils.union;
import static se.melnenex.sicstus.utils.PersistentUtils.without;
import static se.melnenex.sicstus.utils.Utils.expect;
import static se.melnenex.sicstus.utils.Utils.happens;
import static se.melnenex.sicstus.utils.Utils.invariant;
import static se.melnenex.sicstus.utils.Utils.noop;
import static se.melnenex.sicstus.utils.Utils.unexpected;

import com.github.krukow.clj_lang.PersistentHashMap;
import com.github.krukow.clj_lang.PersistentHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.VariableTerm;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor.Context;
import se.melnenex.sicstus.scanner.BasicAbstractPrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.Parent;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.TermExpansion;
import se.melnenex.sicstus.scanner.Term;

/**
 * TVarInfoState supplies the state operations (unify, unifyWithUnknown, count and domain updates),
 * and TVarDomain is the per-variable record those states map variable names to.
 */
public abstract class
        VarInfoPrePostOrderPrologTextTermVisitor<TVarInfoState extends VarInfoState<TVarInfoState,TVarDomain>,
                                                 TVarDomain extends VarDomain<TVarDomain>>
extends BasicAbstractPrePostOrderPrologTextTermVisitor
{

    private static final boolean ALLOW_DUPLICATES = true;
    private static final boolean TEST_DCG_EXPANSION = false;
    private static final boolean NO_AUDIT = false;

    /**
     * The state that the next visited goal updates. While assertions are enabled, a post hook that
     * hands its state to saved parent data nulls it, so any read before a pre hook sets it again
     * fails the invariant in getCurrentState.
     */
    private TVarInfoState iCurrentState;
    private final PrologLoadUnitModel iModel;
    /**
     * Goal domain that each clause head is matched against in preHead.
     */
    private final GoalDomain iHeadPattern;

    public VarInfoPrePostOrderPrologTextTermVisitor(PrologLoadUnitModel model, GoalDomain headPattern) {
        super();
        iModel = model;
        iHeadPattern = headPattern;
    }

    /**
     * Wraps the state that is current at call time; later visiting that replaces iCurrentState
     * does not change which state object this result reads.
     */
    public IVarInfoResult<TVarDomain> getResult()
    {
        TVarInfoState cs = getCurrentState();
        IVarInfoResult<TVarDomain> rc =
            new IVarInfoResultImplementation<TVarInfoState,TVarDomain>(cs);
        return rc;
    }

    /**
     * Read-only view that forwards to the wrapped state's variable domains and nested counts on
     * each call.
     */
    private static final
    class IVarInfoResultImplementation<TVarInfoState extends VarInfoState<TVarInfoState,TVarDomain>,
                                       TVarDomain extends VarDomain<TVarDomain>>
    implements IVarInfoResult<TVarDomain> {
        private final TVarInfoState cs;
        private IVarInfoResultImplementation(TVarInfoState cs) { super();this.cs = cs; }
        @Override public PersistentHashMap<IName, TVarDomain> getVarDomains() { return cs.getVarDomains(); }
        @Override public PersistentHashMap<IVariableTerm, VarTermDomain> getNestedCounts(){ return cs.getNestedCounts(); }
    }

    @Override
    public TermExpansion preTextRaw(ITerm term, Parent p) {
        // The clear only happens with assertions on, and the next line overwrites the field
        // anyway, so each text term starts from a new state and nothing carries over from the
        // previous clause.
        assert setCurrentStateInvalid();
        setCurrentState(newVarInfoState(p));
        return null;
    }
    /**
     * Called once at the start of every text term, with that term's Parent, to build the initial
     * state.
     */
    protected abstract TVarInfoState newVarInfoState(Parent p);
    @Override
    public void postTextRaw(ITerm term, Parent p) {    }

    @Override
    public void preHead(ITerm term, Parent p) {
        // The head's variables are bound through the head pattern given at construction, not
        // through a plain unknown value, and duplicates are not allowed here.
        setCurrentState(getCurrentState().unifyWithUnknown(term,iHeadPattern,
                                                           false));
    }

    @Override
    public void preDCGTerminals(ITerm term, Parent p) {
        // Duplicates are allowed only when the terminals sit inside a meta closure goal, the same
        // rule used for ordinary goals.
        final boolean inMeta =
            p.hasContext(Context.CONTEXT_META_CLOSURE_GOAL);
        final boolean allowDuplicates = inMeta;
        TVarInfoState cs = getCurrentState();
        cs = cs.unifyWithUnknown(term, allowDuplicates);
        setCurrentState(cs);
    }

    @Override
    public void preGeneralGoal(ITerm term, Parent p) {
        // Callable goals split on whether the parent carries meta-argument information.
        // Non-callable goals, such as a null or a bare variable, go to preNonCallableGoal.
        if (isCallable(term)) {
            if (p.getMetaInfo() == null) {
                preNonMetaGoal(term, p);
            } else {
                preMetaGoal(term, p);
            }
        } else {
            // A non-callable goal is expected only inside a meta closure goal, where the goal
            // position can be a variable filled in at call time.
            assert happens(term == null);
            assert invariant(p.hasContext(Context.CONTEXT_META_CLOSURE_GOAL));
            preNonCallableGoal(term, p);
        }
    }

    @Override
    public void postGeneralGoal(ITerm term, Parent p) {
        if (isCallable(term)) {
            if (p.getMetaInfo() == null) {
                postNonMetaGoal(term, p);
            } else {
                postMetaGoal(term, p);
            }
        } else {
            assert happens(term == null);
            assert invariant(p.hasContext(Context.CONTEXT_META_CLOSURE_GOAL));
            postNonCallableGoal(term, p);
        }
    }

    /**
     * A variable goal is unified with an unknown value. Null or a number is left alone, so a
     * number in goal position is not reported as a variable occurrence.
     */
    protected void preNonCallableGoal(ITerm term, Parent p) {
        assert p.getMetaInfo() == null;
        if (isVariable(term)) {
            final boolean inMeta =
                p.hasContext(Context.CONTEXT_META_CLOSURE_GOAL);
            final boolean allowDuplicates = inMeta;
            assert invariant(inMeta);
            // Because inMeta is asserted true, allowDuplicates is true on this path.
            unifyWithUnknown(term,allowDuplicates);
        } else {
            // Note: we don't want to illegally flag numbers
            assert expect(term == null || isNumber(term));
        }
    }

    protected void postNonCallableGoal(ITerm term, Parent p) {
    }

    private
    void preNonMetaGoal(ITerm term, Parent p) {
        // Inside closures, the context maps the term's written arity to its effective arity. For
        // example, `=(X)` with one suppressed argument has an effective arity of 2 but only one
        // written argument.
        final int arity = p.getContext().adjustArity(term.getArity());
        final IName name = term.getName();
        final boolean inMeta =
            p.hasContext(Context.CONTEXT_META_CLOSURE_GOAL);
        final boolean allowDuplicates = inMeta;
        // Both checks are needed. In the closure example above, the effective arity is 2 but
        // term.getArity() is 1, so the second argument is not available and the goal falls through
        // to unifyWithUnknown.
        if (EQUALSIGN.equals(name) && arity == 2) {
            assert p.getMetaInfo() == null;
            if (term.getArity() == 2) {
                unify(term.getArg(0),
                      term.getArg(1),
                      allowDuplicates);
                return;
            }
        }
        // Any goal other than a full `=`/2 is treated conservatively: all its variables are
        // unified with an unknown value.
        unifyWithUnknown(term,allowDuplicates);
    }

    private
    void postNonMetaGoal(ITerm term, Parent p) {
    }

    /**
     * Per-argument record for one goal-position argument of a meta-call. It holds the state the
     * argument started from, the state it finished in, the argument's index in the caller, and the
     * owning ClosureGoalData.
     */
    private static final
    class ClosureArgumentData<TVarInfoState extends VarInfoState<TVarInfoState,TVarDomain>,
                              TVarDomain extends VarDomain<TVarDomain>>
    extends PreStateData<TVarInfoState, TVarDomain>
    {
        private final ITerm iTerm;
        private final int iArgNo;
        /**
         * Null until postClosureArgument or postPseudoClosureArgument records the argument's final
         * state.
         */
        private TVarInfoState iPostState;
        private final ClosureGoalData<TVarInfoState,TVarDomain> iClosureGoalData;
        public ClosureArgumentData(TVarInfoState preState, int argNo, ITerm term,
                                   ClosureGoalData<TVarInfoState,TVarDomain> closureGoalData) {
            super(preState);
            iArgNo = argNo;
            iTerm = term;
            iPostState = null;
            iClosureGoalData = closureGoalData;
        }
        public ITerm getTerm() { return iTerm; }
        public int getArgNo() { return iArgNo; }
        /**
         * Only valid after setPostState has run; getDeltaCounts and toString depend on this.
         */
        public TVarInfoState getPostState() {
            assert invariant(iPostState != null);
            return iPostState;
        }
        /**
         * Write-once: a second call, or a null value, fails the invariants.
         */
        public void setPostState(TVarInfoState postState) {
            assert invariant(iPostState == null);
            assert invariant(postState != null);
            iPostState = postState;
        }
        /**
         * The Parent is not consulted; the goal data captured at construction is returned.
         */
        public ClosureGoalData<TVarInfoState,TVarDomain> getClosureGoalData(Parent p)
        { return iClosureGoalData; }

        /**
         * Compares iCount per variable between the state the argument began in and the state it
         * ended in.
         */
        PersistentHashMap<IName, Integer> getDeltaCounts() {
            final PersistentHashMap<IName, TVarDomain> preDomains = getPreState().getVarDomains();
            final PersistentHashMap<IName, TVarDomain> postDomains = getPostState().getVarDomains();
            return deltaCounts(preDomains, postDomains);
        }

        // How much each variable's count grew from the pre state to the post state
        private PersistentHashMap<IName, Integer> deltaCounts(
                final PersistentHashMap<IName, TVarDomain> preDomain,
                final PersistentHashMap<IName, TVarDomain> postDomain) {
            // Only variables whose iCount grew are kept. For example, pre {X:1} and post {X:3,
            // Y:2} give {X:2, Y:2}. A variable whose count stayed the same or fell, or which
            // exists only in the pre state, is left out.
            PersistentHashMap<IName, Integer> tmp = PersistentHashMap.emptyMap();
            for (Map.Entry<IName, TVarDomain> e:postDomain.entrySet()) {
                final IName var = e.getKey();
                final int postCount = e.getValue().iCount;
                final TVarDomain dPre = preDomain.valAt(var);
                final int preCount = dPre != null ? dPre.iCount : 0;
                if (postCount > preCount) {
                    tmp = assoc(tmp, var, postCount - preCount);
                }
            }
            return tmp;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("ClosureArgumentData [");
            if (iTerm != null) {
                builder.append("iTerm=");
                builder.append(iTerm);
                builder.append(", ");
            }
            builder.append("iArgNo=");
            builder.append(iArgNo);
            builder.append(", ");
            if (iPostState != null) {
                builder.append("iPostState=");
                builder.append(iPostState);
                builder.append(", ");
            }
            if (iClosureGoalData != null) {
                builder.append("iClosureGoalData=");
                builder.append(iClosureGoalData);
                builder.append(", ");
            }
            // getDeltaCounts reads the post state, which asserts non-null, so it is only called
            // once a post state exists.
            if (iPostState != null && getDeltaCounts() != null) {
                builder.append("getDeltaCounts()=");
                builder.append(getDeltaCounts());
            }
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Data pushed for a meta-call. It collects one ClosureArgumentData per visited goal argument,
     * keyed by argument index, so that postMetaGoalNewer can merge them.
     */
    private static final
    class ClosureGoalData<TVarInfoState extends VarInfoState<TVarInfoState,TVarDomain>,
                          TVarDomain extends VarDomain<TVarDomain>>
    extends MetaGoalData<TVarInfoState, TVarDomain>
    {
        /**
         * Filled in by the post closure-argument hooks. Each index may be set only once.
         */
        private PersistentHashMap<Integer, ClosureArgumentData<TVarInfoState,TVarDomain>>
            iClosureArgumentDataMap;
        private final Parent iParent;
        public ClosureGoalData(TVarInfoState preState, ITerm term, Parent p) {
            super(preState,p.getMetaInfo(),term);
            assert p.getMetaInfo() != null;
            iParent = p;
            iClosureArgumentDataMap = PersistentHashMap.emptyMap();
        }
        public void setClosureArgData(int argNo, ClosureArgumentData<TVarInfoState,TVarDomain> closureArgumentData) {
            assert !getClosureArgumentDataMap().containsKey(argNo);
            assert closureArgumentData != null;
            iClosureArgumentDataMap = assoc(iClosureArgumentDataMap,argNo,closureArgumentData);
        }
        public PersistentHashMap<Integer, ClosureArgumentData<TVarInfoState,TVarDomain>> getClosureArgumentDataMap()
        { return iClosureArgumentDataMap; }
        /**
         * True when the goal is named Name.CALL and its effective arity (after the context's
         * adjustment) is at least 1.
         */
        public boolean isCallLike() {
            if (isCallable(getTerm(),Name.CALL)
                && iParent.getContext().adjustArity(getTerm().getArity()) >= 1)
                {
                    return true;
                }
            return false;
        }
        /**
         * True only when the effective arity is exactly 1, so the whole call is a single goal
         * argument with no extra arguments.
         */
        public boolean isCall1Like() {
            if (isCallable(getTerm(),Name.CALL)
                && iParent.getContext().adjustArity(getTerm().getArity()) == 1)
                {
                    return true;
                }
            return false;
        }
    }

    /**
     * Base data for a meta-call: the state at entry, the meta-argument descriptors taken from the
     * parent, and the goal term.
     */
    private static
    class MetaGoalData<TVarInfoState extends VarInfoState<TVarInfoState,TVarDomain>,
                       TVarDomain extends VarDomain<TVarDomain>>
    extends PreStateData<TVarInfoState, TVarDomain>
    {
        private final MetaInfo [] iMetaInfo;
        private final ITerm iTerm;
        public MetaGoalData(TVarInfoState preState,
                            MetaInfo[] metaInfo,
                            ITerm term) {
            super(preState);
            iMetaInfo = metaInfo;
            iTerm = term;
        }
        public MetaInfo[] getMetaInfo() { return iMetaInfo; }
        public ITerm getTerm() { return iTerm; }
    }

    private void preMetaGoal(ITerm term, Parent p) {
        preMetaGoalNewer(term,p);
    }

    private void postMetaGoal(ITerm term, Parent p) {
        postMetaGoalNewer(term,p);
    }

    private void preMetaGoalNewer(ITerm term, Parent p) {
        assert p.getMetaInfo() != null;
        // The current state at the meta-call becomes the pre state that every closure argument
        // starts from.
        final ClosureGoalData<TVarInfoState,TVarDomain> data = new ClosureGoalData<TVarInfoState,TVarDomain>(getCurrentState(),term,p);
        pushParentData(p,data);
        // No state is current between closure arguments; each argument sets its own in
        // preClosureArgumentNewer.
        assert setCurrentStateInvalid();
    }

    /**
     * Builds the starting state for one goal argument of the enclosing meta-call: the call's pre
     * state with every other argument unified with an unknown value. Per-term counts are then
     * removed, so only this argument's own occurrences are counted.
     */
    private boolean preClosureArgumentNewer(ITerm term, Parent p) {
        @SuppressWarnings("unchecked")
        ClosureGoalData<TVarInfoState,TVarDomain> closureGoalData =
            (ClosureGoalData<TVarInfoState, TVarDomain>) topAncestorData(p);
        final ITerm callerTerm = closureGoalData.getTerm();
        final boolean isCall1Like = closureGoalData.isCall1Like(); // call1(..)
        final TVarInfoState preState = closureGoalData.getPreState();
        final MetaInfo[] metaInfo = closureGoalData.getMetaInfo();
        int argNo = -1;
        TVarInfoState cs = preState;
        ArrayList<ITerm> otherArgs = new ArrayList<ITerm>(term.getArity());
        // The visited argument is found by object identity among goal positions. Every other
        // argument, goal or not, goes to otherArgs. For descriptors [goal, goal, non-goal] with
        // the visited term at index 1, argNo is 1 and otherArgs holds args 0 and 2.
        for (int n = callerTerm.getArity(), i = 0; i < n; i++) {
            final ITerm arg = callerTerm.getArg(i);
            if (metaInfo[i].isGoal()) {
                if (term == arg) {
                    assert argNo == -1;
                    argNo = i;
                } else {
                    otherArgs.add(arg);
                }
            } else {
                otherArgs.add(arg);
            }
        }
        // Exactly one goal position must match. For a call of effective arity 1, the lone argument
        // is the goal, so otherArgs is empty.
        assert argNo >= 0;
        assert otherArgs.size() < callerTerm.getArity();
        assert !isCall1Like || otherArgs.isEmpty();
        // Simulate unify(callerTerm;unify_with_unknown(otherArgs))
        cs = cs.unifyWithUnknown(otherArgs,false);
        cs = cs.withOutTermCounts();
        ClosureArgumentData<TVarInfoState,TVarDomain> data =
            new ClosureArgumentData<TVarInfoState,TVarDomain>(cs,argNo,term,closureGoalData);
        pushParentData(p, data);
        setCurrentState(cs);
        // Always returns false after pushing the argument's data and making its state current.
        return false;
    }

    /**
     * Merges a finished meta-call. It starts from the pre state, unifies non-goal arguments with
     * an unknown value, adds the summed count growth of all goal arguments, and then merges in
     * each argument's own term counts.
     */
    private void postMetaGoalNewer(ITerm term, Parent p) {
        assert term != null;
        // Each closure argument's post hook left the state invalid, so nothing from the last
        // argument leaks in before the pre state is restored.
        assert invariant(isCurrentStateInvalid());
        assert happens(p.hasContext(Context.CONTEXT_IMPLIED_CALL));
        assert p.getMetaInfo() != null;
        final boolean inMeta =
            p.hasContext(Context.CONTEXT_META_CLOSURE_GOAL);
        @SuppressWarnings("unchecked")
        final ClosureGoalData<TVarInfoState,TVarDomain> closureGoalData =
            (ClosureGoalData<TVarInfoState, TVarDomain>) popAncestorData(p);
        final boolean isCall1Like = closureGoalData.isCall1Like(); // call1(..)
        final MetaInfo[] metaInfo = closureGoalData.getMetaInfo();
        ITerm callerTerm = term;
        assert term == closureGoalData.getTerm();
        final TVarInfoState preState = closureGoalData.getPreState();
        final PersistentHashMap<Integer, ClosureArgumentData<TVarInfoState,TVarDomain>>
            closureArgumentDataMap =
            closureGoalData.getClosureArgumentDataMap();
        assert expect(!closureArgumentDataMap.isEmpty());
        TVarInfoState cs = preState;
        ArrayList<ITerm> nonClosureArgs = new ArrayList<ITerm>();
        for (int n = callerTerm.getArity(), i = 0; i < n; i++) {
            if (!metaInfo[i].isGoal()) {
                nonClosureArgs.add(callerTerm.getArg(i));
            }
        }
        assert nonClosureArgs.size() < callerTerm.getArity();
        assert !isCall1Like || nonClosureArgs.isEmpty();
        // Non-goal arguments are bound once here, matching what preClosureArgumentNewer assumed
        // for them, and without duplicates.
        cs = cs.unifyWithUnknown(nonClosureArgs,false);
        // For a call of effective arity 1 nothing extra is done. Otherwise every named variable
        // anywhere in the call is also unified with an unknown value, with duplicates allowed.
        if (isCall1Like) {
            assert noop();
        } else {
            final PersistentHashSet<IName> allArgumentVariableNames =
                variableNames(callerTerm);
            cs = cs.unifyNamesWithUnknown(allArgumentVariableNames,
                                          true);
        }
        //
        // Set intermediate cs counts
        //
        HashMap<IName, Integer> deltas = null;
        // Sums each variable's growth over all goal arguments. For example, deltas {X:1} from arg
        // 0 and {X:2, Y:1} from arg 1 give {X:3, Y:1}. deltas stays null only when the map is
        // empty, which is expected not to happen.
        for (ClosureArgumentData<TVarInfoState,TVarDomain> cd:closureArgumentDataMap.values()) {
            final PersistentHashMap<IName, Integer> deltaCounts = cd.getDeltaCounts();
            if (deltas == null) {
                deltas = new HashMap<IName, Integer>(deltaCounts);
            } else {
                for (Map.Entry<IName, Integer> e : deltaCounts.entrySet()) {
                    final IName varName = e.getKey();
                    final Integer eValue = e.getValue();
                    final Integer oldValue = deltas.get(varName);
                    final Integer newValue;
                    if (oldValue != null) {
                        newValue = oldValue + eValue;
                    } else {
                        newValue = e.getValue();
                    }
                    deltas.put(varName,newValue);
                }
            }
        }
        // The combined state now carries every argument's count growth.
        cs = cs.withIncreasedCounts(deltas);
        // Each argument's post state is raised by the growth of every other argument, with the
        // same delta used for both before and after counts. With arguments A and B, A's state gets
        // B's deltas and B's state gets A's. That case cannot arise for a call of effective arity
        // 1.
        for (ClosureArgumentData<TVarInfoState,TVarDomain> cd:closureArgumentDataMap.values()) {
            TVarInfoState tmpState = cd.getPostState();
            for (ClosureArgumentData<TVarInfoState,TVarDomain> otherCd:closureArgumentDataMap.values()) {
                if (otherCd != cd) {
                    assert invariant(!isCall1Like);
                    final Map<IName, Integer> deltaCounts = otherCd.getDeltaCounts();
                    final Map<IName, Integer> deltaBeforeCounts = deltaCounts;
                    final Map<IName, Integer> deltaAfterCounts = deltaCounts;
                    tmpState = tmpState.withIncreasedCounts(deltaBeforeCounts,
                                                            deltaAfterCounts);
                }
            }
            // withIncreasedCounts is expected to leave the nested-count map untouched, so the
            // merged nested counts are the argument's own.
            assert tmpState.getNestedCounts() ==
                cd.getPostState().getNestedCounts();
            // The adjusted variable domains and the argument's nested counts are merged into the
            // combined state as disjoint term counts.
            cs = cs.withMergedDisjointTermCounts(tmpState.getVarDomains(),
                                                 tmpState.getNestedCounts());
        }
        final TVarInfoState postMetaState = cs;
        setCurrentState(postMetaState);
    }

    @Override
    public boolean preClosureArgument(ITerm term, Parent p) {
        return preClosureArgumentNewer(term,p);
    }

    @Override
    public boolean prePseudoClosureArgument(ITerm term, Parent p) {
        return preClosureArgumentNewer(term,p);
    }

    /**
     * Records the argument's final state, registers the argument under its index in the enclosing
     * ClosureGoalData, and leaves no current state until the next argument or the meta-call's post
     * hook sets one.
     */
    @Override
    public void postClosureArgument(ITerm term, Parent p) {
        final TVarInfoState postClosureState  = getCurrentState();
        @SuppressWarnings("unchecked")
        ClosureArgumentData<TVarInfoState,TVarDomain> closureArgumentData =
            (ClosureArgumentData<TVarInfoState, TVarDomain>) popParentData(p);
        ClosureGoalData<TVarInfoState,TVarDomain> closureGoalData =
            closureArgumentData.getClosureGoalData(p);
        closureArgumentData.setPostState(postClosureState);
        closureGoalData.setClosureArgData(closureArgumentData.getArgNo(),closureArgumentData);
        assert setCurrentStateInvalid();
    }

    /**
     * Same bookkeeping as postClosureArgument, so pseudo closure arguments take part in the same
     * merge in postMetaGoalNewer.
     */
    @Override
    public void postPseudoClosureArgument(ITerm term, Parent p) {
        final TVarInfoState postClosureState  = getCurrentState();
        @SuppressWarnings("unchecked")
        ClosureArgumentData<TVarInfoState,TVarDomain> closureArgumentData =
            (ClosureArgumentData<TVarInfoState, TVarDomain>) popParentData(p);
        ClosureGoalData<TVarInfoState,TVarDomain> closureGoalData =
            closureArgumentData.getClosureGoalData(p);
        closureArgumentData.setPostState(postClosureState);
        closureGoalData.setClosureArgData(closureArgumentData.getArgNo(),closureArgumentData);
        assert setCurrentStateInvalid();
    }

    /**
     * Collects the names of the named variables in a term; Term.namedVariables decides which
     * variables count as named.
     */
    protected static
    PersistentHashSet<IName> variableNames(final ITerm term) {
        return consVariableNames(PersistentHashSet.<IName>emptySet(),
                                 term);
    }

    protected
    PersistentHashSet<IName> variableNames(final Iterable<ITerm> terms) {
        return consVariableNames(PersistentHashSet.<IName>emptySet(),
                                 terms);
    }

    private
    PersistentHashSet<IName> consVariableNames(PersistentHashSet<IName> variableNames,
                                               final Iterable<ITerm> terms) {
        for (ITerm t : terms) {
            variableNames = consVariableNames(variableNames,t);
        }
        return variableNames;
    }

    protected static
    PersistentHashSet<IName> consVariableNames(PersistentHashSet<IName> variableNames,
                                               final ITerm t) {
        // Adding a name already present leaves the set unchanged, so repeated occurrences add one
        // name.
        for (IVariableTerm v:namedVariables(t)) {
            variableNames = cons(variableNames,v.getName());
        }
        return variableNames;
    }

    /**
     * Like preNonMetaGoal but only outside meta closures and DCG bodies, where the effective arity
     * equals the written arity, so duplicates are never allowed.
     */
    public void preSimpleGoal(ITerm term, Parent p) {
        assert invariant(!p.hasContext(Context.CONTEXT_META_CLOSURE_GOAL));
        assert invariant(!p.hasContext(Context.CONTEXT_DCG));
        assert invariant(p.getMetaInfo() == null);
        assert invariant(isCallable(term));
        final int arity = term.getArity();
        assert invariant(p.getContext().adjustArity(arity) == arity);
        final IName name = term.getName();
        // The only goal that we make a non-conservative assumption about is
        // Var = Term
        if (EQUALSIGN.equals(name) && arity == 2) {
            assert p.getMetaInfo() == null;
            if (term.getArity() == 2) {
                unify(term.getArg(0),
                      term.getArg(1),
                      false);
                return;
            }
        }
        unifyWithUnknown(term,false);
    }

    /**
     * Replaces the current state with the result of unifying the two terms.
     */
    private final
    void unify(ITerm term1, ITerm term2, boolean allowDuplicates) {
        setCurrentState(getCurrentState().unify(term1,term2,allowDuplicates));
    }

    /**
     * Gives every name in the may-alias set that same set in its domain. Each name must have a
     * domain here, and its existing set must be a subset. For {X,Y,Z} where X holds {X,Y}, X's
     * domain is replaced; a member that already holds a set of size 3 is kept as is.
     */
    private
    PersistentHashMap<IName, TVarDomain> updatedMayAlias(PersistentHashSet<IName> mayAlias,
                                                         PersistentHashMap<IName, TVarDomain> domains)
    {
        for (IName nn:mayAlias) {
            final TVarDomain existingDomain = domains.valAt(nn);
            final PersistentHashSet<IName> existingMayAlias = existingDomain.getMayAlias();
            assert mayAlias == existingMayAlias || mayAlias.containsAll(existingMayAlias);
            // Equal size plus the subset rule means the sets are equal, so the domain is left
            // unchanged.
            if (existingMayAlias.size() != mayAlias.size()) {
                assert existingMayAlias.size() < mayAlias.size();
                domains = assoc(domains, nn,
                                existingDomain.withMayAlias(mayAlias));
            }
        }
        return domains;
    }

    /**
     * Expands a may-alias set until it also contains the may-alias sets of all its members. useNew
     * is fixed, so the worklist version always runs.
     */
    private static
    <TVarDomain extends VarDomain<TVarDomain>>
    PersistentHashSet<IName> transitiveClosure(PersistentHashSet<IName> mayAlias,
                                               PersistentHashMap<IName, TVarDomain> domains) {
        assert mayAlias != null;
        final boolean useNew = true;
        final PersistentHashSet<IName> transitiveClosure;
        if (useNew) {
            transitiveClosure = transitiveClosureNew(mayAlias, domains);
        } else {
            transitiveClosure = transitiveClosureOld(mayAlias, domains);
        }
        return transitiveClosure;
    }

    /**
     * Worklist closure. Each round visits the names added in the previous round. For example,
     * start {X} with X→{X,Y}, Y→{Y,Z} and Z→{Z}: round 1 adds Y, round 2 adds Z, and round 3 adds
     * nothing, giving {X,Y,Z}.
     */
    private static
    <TVarDomain extends VarDomain<TVarDomain>>
    PersistentHashSet<IName> transitiveClosureNew(PersistentHashSet<IName> mayAlias,
                                                  PersistentHashMap<IName, TVarDomain> domains) {
        assert mayAlias != null;
        PersistentHashSet<IName> transitiveClosure = mayAlias;
        // Sets are tracked by identity, so a may-alias set object shared by many names is scanned
        // once. The input set is marked first because its members are already in the result.
        final java.util.Set<PersistentHashSet<IName>> processedMayAlias =
            Collections.newSetFromMap(new IdentityHashMap<PersistentHashSet<IName>, Boolean>());
        processedMayAlias.add(mayAlias);
        assert invariant(domains.keySet().containsAll(mayAlias));
        if (!mayAlias.isEmpty()) {
            List<IName> todo = new ArrayList<IName>(mayAlias);
            HashSet<IName> newAliases = new HashSet<IName>();
            do {
                for (IName nn:todo) {
                    final TVarDomain nnDomain = domains.valAt(nn);
                    assert invariant(nnDomain != null) && nnDomain!= null;
                    final PersistentHashSet<IName> nnMayAlias = nnDomain.getMayAlias();
                    // An equal but distinct set object is scanned again, which adds nothing.
                    if (processedMayAlias.add(nnMayAlias)) {
                        for (IName alias:nnMayAlias) {
                            final PersistentHashSet<IName> tmp = cons(transitiveClosure,alias);
                            // cons returns the same object when the name is already present, so a
                            // same-size result that is a different object is not expected.
                            if (tmp == transitiveClosure) {
                                assert noop();
                            } else if (tmp.size() == transitiveClosure.size()) {
                                assert unexpected();
                            } else {
                                assert invariant(tmp.size() > transitiveClosure.size());
                                newAliases.add(alias);
                                transitiveClosure = tmp;
                            }
                        }
                    } else {
                        assert noop();
                        assert invariant(transitiveClosure.containsAll(nnMayAlias));
                        if (nnMayAlias == mayAlias) {
                            assert noop();
                        } else {
                            assert noop();
                        }
                    }
                }
                assert invariant(domains.keySet().containsAll(newAliases));
                // Only names added in this round need their own sets scanned next.
                todo.clear();
                todo.addAll(newAliases);
                newAliases.clear();
            } while (!todo.isEmpty());
        }
        // With assertions on, the result is cross-checked against the fixpoint version.
        assert invariant(transitiveClosure.equals(transitiveClosureOld(mayAlias,domains)));
        return transitiveClosure;
    }

    /**
     * Fixpoint version: repeatedly unions each member's may-alias set into the result until a full
     * pass adds nothing. Iterating a persistent set while reassigning the variable is fine,
     * because the iterator keeps the old set.
     */
    private static
    <TVarDomain extends VarDomain<TVarDomain>>
    PersistentHashSet<IName> transitiveClosureOld(PersistentHashSet<IName> mayAlias,
                                                  PersistentHashMap<IName, TVarDomain> domains) {
        assert mayAlias != null;
        PersistentHashSet<IName> transitiveClosure = mayAlias;
        do {
            boolean changed = false;
            assert invariant(domains.keySet().containsAll(transitiveClosure));
            final Iterator<IName> iterator = transitiveClosure.iterator();
            while (iterator.hasNext()) {
                final IName nn = iterator.next();
                final TVarDomain nnDomain = domains.valAt(nn);
                assert invariant(nnDomain != null) && nnDomain!= null;
                final PersistentHashSet<IName> existingMayAlias = nnDomain.getMayAlias();
                // A growing size is the only signal of change; the union never shrinks the set.
                final PersistentHashSet<IName> tmp = union(transitiveClosure, existingMayAlias);
                if (tmp.size() != transitiveClosure.size()) {
                    assert tmp.size() > transitiveClosure.size();
                    changed = true;
                    assert invariant(domains.keySet().containsAll(tmp));
                    transitiveClosure = tmp;
                }
            }
            if (changed) {
                // loop around
            } else {
                break;
            }
        } while (true);
        return transitiveClosure;
    }

    private final
    void unifyWithUnknown(ITerm term, boolean allowDuplicates) {
        setCurrentState(getCurrentState().unifyWithUnknown(term,allowDuplicates));
    }

    /**
     * All variables in a module-qualified term are unified with an unknown value, without
     * duplicates.
     */
    @Override
    public void preModule(ITerm term, Parent p) {
        unifyWithUnknown(term,false);
    }
    @Override
    public void postModule(ITerm term, Parent p) {
    }
    /**
     * A caret term's variables are likewise unified with an unknown value, without duplicates.
     */
    @Override
    public void preCaretTerm(ITerm term, Parent p) {
        unifyWithUnknown(term,false);
    }
    @Override
    public void postCaretTerm(ITerm term, Parent p) {
    }
    /**
     * Rewrites a two-argument call_cleanup into a conjunction of two call goals, so both parts are
     * visited as ordinary sequential goals. Every other closure predicate goes to the base class.
     */
    @Override
    public ITerm preClosurePred(ITerm term, Parent p) {
        final IName name = callableName(term);
        // The rewrite applies only when the name is static, no arguments are suppressed and the
        // context is not a DCG body; otherwise the base class decides.
        if (name != null && name.isStatic() && p.getContext().getSuppressedArgs() == 0 &&
            !p.hasContext(Context.CONTEXT_DCG) &&
            isCompound(term,Name.CALL_CLEANUP,2)
            ) {
            // Use the semantics call_cleanup(Det,Cleanup) <=> (call(Det),call(Cleanup)).
            return CallableTerm.create(Name.COMMA,CallableTerm.create(Name.CALL,term.getArg(0)),
                                       CallableTerm.create(Name.CALL,term.getArg(1)));
        }
        return super.preClosurePred(term, p);
    }


    //
    // Disjunction
    //

    @Override
    protected void preDisjunctHelper(ITerm term, Parent p) {
        // Saves the state at the disjunction so both branches can start from it and the merge can
        // compare against it.
        final DisjunctData<TVarInfoState, TVarDomain> data =
            newDisjunctData(term,p,getCurrentState());
        pushParentData(p,data);
    }

    private
    DisjunctData<TVarInfoState, TVarDomain> newDisjunctData(ITerm term, Parent p, TVarInfoState cs) {
        return new DisjunctData<TVarInfoState, TVarDomain>(cs);
    }

    @Override
    protected void postDisjunctHelper(ITerm term, Parent p) {
        // Pops the data pushed in preDisjunctHelper and makes the merged state of the branches
        // current.
        @SuppressWarnings("unchecked")
        final DisjunctData<TVarInfoState, TVarDomain> data = (DisjunctData<TVarInfoState, TVarDomain>) popParentData(p);
        setCurrentState(mergeDisjuncts(data,p));
    }

    @Override
    protected void preDisjunctAHelper(ITerm term, Parent p) {
        // The disjunction's data sits two levels up, on the grandparent. Each branch starts from
        // the same branch pre state, so bindings from branch A are not seen by branch B.
        @SuppressWarnings("unchecked")
        final DisjunctData<TVarInfoState, TVarDomain> data = (DisjunctData<TVarInfoState, TVarDomain>) topGrandParentData(p);
        setCurrentState(data.getBranchPreState());
    }
    @Override
    protected void preDisjunctBHelper(ITerm term, Parent p) {
        @SuppressWarnings("unchecked")
        final DisjunctData<TVarInfoState, TVarDomain> data = (DisjunctData<TVarInfoState, TVarDomain>) topGrandParentData(p);
        setCurrentState(data.getBranchPreState());
    }
    @Override
    protected void postDisjunctAHelper(ITerm term, Parent p) {
        // Stores the branch's final state for mergeDisjuncts and leaves no state current.
        @SuppressWarnings("unchecked")
        final DisjunctData<TVarInfoState, TVarDomain> data = (DisjunctData<TVarInfoState, TVarDomain>) topGrandParentData(p);
        data.setAState(getCurrentState());
        assert setCurrentStateInvalid();
    }

    @Override
    protected void postDisjunctBHelper(ITerm term, Parent p) {
        @SuppressWarnings("unchecked")
        final DisjunctData<TVarInfoState, TVarDomain> data = (DisjunctData<TVarInfoState, TVarDomain>) topGrandParentData(p);
        data.setBState(getCurrentState());
        assert setCurrentStateInvalid();
    }

    /**
     * Pushes the loop's data, which holds the state on entry, the do term and whether the loop is
     * inside a meta closure.
     */
    @Override
    public void preDo(ITerm _do, ITerm iteratorsTerm, ITerm body, Parent p) {
        TVarInfoState cs = getCurrentState();
        final DoData<TVarInfoState, TVarDomain> data =
            newDoData(_do,p,cs);
        pushParentData(p,data);
    }

    private
    DoData<TVarInfoState, TVarDomain> newDoData(final ITerm _do, final Parent p, TVarInfoState cs) {
        final boolean inMeta =
            p.hasContext(Context.CONTEXT_META_CLOSURE_GOAL);
        return new DoData<TVarInfoState,TVarDomain>(cs,_do,inMeta);
    }

    @Override
    public void postDo(ITerm _do, ITerm iteratorsTerm, ITerm body, Parent p) {
        @SuppressWarnings("unchecked")
        final DoData<TVarInfoState, TVarDomain> data =
            (DoData<TVarInfoState, TVarDomain>) popParentData(p);
        setCurrentState(mergeDo(data));
    }

    /**
     * Inside a meta closure, every variable known before the loop counts as preceding. Each named
     * variable of the do term with such a name is registered as shared.
     */
    @Override
    public void preDoIteratorsRaw(ITerm term, Parent p) {
        @SuppressWarnings("unchecked")
        final DoData<TVarInfoState, TVarDomain> doData =
            (DoData<TVarInfoState, TVarDomain>) topAncestorData(p);
        final boolean inMeta = doData.getInMeta();
        assert invariant(inMeta == p.hasContext(Context.CONTEXT_META_CLOSURE_GOAL));
        if (inMeta) {
            final TVarInfoState preState = doData.getPreState();
            PersistentHashSet<IName> aliases = PersistentHashSet.emptySet();
            for (Map.Entry<IName,TVarDomain> e:preState.getVarDomains().entrySet()) {
                final IName varName = e.getKey();
                final boolean hasPrecedingOccurrence = true;
                if (hasPrecedingOccurrence) {
                    aliases = cons(aliases,varName);
                }
            }
            for (IVariableTerm varTerm: namedVariables(doData.getTerm())) {
                if (aliases.contains(varTerm.getName())) {
                    // variables already known before the do-loop are shared
                    IVariableTerm varTerm1 = varTerm;
                    final boolean foo = true;
                    if (foo) {
                        // A new VariableTerm with the same name is registered, not the occurrence
                        // itself.
                        varTerm1 = VariableTerm.create(varTerm.getName());
                    }
                    doData.addShared(varTerm1);
                } else {
                    assert noop();
                }
            }
        }
    }

    /**
     * Sorts each iterator argument into global, local or shared, using the scope indices that
     * PrologCore gives for the iterator's name and arity.
     */
    @Override
    public void preDoIterator(ITerm term, Parent p) {
        @SuppressWarnings("unchecked")
        final DoData<TVarInfoState, TVarDomain> doData =
            (DoData<TVarInfoState, TVarDomain>) topAncestorData(p);
        final ITerm iterator = term;
        if (isCallable(iterator)) {
            int arity = iterator.getArity();
            final int[] scope = PrologCore.getDoIteratorScope(iterator.getName(), arity);
            // classify each argument as global, local or shared by the iterator scope
            for (int j=0,i=0;i!=arity;i++) {
                final ITerm arg = iterator.getArg(i);
                if (i < scope[j]) {
                    doData.addGlobal(arg);
                } else if (i == scope[j]) {
                    doData.addLocal(arg);
                    j++;
                } else {
                    doData.addShared(arg);
                }
            }
            return;
        }
        // A non-callable iterator, such as a variable, is registered whole as shared.
        assert happens();
        doData.addShared(iterator);
    }

    /**
     * Builds two states. The pre-do state is the entry state extended with all shared and global
     * terms. The body's starting state keeps only the shared names and then unifies each local
     * term with an unknown value, so locals start fresh on every iteration.
     */
    @Override
    public void preDoBody(ITerm term, Parent p) {
        @SuppressWarnings("unchecked")
        final DoData<TVarInfoState, TVarDomain> doData =
            (DoData<TVarInfoState, TVarDomain>) topAncestorData(p);
        final boolean inMeta = doData.getInMeta();
        final boolean allowDuplicates = inMeta;
        assert inMeta == p.hasContext(Context.CONTEXT_META_CLOSURE_GOAL);
        final TVarInfoState preState = doData.getPreState();
        // The body starts from the shared variables plus the fresh local ones.
        final HashSet<IName> localVarNames = new HashSet<IName>();
        final HashSet<IName> globalVarNames = new HashSet<IName>();
        final HashSet<IName> sharedVarNames = new HashSet<IName>();
        addNamedVariableNames(doData.getShared(),sharedVarNames);
        addNamedVariableNames(doData.getLocal(),localVarNames);
        // Global names are collected here but not used below.
        addNamedVariableNames(doData.getGlobal(),globalVarNames);
        // makes anonymous or named variables in all iterators have shared scope
        PersistentHashSet<ITerm> nonLocalTerms = PersistentHashSet.emptySet();
        nonLocalTerms = consAll(nonLocalTerms,doData.getShared());
        nonLocalTerms = consAll(nonLocalTerms,doData.getGlobal());
        // Stored for mergeDo, which rebuilds the post-loop state from it.
        final TVarInfoState preDoState =
            preState.extend(nonLocalTerms,
                            allowDuplicates);
        doData.setPreDoState(preDoState);
        TVarInfoState tmp = preDoState.restrictTo(sharedVarNames);
        for (ITerm t:doData.getLocal()) {
            tmp = tmp.unifyWithUnknown(t, allowDuplicates);
        }
        final TVarInfoState preBodyState = tmp;
        doData.setPreBodyState(preBodyState);
        setCurrentState(preBodyState);
    }

    /**
     * Stores the body's final state for mergeDo and leaves no state current.
     */
    @Override
    public void postDoBody(ITerm term, Parent p) {
        @SuppressWarnings("unchecked")
        final DoData<TVarInfoState, TVarDomain> data =
            (DoData<TVarInfoState, TVarDomain>) topAncestorData(p);
        data.setPostBodyState(getCurrentState());
        assert setCurrentStateInvalid();
    }

    /**
     * Collects variable names while skipping anonymous variables.
     */
    private
    void addNamedVariableNames(final Iterable<ITerm> terms,
                               final java.util.Set<IName> names) {
        addVariableNames(terms,names,true);
    }
    private
    void addVariableNames(final Iterable<ITerm> terms,
                          final java.util.Set<IName> names,
                          final boolean ignoreAnonymous) {
        for (ITerm term:terms) {
            addVariableNames(term, names,ignoreAnonymous);
        }
    }
    /**
     * With ignoreAnonymous, only Term.namedVariables are used; otherwise every variable from
     * Term.variables is added.
     */
    private
    void addVariableNames(final ITerm term,
                          final java.util.Set<IName> names,
                          final boolean ignoreAnonymous) {
        Iterable<IVariableTerm> vs = ignoreAnonymous ? Term.namedVariables(term)
                                                     : Term.variables(term);
        for (IVariableTerm v:vs) {
            names.add(v.getName());
        }
    }

    /**
     * Builds the post-loop state from the pre-do state with shared and global terms unified with
     * an unknown value, duplicates allowed. For non-local variables it keeps only the per-term
     * counts the body increased; for local variables it merges all of the body's term counts as
     * nested counts.
     */
    private
    TVarInfoState mergeDo(final DoData<TVarInfoState, TVarDomain> doData)
    {
        assert doData != null;
        final TVarInfoState postBodyState = doData.getPostBodyState();
        final TVarInfoState preDoState = doData.getPreDoState();
        final HashSet<IName> sharedVarNames = new HashSet<IName>();
        addNamedVariableNames(doData.getShared(),sharedVarNames);
        // Unlike preDoBody, global names are counted here along with shared ones.
        addNamedVariableNames(doData.getGlobal(),sharedVarNames);
        PersistentHashSet<ITerm> nonLocalTerms =
            PersistentHashSet.emptySet();
        nonLocalTerms = consAll(nonLocalTerms,doData.getShared());
        nonLocalTerms = consAll(nonLocalTerms,doData.getGlobal());
        TVarInfoState tmpState =
            preDoState.unifyWithUnknown(
                    nonLocalTerms,
                    true);
        for (Map.Entry<IName,TVarDomain> e:postBodyState.getVarDomains().entrySet()) {
            final IName n = e.getKey();
            final TVarDomain nDomain = e.getValue();
            final PersistentHashMap<IVariableTerm,VarTermDomain> postBodyCounts =
                nDomain.iCounts;
            final PersistentHashMap<IVariableTerm,VarTermDomain> nestedCounts;
            // Shared and global names always have a domain in tmpState, because their terms were
            // just unified into it.
            if (sharedVarNames.contains(n)) {
                PersistentHashMap<IVariableTerm,VarTermDomain> tmpStateCounts =
                    tmpState.getVarDomains().valAt(n).iCounts;
                PersistentHashMap<IVariableTerm,VarTermDomain> tmp = postBodyCounts;
                for (Map.Entry<IVariableTerm,VarTermDomain> postBodyEntry:postBodyCounts.entrySet()) {
                    final IVariableTerm varTerm = postBodyEntry.getKey();
                    final VarTermDomain postBodyTermDomain = postBodyEntry.getValue();
                    final VarTermDomain tmpStateTermDomain = tmpStateCounts.valAt(varTerm);
                    assert postBodyTermDomain != null;
                    if (tmpStateTermDomain == null) {
                        assert noop();
                    } else {
                        assert expect(tmpStateTermDomain.getCountBefore() == postBodyTermDomain.getCountBefore());
                        assert expect(tmpStateTermDomain.getCountAfter() <= postBodyTermDomain.getCountAfter());
                        // A term known both here and in the body is dropped from the nested
                        // counts, so it is not merged twice.
                        tmp = without(tmp, varTerm);
                        // If the body raised a term's after-count, the body's term domain replaces
                        // it. For example, tmpState after-count 1 and body after-count 2 installs
                        // the body's entry. Equal counts keep tmpState's entry.
                        if (tmpStateTermDomain.getCountAfter() < postBodyTermDomain.getCountAfter()) {
                            assert expect(tmpStateTermDomain.getCountBefore() == postBodyTermDomain.getCountBefore());
                            final TVarDomain oldDomain = tmpState.getVarDomains().valAt(n);
                            final TVarDomain newDomain = oldDomain.withTermDomain(varTerm,postBodyTermDomain);
                            tmpState = tmpState.withDomain(n,newDomain);
                            tmpStateCounts = tmpState.getVarDomains().valAt(n).iCounts;
                            assert invariant(tmpStateCounts.valAt(varTerm) == postBodyTermDomain);
                        }
                    }
                }
                nestedCounts = tmp;
            } else {
                // Local names have no outer entries, so all their body counts become nested
                // counts.
                nestedCounts = postBodyCounts;
            }
            tmpState = tmpState.withMergedDisjointNestedCounts(nestedCounts);
        }
        // The body's own nested counts are merged last.
        tmpState = tmpState.withMergedDisjointNestedCounts(postBodyState.getNestedCounts());
        return tmpState;
    }

    /**
     * Fails the invariant if called while the state is invalid, between a post hook and the next
     * setter.
     */
    private TVarInfoState getCurrentState() {
        assert invariant(iCurrentState != null);
        return iCurrentState;
    }

    private void setCurrentState(TVarInfoState cs) {
        assert cs != null;
        iCurrentState = cs;
    }

    /**
     * Returns true so it can run inside assert; the state is cleared only when assertions are
     * enabled.
     */
    private
    boolean setCurrentStateInvalid() {
        iCurrentState = null;
        return true;
    }

    private
    boolean isCurrentStateInvalid() {
        if (iCurrentState == null) {
            return true;
        }
        return false;
    }

    private PrologLoadUnitModel getModel() {
        return iModel;
    }

    /**
     * Picks the branch states that exist. With one suppressed argument only A is used; with two,
     * neither is used and the domains stay those of the branch pre state. It then sets the merged
     * domains on the pre state and merges each present branch's nested counts.
     */
    private
    TVarInfoState mergeDisjuncts(final DisjunctData<TVarInfoState,TVarDomain> disjunctData, final Parent p) {
        final TVarInfoState aState, bState;
        if (p.getSuppressedArgs() > 0) {
            assert invariant(p.getSuppressedArgs() <= 2);
            int availableArguments = 2 - p.getSuppressedArgs();
            aState = availableArguments >= 1 ? disjunctData.getAState() : null;
            bState = availableArguments >= 2 ? disjunctData.getBState() : null;
        } else {
            aState = disjunctData.getAState();
            bState = disjunctData.getBState();
        }
        // B can only be present when A is.
        assert invariant(aState != null || bState == null);
        final PersistentHashMap<IName, TVarDomain> domains =
            disjunctDomains(disjunctData.getBranchPreState().getVarDomains(),
                            (aState != null ? aState.getVarDomains() : null),
                            (bState != null ? bState.getVarDomains() : null));
        TVarInfoState cs = disjunctData.getPreState();
        cs = cs.withDomains(domains);
        if (aState != null) {
            cs = cs.withMergedDisjointNestedCounts(aState.getNestedCounts());
            if (bState != null) {
                cs = cs.withMergedDisjointNestedCounts(bState.getNestedCounts());
            }
        } else {
            assert bState == null;
        }
        return cs;
    }

    /**
     * Returns the branch pre domains when no branch ran. With only A, A is used for both sides,
     * and the result is A's domains plus a may-alias refresh for any names whose alias set
     * changed.
     */
    private
    PersistentHashMap<IName, TVarDomain> disjunctDomains(
            final PersistentHashMap<IName, TVarDomain> preDomains,
            PersistentHashMap<IName, TVarDomain> aDomains,
            PersistentHashMap<IName, TVarDomain> bDomains) {
        assert preDomains != null;
        if (aDomains == null) {
            assert invariant(bDomains == null);
            return preDomains;
        }
        if (bDomains == null) {
            bDomains = aDomains;
        }
        assert invariant(aDomains != null && bDomains != null);
        // When neither branch replaced the domain map, the pre domains are returned unchanged and
        // no alias work is done.
        if (aDomains == preDomains && aDomains == bDomains) {
            // common case
            assert noop();
            return preDomains;
        }
        final PersistentHashSet<IName> mayHaveChangedAliasing =
            nonIdenticalAliasing(preDomains,
                                 aDomains,
                                 bDomains);
        return approximate(aDomains, bDomains, mayHaveChangedAliasing);
    }


    /**
     * Names whose may-alias set in either branch is a new entry or a different object from the pre
     * state.
     */
    protected
    PersistentHashSet<IName> nonIdenticalAliasing(
            final PersistentHashMap<IName, TVarDomain> preDomains,
            final PersistentHashMap<IName, TVarDomain> postDomains1,
            final PersistentHashMap<IName, TVarDomain> postDomains2) {
        assert invariant(preDomains != null && postDomains1 != null && postDomains2 != null);
        return consNonIdenticalAliasing(preDomains,postDomains2,
                                        consNonIdenticalAliasing(preDomains,postDomains1,
                                                                 PersistentHashSet.<IName>emptySet()));
    }

    protected
    PersistentHashSet<IName> consNonIdenticalAliasing(final PersistentHashMap<IName, TVarDomain> preDomains,
                                                      final PersistentHashMap<IName, TVarDomain> postDomains,
                                                      PersistentHashSet<IName> mayHaveChangedAliasing) {
        for (Map.Entry<IName, TVarDomain> e:postDomains.entrySet()) {
            final TVarDomain oldDomain = preDomains.valAt(e.getKey());
            // Sets are compared by reference, so a rebuilt but equal set still marks the name.
            // This can add work but does not skip a real change.
            if (oldDomain == null || oldDomain.getMayAlias() != e.getValue().getMayAlias()) {
                mayHaveChangedAliasing = cons(mayHaveChangedAliasing, e.getKey());
            }
        }
        return mayHaveChangedAliasing;
    }

    /**
     * Starts from the larger map and folds in the smaller one. For a name in both, it takes the
     * higher iCount and the per-term counts from disjunctCounts, keeping the larger map's
     * may-alias set. A name in only the smaller map is copied over. Each marked name then gets the
     * closure of both branches' sets.
     */
    private
    PersistentHashMap<IName, TVarDomain> approximate(
            PersistentHashMap<IName, TVarDomain> aDomains,
            PersistentHashMap<IName, TVarDomain> bDomains,
            Set<IName> mayHaveChangedAliasing) {
        final PersistentHashMap<IName, TVarDomain> firstDomains;
        final PersistentHashMap<IName, TVarDomain> secondDomains;
        if (aDomains.size() >= bDomains.size()) {
            firstDomains = aDomains;
            secondDomains = bDomains;
        } else {
            firstDomains = bDomains;
            secondDomains = aDomains;
        }
        PersistentHashMap<IName, TVarDomain> domains = firstDomains;
        for (Map.Entry<IName, TVarDomain> secondEntry:secondDomains.entrySet()) {
            final IName name = secondEntry.getKey();
            final TVarDomain existingDomain = firstDomains.valAt(name);
            final TVarDomain secondDomain = secondEntry.getValue();
            if (existingDomain != null) {
                assert domains.valAt(name) != null && domains.valAt(name).iCounts == existingDomain.iCounts;
                final PersistentHashMap<IVariableTerm, VarTermDomain> newCounts = disjunctCounts(existingDomain, secondDomain);
                // The existing entry is kept when the second branch has no higher count and no
                // per-term change.
                if (secondDomain.iCount <= existingDomain.iCount && newCounts==existingDomain.iCounts) {
                    assert noop(); // common case
                } else {
                    // For example, iCount 2 in one branch and 3 in the other gives 3.
                    final int newCount = Math.max(existingDomain.iCount, secondDomain.iCount);
                    final PersistentHashSet<IName> newMayAlias = existingDomain.getMayAlias();
                    domains = assoc(domains,name,existingDomain.newDomain(newCount,
                                                                          newCounts,
                                                                          newMayAlias));
                }
            } else {
                domains = assoc(domains,name,secondDomain);
            }
        }
        // The closure is taken over the merged domains and then spread to every member through
        // updatedMayAlias.
        for (IName n:mayHaveChangedAliasing) {
            final TVarDomain aDomain = aDomains.valAt(n);
            final TVarDomain bDomain = bDomains.valAt(n);
            assert aDomain != null || bDomain != null;
            final PersistentHashSet<IName> mayAlias = transitiveClosure(union(aDomain != null ? aDomain.getMayAlias() : null,
                                                                              bDomain != null ? bDomain.getMayAlias() : null),domains);
            domains = updatedMayAlias(mayAlias, domains);
        }
        return domains;
    }


    /**
     * Keeps every term entry of the first domain. For each entry of the second, an entry missing
     * from the first is taken as is, and an entry present in both gives the one with the higher
     * after-count. For example, after-counts 1 and 2 give the second; on a tie the second wins.
     */
    private
    PersistentHashMap<IVariableTerm, VarTermDomain> disjunctCounts(
            TVarDomain firstDomain, TVarDomain secondDomain) {
        PersistentHashMap<IVariableTerm, VarTermDomain> newCounts = firstDomain.iCounts;
        for (Map.Entry<IVariableTerm, VarTermDomain> sc:secondDomain.iCounts.entrySet()) {
            final IVariableTerm varTerm = sc.getKey();
            final VarTermDomain secondTermDomain = sc.getValue();
            final VarTermDomain firstTermDomain = firstDomain.iCounts.valAt(varTerm);
            final VarTermDomain termDomain;
            if (firstTermDomain == secondTermDomain) {
                termDomain = secondTermDomain;
            } else if (firstTermDomain == null) {
                termDomain = secondTermDomain;
            } else {
                // Both branches must share the before-count, since they start from the same state.
                assert invariant(firstTermDomain.getCountBefore() == secondTermDomain.getCountBefore());
                if (firstTermDomain.getCountAfter() <= secondTermDomain.getCountAfter()) {
                    termDomain = secondTermDomain;
                } else {
                    termDomain = firstTermDomain;
                }
            }
            newCounts = assoc(newCounts,varTerm,termDomain);
        }
        return newCounts;
    }

}
