package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_lang.PersistentHashMap;
import com.github.krukow.clj_lang.PersistentHashSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor.Context;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.Parent;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * State of the mode analysis at one point of a clause, for
 * {@link AnalyzerPrePostOrderPrologTextTermVisitor}: for each variable seen so far, whether it
 * may have been bound, which variables it may alias, and the output domain it has from the head.
 * A variable not seen yet is a fresh variable. Immutable; each step returns a new state.
 */
public final class State extends VarInfoState<State, StateVarDomain> {

    private static final boolean ALLOW_DUPLICATES = true;

    /**
     * The output domains of the head arguments of the clause being analysed.
     */
    public static final class HeadPattern {
        private final GoalDomain iGoalDomain;

        private HeadPattern(GoalDomain goalDomain) {
            iGoalDomain = goalDomain;
        }

        /**
         * @return the output domain of head argument i, or null if it is not an output
         */
        public ArgumentDomain getArgumentDomain(int i) {
            if (iGoalDomain == null || i >= iGoalDomain.getArity() || !iGoalDomain.isOutputArgumentPosition(i)) {
                return null;
            }
            final boolean declared = iGoalDomain.isDeclaredOutputArgumentPosition(i);
            final boolean exported = iGoalDomain.isExportedOutputArgumentPosition(i);
            if (declared) {
                return exported ? ArgumentDomain.OUTPUT_DECLARED_EXPORTED : ArgumentDomain.OUTPUT_DECLARED;
            }
            return exported ? ArgumentDomain.OUTPUT_EXPORTED : ArgumentDomain.OUTPUT;
        }
    }

    /**
     * Do-loop data: the generic loop data over this state.
     */
    public static final class DoData extends se.melnenex.sicstus.core.model.DoData<State, StateVarDomain> {
        DoData(State preState, ITerm term, boolean inMeta) {
            super(preState, term, inMeta);
        }
    }

    /**
     * Disjunction data: both branches start from the pre state.
     */
    public static final class DisjunctData extends se.melnenex.sicstus.core.model.DisjunctData<State, StateVarDomain> {
        private boolean iHasA;
        private boolean iHasB;

        DisjunctData(State preState) {
            super(preState);
        }

        public State getPreStateA() {
            return getPreState();
        }

        public State getPreStateB() {
            return getPreState();
        }

        public void setPostStateA(State state) {
            iHasA = true;
            setAState(state);
        }

        public void setPostStateB(State state) {
            iHasB = true;
            setBState(state);
        }

        /** @return null if the branch was not visited */
        public State getPostStateA() {
            return iHasA ? getAState() : null;
        }

        /** @return null if the branch was not visited */
        public State getPostStateB() {
            return iHasB ? getBState() : null;
        }
    }

    private final PrologLoadUnitModel iModel;
    private final AnalyzerPrePostOrderPrologTextTermVisitor iVisitor;

    public State(PrologLoadUnitModel model, AnalyzerPrePostOrderPrologTextTermVisitor visitor) {
        super();
        iModel = model;
        iVisitor = visitor;
    }

    private State(State template,
                  PersistentHashMap<IName, StateVarDomain> varDomains,
                  PersistentHashMap<IVariableTerm, VarTermDomain> nestedCounts) {
        super(varDomains, nestedCounts);
        iModel = template.iModel;
        iVisitor = template.iVisitor;
    }

    public static HeadPattern newHeadPattern(GoalDomain headPattern) {
        return new HeadPattern(headPattern);
    }

    public static HeadPattern unknownHeadPattern() {
        return new HeadPattern(null);
    }

    public PrologLoadUnitModel getModel() {
        return iModel;
    }

    /**
     * Head arguments that are output positions of the pattern and hold a variable seen for the
     * first time stay free, with that output domain; all other head variables may be bound.
     */
    public State preHead(ITerm head, HeadPattern headPattern) {
        State cs = this;
        if (head != null && head.isCompound()) {
            for (int i = 0; i < head.getArity(); i++) {
                final ITerm arg = head.getArg(i);
                final ArgumentDomain domain = headPattern.getArgumentDomain(i);
                final IVariableTerm var = Term.asVariable(arg);
                if (domain != null && var != null && !var.hasAnonymousName()
                    && cs.getVarDomains().valAt(var.getName()) == null) {
                    cs = cs.extend(var, ALLOW_DUPLICATES);
                    cs = cs.withDomain(var.getName(), cs.getVarDomains().valAt(var.getName()).withArgumentDomain(domain));
                } else {
                    cs = cs.unifyWithUnknown(arg, ALLOW_DUPLICATES);
                }
            }
        }
        return cs;
    }

