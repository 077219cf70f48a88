/*
 * Checks goals in a Prolog load unit and reports warnings through the problem requestor carried in
 * GoalVisitorParameters. reportGoalWarningsSpecific matches each goal's name and arity against
 * static tables and name constants, then hands the goal to a specialised reporter. The tables are
 * a unary type-test mask map, an arithmetic argument flag map and three stream predicate sets.
 * metaCallerInfo walks a whole clause once with a pre/post-order visitor and records parent links,
 * then climbs them to find the callable that passes a goal as a meta or closure argument. adjoin
 * builds persistent maps of arithmetic argument signatures.
 */
package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_ds.PersistentMap;
import com.github.krukow.clj_lang.PersistentHashMap;
import java.util.HashMap;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.AbstractPrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.BitSetUtils;
import se.melnenex.sicstus.utils.Pair;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider {

    /**
     * Maps a type-test predicate name to two bit masks: index 0 is read as "sufficient" and index
     * 1 as "disallowed". The masks are asserted to share no bit. Only goals of arity 1 consult
     * this table.
     */
    private static final PersistentHashMap<IName, long[]> cTypeCheckWarningsInfo;

    /**
     * Maps a predicate name to one flag per argument, where true means that argument is checked as
     * an arithmetic expression. An entry is used only when its length equals the goal's arity.
     */
    private static final PersistentHashMap<IName, boolean[]> cTypeCheckArithmeticsWarningsInfo;

    /**
     * Stream predicate names grouped by arity. Each set is consulted only for goals of the
     * matching arity, so a name in STREAM_PREDICATES_2 called with three arguments is not checked
     * through that set.
     */
    private static final Set<IName> STREAM_PREDICATES_3;
    private static final Set<IName> STREAM_PREDICATES_2;
    private static final Set<IName> STREAM_PREDICATES_1;

    /**
     * Finds the nearest callable ancestor of the given goal that reaches it through a meta,
     * closure or pseudo closure argument, together with that ancestor's parent info.
     */
    protected Pair<ITerm, PrePostOrderPrologTextTermVisitor.Parent> metaCallerInfo(Term term,
            PrologModelTextElement modelElement) {
        // Filled during traversal with the Parent link of every general goal, pseudo-closure
        // argument and module-qualified term. Lookups below use HashMap equality, so the goal
        // passed in must equal the term the visitor saw.
        HashMap<ITerm, PrePostOrderPrologTextTermVisitor.Parent> termParents = new HashMap<>();
        // The traversal covers the element's full term in its module context and must finish
        // before any lookup, because the map is only populated as a side effect of process.
        new PrePostOrderPrologTextTermVisitor(modelElement.getModel(), modelElement.getTerm().getTerm(),
                new AbstractPrePostOrderPrologTextTermVisitor() {
            @Override
            public void preGeneralGoal(ITerm term, PrePostOrderPrologTextTermVisitor.Parent p) {
                termParents.put(term, p);
            }

            @Override
            public boolean prePseudoClosureArgument(ITerm term, PrePostOrderPrologTextTermVisitor.Parent p) {
                termParents.put(term, p);
                // Returns the superclass's result unchanged, so recording the term does not alter
                // how the visitor proceeds past a pseudo-closure argument.
                return super.prePseudoClosureArgument(term, p);
            }

            @Override
            public void preModule(ITerm term, PrePostOrderPrologTextTermVisitor.Parent p) {
                termParents.put(term, p);
                super.preModule(term, p);
            }
        }).process(modelElement.getModuleContext());
        if (!$assertionsOff && !Utils.noop()) throw new AssertionError();
        // A goal the visitor never reached as a goal has no entry, and the method then returns
        // null at the end.
        PrePostOrderPrologTextTermVisitor.Parent goalParent = termParents.get(term);
        if (goalParent != null) {
            // Starts one link above the goal's own and climbs to the root, and getParent returning
            // null ends the walk. Each link's parent term is tested in turn.
            for (PrePostOrderPrologTextTermVisitor.Parent tmp = goalParent.getParent(); tmp != null; tmp = tmp.getParent()) {
                ITerm parentTerm = tmp.getParentTerm();
                PrePostOrderPrologTextTermVisitor.Parent parentTermParent = termParents.get(parentTerm);
                if (!$assertionsOff && !Utils.noop()) throw new AssertionError();
                // The contexts are read from the link being climbed. They describe how the
                // enclosing term holds its child, not how that term is itself held.
                boolean pseudoClosure = tmp.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_PSEUDO_CLOSURE);
                boolean closure = tmp.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_META_CLOSURE);
                boolean meta = tmp.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_META);
                // Ancestors without an entry are intermediate structures such as plain argument
                // terms, and they are stepped over. Only recorded goals, pseudo-closure arguments
                // and module terms can end the search.
                if (parentTermParent != null) {
                    // The first recorded ancestor reached without a meta, closure or
                    // pseudo-closure context means the goal is an ordinary subgoal, so there is no
                    // meta caller.
                    if (!meta && !closure && !pseudoClosure) {
                        if (!$assertionsOff && !Utils.noop()) throw new AssertionError();
                        return null;
                    }
                    // For a goal nested inside a meta argument of an enclosing goal G, G is the
                    // first recorded ancestor. The result is then (G, G's own Parent link). A
                    // recorded ancestor that is not callable lets the climb continue upward.
                    if (Term.isCallable(parentTerm)) {
                        return Pair.create(parentTerm, parentTermParent);
                    }
                    if (!$assertionsOff && !Utils.unexpected()) throw new AssertionError();
                }
            }
            // Every ancestor was climbed without finding a callable meta caller.
            return null;
        }
        return null;
    }

    /**
     * Adds the given argument type signatures to those already registered for name.
     */
    private static PersistentMap<IName, ArithmeticType[][]> adjoin(PersistentMap<IName, ArithmeticType[][]> map,
            IName name, ArithmeticType[]... types) {
        // Signatures for a name accumulate. A second call for the same name combines the new
        // argument type rows with the stored ones through Utils.append instead of replacing them.
        ArithmeticType[][] existing = map.get(name);
        ArithmeticType[][] signature;
        if (existing != null) {
            signature = Utils.append(existing, types);
        } else {
            signature = types;
        }
        // The persistent map is not changed in place, so callers must keep the returned map.
        // Discarding it loses the new entry.
        map = map.plus(name, signature);
        return map;
    }

    /**
     * Each test is an independent if, so a name that matches several tables or constants gets
     * every matching check. Checks without an arity guard, such as =, catch, assert or format,
     * receive goals of any arity and must cope with that themselves.
     */
    private void reportGoalWarningsSpecific(AbstractPrologTextTermVisitor.Context p, IName name, int arity, IName module, Term goal,
            GoalVisitorParameters goalVisitorParameters) {
        //
        // type check warnings (unary)
        //
        if (arity == 1) {
            // valAt yields null for names absent from the table, which skips the type-test check.
            long[] typeTestInfo  = cTypeCheckWarningsInfo.valAt(name);
            if (typeTestInfo != null) {
                long sufficient = typeTestInfo[0];
                long disallowed = typeTestInfo[1];
                // Disjointness is only verified when assertions are enabled. With them off the
                // masks are passed on unchecked.
                if (!$assertionsOff && BitSetUtils.intersects(sufficient, disallowed)) throw new AssertionError();
                reportGoalWarnings_typeTest(goal, sufficient, disallowed, goalVisitorParameters.getTermVarInfo(), p, goalVisitorParameters.getHeadMetaArgs(), goalVisitorParameters.getProblemRequestor(), goalVisitorParameters, goalVisitorParameters.getProgressMonitor());
            }
        }
        //
        // arithmetics
        //
        if (arity >= 1) {
            boolean[] arithmeticsInfo = cTypeCheckArithmeticsWarningsInfo.valAt(name);
            // The length test ties the flags to one arity. A two-element entry for a name is
            // ignored when that name is called with three arguments.
            if (arithmeticsInfo != null && arithmeticsInfo.length == arity) {
                reportGoalWarnings_arithmetics(name, arity, goal, arithmeticsInfo, goalVisitorParameters.getTermVarInfo(), p, goalVisitorParameters.getHeadMetaArgs(), goalVisitorParameters.getProblemRequestor(), goalVisitorParameters, goalVisitorParameters.getProgressMonitor());
            }
        }
        // unification and term comparison
        if (Name.EQUALSIGN.equals(name)) {
            reportGoalWarnings_equalsign(name, arity, goal, goalVisitorParameters.getTermVarInfo(), p, goalVisitorParameters.getHeadMetaArgs(), goalVisitorParameters.getProblemRequestor(), goalVisitorParameters, goalVisitorParameters.getProgressMonitor());
        }
        if (Name.EQUALSIGN_EQUALSIGN.equals(name)) {
            reportGoalWarnings_equalsign_equalsign(name, arity, goal, goalVisitorParameters.getTermVarInfo(), p, goalVisitorParameters.getHeadMetaArgs(), goalVisitorParameters.getProblemRequestor(), goalVisitorParameters, goalVisitorParameters.getProgressMonitor());
        }
        if (Name.BACKSLASH_EQUAL_EQUAL.equals(name)) {
            reportGoalWarnings_backslash_equalsign_equalsign(name, arity, goal, goalVisitorParameters.getTermVarInfo(), p, goalVisitorParameters.getHeadMetaArgs(), goalVisitorParameters.getProblemRequestor(), goalVisitorParameters, goalVisitorParameters.getProgressMonitor());
        }
        if (Name.IS.equals(name)) {
            reportGoalWarnings_is(name, arity, goal, goalVisitorParameters.getTermVarInfo(), p, goalVisitorParameters.getHeadMetaArgs(), goalVisitorParameters.getProblemRequestor(), goalVisitorParameters, goalVisitorParameters.getProgressMonitor());
        }
        //
        // @=<, @>, @>= and @<
        //
        if (Name.ATSIGN_EQUAL_LT.equals(name)
                || Name.ATSIGN_GT.equals(name)
                || Name.ATSIGN_GT_EQUAL.equals(name)
                || Name.ATSIGN_LT.equals(name)) {
            reportGoalWarnings_term_comparison(name, arity, goal, goalVisitorParameters.getTermVarInfo(), p, goalVisitorParameters.getHeadMetaArgs(), goalVisitorParameters.getProblemRequestor(), goalVisitorParameters, goalVisitorParameters.getProgressMonitor());
        }
        // catch, on_exception
        if (Name.CATCH.equals(name) || Name.ON_EXCEPTION.equals(name)) {
            reportGoalWarnings_catch(name, arity, goal, goalVisitorParameters.getTermVarInfo(), p, goalVisitorParameters.getProblemRequestor(), goalVisitorParameters, goalVisitorParameters.getProgressMonitor());
        }
        // assert, asserta, assertz
        if (Name.ASSERT.equals(name) || Name.ASSERTA.equals(name) || Name.ASSERTZ.equals(name)) {
            reportGoalWarnings_assertX(name, arity, module, goal, goalVisitorParameters.getTermVarInfo(), p, goalVisitorParameters);
        }
        // retract
        if (Name.RETRACT.equals(name)) {
            reportGoalWarnings_retract(name, arity, module, goal, goalVisitorParameters.getTermVarInfo(), p, goalVisitorParameters);
        }
        // retractall
        if (Name.RETRACTALL.equals(name)) {
            reportGoalWarnings_retractall(name, arity, module, goal, goalVisitorParameters.getTermVarInfo(), p, goalVisitorParameters);
        }
        // internal retractall
        if (Name.RETRACTALL_INTERNAL.equals(name)) {
            reportGoalWarnings_retractall_internal(name, arity, module, goal, p, goalVisitorParameters);
        }
        // clause
        if (Name.CLAUSE.equals(name)) {
            reportGoalWarnings_clause(name, arity, module, goal, goalVisitorParameters.getTermVarInfo(), p, goalVisitorParameters);
        }
        // format
        if (Name.FORMAT.equals(name)) {
            reportGoalWarnings_format(name, arity, module, goal, goalVisitorParameters.getTermVarInfo(), p, goalVisitorParameters.getHeadMetaArgs(), goalVisitorParameters.getWarnedAboutNondynamicPredicates(), goalVisitorParameters.getProblemRequestor(), goalVisitorParameters, goalVisitorParameters.getProgressMonitor());
        }
        // bagof / setof
        if (Name.BAGOF.equals(name) || Name.SETOF.equals(name)) {
            reportGoalWarnings_bagof_setof(name, arity, module, goal, goalVisitorParameters.getTermVarInfo(), p, goalVisitorParameters.getHeadMetaArgs(), goalVisitorParameters.getWarnedAboutNondynamicPredicates(), goalVisitorParameters.getProblemRequestor(), goalVisitorParameters, goalVisitorParameters.getProgressMonitor());
        }
        // Arities 1, 2 and 3 share reportGoalWarningsStreamPred, which receives arity to tell them
        // apart. close/2 is routed to its own reporter below.
        if (arity == 1 && STREAM_PREDICATES_1.contains(name)) {
            reportGoalWarningsStreamPred(name, arity, module, goal, goalVisitorParameters.getTermVarInfo(), p, goalVisitorParameters.getHeadMetaArgs(), goalVisitorParameters.getWarnedAboutNondynamicPredicates(), goalVisitorParameters.getProblemRequestor(), goalVisitorParameters, goalVisitorParameters.getProgressMonitor());
        }
        if (arity == 2 && STREAM_PREDICATES_2.contains(name)) {
            reportGoalWarningsStreamPred(name, arity, module, goal, goalVisitorParameters.getTermVarInfo(), p, goalVisitorParameters.getHeadMetaArgs(), goalVisitorParameters.getWarnedAboutNondynamicPredicates(), goalVisitorParameters.getProblemRequestor(), goalVisitorParameters, goalVisitorParameters.getProgressMonitor());
        }
        if (arity == 2 && Name.CLOSE.equals(name)) {
            reportGoalWarnings_close(name, arity, module, goal, goalVisitorParameters.getTermVarInfo(), p, goalVisitorParameters.getHeadMetaArgs(), goalVisitorParameters.getWarnedAboutNondynamicPredicates(), goalVisitorParameters.getProblemRequestor(), goalVisitorParameters, goalVisitorParameters.getProgressMonitor());
        }
        if (arity == 3 && STREAM_PREDICATES_3.contains(name)) {
            reportGoalWarningsStreamPred(name, arity, module, goal, goalVisitorParameters.getTermVarInfo(), p, goalVisitorParameters.getHeadMetaArgs(), goalVisitorParameters.getWarnedAboutNondynamicPredicates(), goalVisitorParameters.getProblemRequestor(), goalVisitorParameters, goalVisitorParameters.getProgressMonitor());
        }
        if (arity == 2 && Name.WHEN.equals(name)) {
            reportGoalWarnings_when(name, arity, module, goal, goalVisitorParameters.getTermVarInfo(), p, goalVisitorParameters.getWarnedAboutNondynamicPredicates(), goalVisitorParameters.getProblemRequestor(), goalVisitorParameters, goalVisitorParameters.getProgressMonitor());
        }
        // Only the zero-arity cut goal is checked.
        if (arity == 0 && Name.EXCLAMATIONMARK.equals(name)) {
            reportGoalWarnings_cut(goal, p, goalVisitorParameters);
        }
        if (arity == 3 && Name.ARG.equals(name)) {
            reportGoalWarnings_arg(goal, p, goalVisitorParameters);
        }
        if (arity == 2 && Name.CREATE_MUTABLE.equals(name)) {
            reportGoalWarnings_create_mutable(goal, p, goalVisitorParameters);
        }
        if (arity == 3 && Name.FUNCTOR.equals(name)) {
            reportGoalWarnings_functor(goal, p, goalVisitorParameters);
        }
        if (arity == 3 && Name.OP.equals(name)) {
            reportGoalWarnings_op(name, arity, module, goal, goalVisitorParameters, p, goalVisitorParameters.getProgressMonitor());
        }
        // Any open goal with three or more arguments is checked.
        if (arity >= 3 && Name.OPEN.equals(name)) {
            reportGoalWarnings_open(goal, p, goalVisitorParameters);
        }
        if (arity == 3 && (Name.RECORDA.equals(name) || Name.RECORDZ.equals(name))) {
            reportGoalWarnings_record(goal, p, goalVisitorParameters);
        }
        // These two reporters and the ones after them are reached at every arity.
        if (Name.PREDICATE_PROPERTY.equals(name) || Name.DOLLAR_PREDICATE_PROPERTY.equals(name)) {
            reportGoalWarnings_predicate_property(goal, p, goalVisitorParameters);
        }
        if (Name.CURRENT_PREDICATE.equals(name)) {
            reportGoalWarnings_current_predicate(goal, p, goalVisitorParameters);
        }
    }

    /**
     * Element type of the per-argument signatures that adjoin accumulates per predicate name.
     */
    private enum ArithmeticType {
        INTEGER, FLOAT, NUMBER
    }

    private void reportGoalWarnings_arithmetics(IName name, int arity, Term goal, boolean[] arithmeticsInfo,
            ITermVarInfoExtension termVarInfo, AbstractPrologTextTermVisitor.Context p, HashMap<IName, MetaInfo> headMetaArgs, IProblemRequestor problemRequestor,
            GoalVisitorParameters goalVisitorParameters, IProgressMonitor progressMonitor) {
        // The caller already requires the flag array length to equal the arity, and this assertion
        // restates the weaker bound relied on by the loop's indexing.
        if (!$assertionsOff && !(Utils.invariant(goal.getArity() <= arithmeticsInfo.length))) throw new AssertionError();
        for (int i = 0; i < goal.getArity(); i++) {
            // With flags {true, false} on a two-argument goal, only argument 0 is checked as an
            // arithmetic expression, and its enclosing goal is passed along for reporting.
            if (arithmeticsInfo[i]) {
                reportGoalWarnings_arithmetic_expression(goal.getArg(i), goal, termVarInfo, p, headMetaArgs, problemRequestor, progressMonitor);
            }
        }
    }

    /**
     * Evaluated once at class initialisation. It is true when assertions are disabled for this
     * class, and every assertion guard tests it first so the condition after it is skipped in that
     * case.
     */
    private static final boolean $assertionsOff = !PrologLoadUnitModel.class.desiredAssertionStatus();
}