    /**
     * A module qualifier is read, so its variables are bound afterwards.
     */
    public State preModule(ITerm term, Parent p) {
        return unifyWithUnknown(term, ALLOW_DUPLICATES);
    }

    /**
     * The call pattern of a goal is recorded in the state before it runs.
     */
    public State preGeneralGoal(ITerm term, Parent p) {
        if (term != null && Term.isCallable(term)) {
            iVisitor.recordCallPattern(term, p);
        }
        return this;
    }

    /**
     * After a goal its variables may be bound; X = Y is followed as a unification.
     */
    public State postGeneralGoal(ITerm term, Parent p) {
        if (term == null) {
            return this;
        }
        if (Term.isCallable(term) && Name.EQUALSIGN.equals(term.getName()) && term.getArity() == 2
            && p.getContext().adjustArity(term.getArity()) == 2) {
            return unify(term.getArg(0), term.getArg(1), ALLOW_DUPLICATES);
        }
        return unifyWithUnknown(term, ALLOW_DUPLICATES);
    }

    public DoData newDoData(ITerm term, Parent p) {
        return new DoData(this, term, p.hasContext(Context.CONTEXT_META_CLOSURE_GOAL));
    }

    /**
     * In the loop body the iterator arguments are bound by the iterators.
     */
    public State preDoBody(DoData data, Parent p) {
        State cs = this;
        cs = cs.unifyWithUnknown(data.getGlobal(), ALLOW_DUPLICATES);
        cs = cs.unifyWithUnknown(data.getLocal(), ALLOW_DUPLICATES);
        cs = cs.unifyWithUnknown(data.getShared(), ALLOW_DUPLICATES);
        return cs;
    }

    /**
     * After the loop its global and shared arguments may be bound; the body's own variables are
     * local to each iteration.
     */
    public State postDo(DoData data, Parent p) {
        State cs = this;
        cs = cs.unifyWithUnknown(data.getGlobal(), ALLOW_DUPLICATES);
        cs = cs.unifyWithUnknown(data.getShared(), ALLOW_DUPLICATES);
        return cs;
    }

    public DisjunctData newDisjunctData() {
        return new DisjunctData(this);
    }

    /**
     * Joins the states after the two branches: a variable is free after the disjunction only if
     * it is free (or unseen) after both.
     */
    public State postDisjunctHelper(State stateA, State stateB) {
        if (stateA == null) {
            return stateB != null ? stateB : this;
        }
        if (stateB == null) {
            return stateA;
        }
        final PersistentHashMap<IName, StateVarDomain> aDomains = stateA.getVarDomains();
        final PersistentHashMap<IName, StateVarDomain> bDomains = stateB.getVarDomains();
        State cs = withDomains(aDomains);
        final List<PersistentHashSet<IName>> bAliases = new ArrayList<PersistentHashSet<IName>>();
        for (Map.Entry<IName, StateVarDomain> e : bDomains.entrySet()) {
            final IName name = e.getKey();
            final StateVarDomain b = e.getValue();
            final StateVarDomain a = aDomains.valAt(name);
            if (a == null) {
                cs = cs.withDomain(name, b.withMayAlias(PersistentUtils.setOf(name)));
            } else if (b.mayBeBound() && !a.mayBeBound()) {
                cs = cs.withDomain(name, a.withMayBeBound(true));
            }
            if (b.getMayAlias().size() > 1) {
                bAliases.add(b.getMayAlias());
            }
        }
        for (PersistentHashSet<IName> aliases : bAliases) {
            cs = cs.addAliases(aliases);
        }
        return cs;
    }

    /**
     * @return the domain of the variable, or defaultDomain if it has not been seen
     */
    public StateVarDomain getVarDomain(IName name, StateVarDomain defaultDomain) {
        final StateVarDomain domain = getVarDomains().valAt(name);
        return domain != null ? domain : defaultDomain;
    }

    /**
     * The variables as they stand in this state.
     */
    public IValueDescriptor getVariableDescriptor(IVariableTerm var) {
        final PersistentHashMap<IName, StateVarDomain> domains = getVarDomains();
        return new IValueDescriptor() {
            private StateVarDomain domain(IVariableTerm it) {
                return it.hasAnonymousName() ? null : domains.valAt(it.getName());
            }

            @Override
            public boolean isVariable(IVariableTerm it) {
                final StateVarDomain d = domain(it);
                return d == null || !d.mayBeBound();
            }

            @Override
            public boolean isAnonymousVariable(IVariableTerm it) {
                return it.hasAnonymousName() || Name.isNamedSingletonName(it.getName());
            }

            @Override
            public ArgumentDomain getArgumentDomain(IVariableTerm it) {
                final StateVarDomain d = domain(it);
                return (d != null && d.getArgumentDomain() != null) ? d.getArgumentDomain() : ArgumentDomain.OUTPUT;
            }
        };
    }

    @Override
    public State unifyWithUnknown(ITerm term, boolean allowDuplicates) {
        return super.unifyWithUnknown(term, allowDuplicates).bind(Term.namedVariables(term));
    }

    @Override
    public State unifyWithUnknown(Iterable<ITerm> terms, boolean allowDuplicates) {
        State cs = this;
        for (ITerm term : terms) {
            cs = cs.unifyWithUnknown(term, allowDuplicates);
        }
        return cs;
    }

    /**
     * Two free variables stay free as aliases; if either may be bound, so may both.
     */
    @Override
    public State unifyVariableVariable(IVariableTerm v1, IVariableTerm v2, boolean allowDuplicates) {
        final boolean bound = mayBeBound(v1) || mayBeBound(v2);
        final State cs = super.unifyVariableVariable(v1, v2, allowDuplicates);
        return bound ? cs.bind(v1, v2) : cs;
    }

    /**
     * The variable is bound; the variables of the term stay as they are unless the variable was
     * bound already.
     */
    @Override
    public State unifyVariableNonVariable(IVariableTerm var, ITerm term, boolean allowDuplicates) {
        final boolean wasBound = mayBeBound(var);
        State cs = extend(var, allowDuplicates).bind(var);
        cs = cs.superUnifyVariableNonVariable(var, term, allowDuplicates);
        if (wasBound) {
            cs = cs.bind(Term.namedVariables(term));
        }
        return cs;
    }

    private State superUnifyVariableNonVariable(IVariableTerm var, ITerm term, boolean allowDuplicates) {
        return super.unifyVariableNonVariable(var, term, allowDuplicates);
    }

    private boolean mayBeBound(IVariableTerm var) {
        if (var.hasAnonymousName()) {
            return false;
        }
        final StateVarDomain d = getVarDomains().valAt(var.getName());
        return d != null && d.mayBeBound();
    }

    /**
     * Marks the variables, and the variables they may alias, as possibly bound.
     */
    private State bind(Iterable<? extends IVariableTerm> vars) {
        State cs = this;
        for (IVariableTerm v : vars) {
            cs = cs.bind(v);
        }
        return cs;
    }

    private State bind(IVariableTerm... vars) {
        State cs = this;
        for (IVariableTerm v : vars) {
            if (v.hasAnonymousName()) {
                continue;
            }
            final StateVarDomain d = cs.getVarDomains().valAt(v.getName());
            if (d == null) {
                continue;
            }
            for (IName alias : d.getMayAlias()) {
                final StateVarDomain ad = cs.getVarDomains().valAt(alias);
                if (ad != null && !ad.mayBeBound()) {
                    cs = cs.withDomain(alias, ad.withMayBeBound(true));
                }
            }
        }
        return cs;
    }

    @Override
    protected StateVarDomain createDomain(IName name) {
        return StateVarDomain.createDomain(name);
    }

    @Override
    protected State withNestedCounts(PersistentHashMap<IVariableTerm, VarTermDomain> nestedCounts) {
        if (nestedCounts == getNestedCounts()) {
            return this;
        }
        return new State(this, getVarDomains(), nestedCounts);
    }

    @Override
    public State withDomains(PersistentHashMap<IName, StateVarDomain> domains) {
        if (domains == getVarDomains()) {
            return this;
        }
        return new State(this, domains, getNestedCounts());
    }

    @Override
    public State withDomain(IName name, StateVarDomain domain) {
        return new State(this, PersistentUtils.assoc(getVarDomains(), name, domain), getNestedCounts());
    }

    /**
     * Keeps the named variables, with their alias sets narrowed to the kept names.
     */
    @Override
    public State restrictTo(HashSet<IName> varNames) {
        final PersistentHashMap<IName, StateVarDomain> domains = getVarDomains();
        PersistentHashMap<IName, StateVarDomain> restricted = PersistentHashMap.emptyMap();
        for (IName n : varNames) {
            final StateVarDomain d = domains.valAt(n);
            if (d == null || restricted.containsKey(n)) {
                continue;
            }
            final PersistentHashSet<IName> mayAlias = intersection(d.getMayAlias(), varNames);
            for (IName nn : mayAlias) {
                restricted = PersistentUtils.assoc(restricted, nn, domains.valAt(nn).withMayAlias(mayAlias));
            }
        }
        assert Utils.noop();
        return new State(this, restricted, PrePostTermVarInfo.EMPTY_NESTED_COUNTS);
    }
}
