/*
 * Walks a top-level Prolog text term in pre- and post-order and threads an analysis State through
 * the hooks: each hook either replaces the current state with one derived from it, or stores it in
 * parent data pushed on the base visitor's parent stack. Do-loops and disjunctions push DoData or
 * DisjunctData in their pre hook, restart the body or each branch from the saved pre-state, and
 * pop the data in the post hook to compute the joined state. preTextRaw gives each text term a
 * fresh State and DCG-expands it, adding the source-to-expansion pairs to one accumulated map.
 * Call patterns go to an optional ICallPatternRecorder.
 */
package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_lang.PersistentHashMap;
import com.github.krukow.clj_lang.PersistentHashSet;

import java.util.Map;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.BasicAbstractPrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.Parent;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.TermExpansion;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

public class AnalyzerPrePostOrderPrologTextTermVisitor extends BasicAbstractPrePostOrderPrologTextTermVisitor
{

  /**
   * Implementations receive the visitor itself, so they can call back into its public methods such
   * as getVariableDescriptor and makePredicateKey while the current state is still valid.
   */
  public static interface ICallPatternRecorder
  {
    /** Record a call pattern.
     *
     * @param term The call descriptor term.
     */
    void recordCallPattern(ITerm term, Parent p,
                           AnalyzerPrePostOrderPrologTextTermVisitor visitor);
  }

  /**
   * The parent is not used; every text term starts from a state built only from the model and this
   * visitor.
   */
  protected State newState(Parent p)
  {
    return new State(getModel(), this);
  }

  public void recordCallPattern(ITerm term, Parent p)
  {
    // With no recorder given (the two-argument constructor), call patterns are dropped.
    if (iCallPatternRecorder!=null) {
      iCallPatternRecorder.recordCallPattern(term, p, this);
    }
  }

  /**
   * Null means no valid state; it is only set to null through assert statements, so with
   * assertions disabled the previous state stays in place.
   */
  private State iCurrentState;
  private final PrologLoadUnitModel iModel;
  /**
   * Non-null only between preTextRaw and postTextRaw of the same text term.
   */
  private ITerm iOuterTerm;
  /**
   * Each value is either a single expanded ITerm or a PersistentHashSet of them when one source
   * term expanded to several; it accumulates over every text term visited and only the constructor
   * resets it.
   */
  private PersistentHashMap<ITerm, Object> iSourceToExpansionsMap;
  private final State.HeadPattern iHeadPattern;
  private final ICallPatternRecorder iCallPatternRecorder;

  public
  AnalyzerPrePostOrderPrologTextTermVisitor(PrologLoadUnitModel model,
                                            GoalDomain headPattern)
  {
    this(model, headPattern, null);
  }
    
  public
  AnalyzerPrePostOrderPrologTextTermVisitor(PrologLoadUnitModel model,
                                            GoalDomain headPattern,
                                            ICallPatternRecorder callPatternRecorder)
  {
    super();
    assert model != null;
    this.iModel = model;
    this.iOuterTerm = null;
    this.iSourceToExpansionsMap = PersistentHashMap.emptyMap();
    if (headPattern!=null) {
      this.iHeadPattern = State.newHeadPattern(headPattern);
    } else {
      this.iHeadPattern = State.unknownHeadPattern();
    }
    this.iCallPatternRecorder = callPatternRecorder;
    // The assert idiom runs setCurrentStateInvalid only when assertions are enabled, and it
    // returns true so the assertion itself never fails; the same idiom is used in the hooks below.
    assert setCurrentStateInvalid();
  }

  private State getCurrentState()
  {
    // With assertions on, this catches a hook that reads the state after an invalidating hook and
    // before a hook that sets a new one, i.e. calls in an unexpected order.
    assert Utils.invariant(iCurrentState != null);
    return iCurrentState;
  }

  private void setCurrentState(State cs) {
    assert cs != null;

    iCurrentState = cs;
  }

  private boolean setCurrentStateInvalid() {
    iCurrentState = null;
    return true;
  }

  private boolean isCurrentStateInvalid() {
    if (iCurrentState == null) {
      return true;
    } else {
      return false;
    }
  }

  private PrologLoadUnitModel
  getModel()
  {
    return iModel;
  }

  @Override
  public TermExpansion preTextRaw(ITerm term, Parent p)
  {
    // preTextRaw and postTextRaw must alternate; a nested or unpaired call trips this assertion.
    assert iOuterTerm == null;
    iOuterTerm = term;
    assert setCurrentStateInvalid();
    setCurrentState(newState(p));
    // DCG expand first
    TermExpansion expansion = PrologCore.expandDCG(iOuterTerm, 
                                                   getModel(),
                                                   p.getModule());
    assert Utils.invariant(expansion == null || 
                           expansion.getOriginal() == iOuterTerm);
    // Compared by identity: an expansion that returns the original object counts as no change, and
    // null is returned just as when expandDCG gives null.
    if (expansion != null && expansion.getExpansion() != iOuterTerm) {
      // We also expanded something.
      recordTermExpansion(expansion);
      return expansion;
    } else {
      return null;
    }
  }

  @Override
  public void postTextRaw(ITerm term, Parent p)
  {
    iOuterTerm = null;
  }

  @Override
  public void preHead(ITerm term, Parent p)
  {
    // The head pattern fixed at construction is applied to every head, falling back to the unknown
    // pattern when no GoalDomain was given.
    setCurrentState(getCurrentState().preHead(term, iHeadPattern));
  }

  @Override
  public void postHead(ITerm term, Parent p)
  {
  }

  @Override
  public void preModule(ITerm term, Parent p)
  {
    setCurrentState(getCurrentState().preModule(term,p));
  }

  @Override
  public void postModule(ITerm term, Parent p)
  {
  }

  @Override
  public void preDo(ITerm term,
                    ITerm iteratorsTerm,
                    ITerm bodyTerm,
                    Parent p)
  {
    // The state before the loop is kept inside DoData; the iterator, body and post hooks all work
    // from it rather than from the current state, which is invalidated here.
    pushParentData(p, getCurrentState().newDoData(term, p));
    assert setCurrentStateInvalid();
  }

  @Override
  public void postDo(ITerm term, ITerm iteratorsTerm, ITerm bodyTerm, Parent p)
  {
    State.DoData data = (State.DoData)popParentData(p);
    // The post-loop state is computed from the saved pre-state and the variables collected as
    // global, local or shared, not from the state left by the body.
    setCurrentState(data.getPreState().postDo(data, p));
  }

  @Override
  public void preDoIteratorsRaw(ITerm term, Parent p) {
    State.DoData data = (State.DoData)topAncestorData(p);
    // Variables that occur in iterators that occur in meta scope
    // are made shared.
    if (data.getInMeta()) {
      State preState = data.getPreState();
      boolean addAllDoVariablesInMeta = false;
      if (!addAllDoVariablesInMeta) {
        // Add a variable in do-iterators, if the variable occurs in
        // the outer term.
        for (IVariableTerm varTerm : Term.namedVariables(data.getTerm())) {
          if (preState.getVarDomain(varTerm.getName(), null) != null) {
            // Variable occurred in outer term before do-loop.
            data.addShared(varTerm);
          } else { 
            // Newly introduced variable.
            assert Utils.noop();
          }
        }
      } else {
        // Make all variables in the do-loop shared
        data.addShared(data.getTerm());
      }
    }
  }
  
  @Override
  public void postDoIteratorsRaw(ITerm term, Parent p)
  {
    // We cannot put post state i DoData, because there are no
    // post-iterator hooks. We can therefore set current state invalid
    // until a non-iterator hook is called.
    assert setCurrentStateInvalid();
  }

  @Override
  public void preDoIterator(ITerm term, Parent p)
  {
    State.DoData data = (State.DoData)topAncestorData(p);
    ITerm iterator = term;
    boolean inMeta = data.getInMeta();
    // DoData's meta flag must agree with the parent's meta-closure context; a mismatch means the
    // do-loop data belongs to another scope.
    assert Utils.invariant(inMeta == 
                           p.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_META_CLOSURE_GOAL));
    if (inMeta) {
      // Treat the whole iterator as shared in meta scope.
      data.addShared(iterator);
    }
    if (Term.isCallable(iterator)) {
      int arity = iterator.getArity();
      int [] scope = PrologCore.getDoIteratorScope(iterator.getName(),
                                                   arity);
      // Arguments before scope[j] are global, the argument at scope[j]
      // is local, the rest are shared.
      int j = 0;
      // For example, with arity 3 and scope {1, 0}, argument 0 is global, argument 1 is local and
      // j becomes 1, and argument 2 is shared because 2 is greater than scope[1]; scope must
      // therefore hold an entry for every value j reaches.
      for (int i = 0; i < arity; i++) {
        ITerm arg = iterator.getArg(i);
        if (i < scope[j]) {
          // Left iterator argument. Set to global.
          data.addGlobal(arg);
        } else if (i == scope[j]) {
          // We have j+1 local arguments.
          data.addLocal(arg);
          j++;
        } else {
          // We have j local arguments.
          data.addShared(arg);
        }
      }
    } else {
      assert Utils.happens();
      // Non-callable iterator: treat as shared.
      data.addShared(iterator);
    }
  }

  @Override
  public void postDoIterator(ITerm term, Parent p)
  {
  }

  @Override
  public void preDoBody(ITerm term, Parent p)
  {
    State.DoData data = (State.DoData)topAncestorData(p);
    // The body starts from a state derived from the pre-state and the collected DoData, since the
    // iterator hooks leave no usable current state.
    setCurrentState(data.getPreState().preDoBody(data,p));
  }

  @Override
  public void postDoBody(ITerm term, Parent p)
  {
    assert setCurrentStateInvalid();
  }

  @Override
  protected void preDisjunctHelper(ITerm term, Parent p)
  {
    // The state before the disjunction is captured in DisjunctData, which supplies the start
    // states of both branches.
    pushParentData(p, getCurrentState().newDisjunctData());
    assert setCurrentStateInvalid();
  }
  
  @Override
  protected void postDisjunctHelper(ITerm term, Parent p)
  {
    State.DisjunctData data = (State.DisjunctData)popParentData(p);
    // Both branch end states are joined relative to the pre-state; each is set by its branch's
    // post hook, so both branches must have been visited before this runs.
    State cs = data.getPreState().postDisjunctHelper(data.getPostStateA(),
                                                     data.getPostStateB());
    setCurrentState(cs);
  }

  @Override
  protected void preDisjunctAHelper(ITerm term, Parent p)
  {
    State.DisjunctData data = (State.DisjunctData)topAncestorData(p);
    // Branch A starts from its own pre-state rather than from the current state, so nothing from
    // an earlier goal leaks in unaccounted.
    setCurrentState(data.getPreStateA());
  }
  
  @Override
  protected void postDisjunctAHelper(ITerm term, Parent p)
  {
    State.DisjunctData data = (State.DisjunctData)topAncestorData(p);
    data.setPostStateA(getCurrentState());
    assert setCurrentStateInvalid();
  }

  @Override
  protected void preDisjunctBHelper(ITerm term, Parent p)
  {
    State.DisjunctData data = (State.DisjunctData)topAncestorData(p);
    // Branch B likewise starts fresh from the saved data, independent of where branch A ended.
    setCurrentState(data.getPreStateB());
  }
  
  @Override
  protected void postDisjunctBHelper(ITerm term, Parent p)
  {
    State.DisjunctData data = (State.DisjunctData)topAncestorData(p);
    data.setPostStateB(getCurrentState());
    assert setCurrentStateInvalid();
  }

  @Override
  public boolean preClosureArgument(ITerm term, Parent p)
  {
    return true;
  }

  @Override
  public void postClosureArgument(ITerm term, Parent p)
  {
  }

  @Override
  public boolean prePseudoClosureArgument(ITerm term, Parent p)
  {
    return true;
  }

  @Override
  public void postPseudoClosureArgument(ITerm term, Parent p)
  {
  }

  @Override
  public void preGeneralGoal(ITerm term, Parent p)
  {
    // General goals update the state both on entry and on exit, so effects of the goal's arguments
    // can be applied between the two.
    setCurrentState(getCurrentState().preGeneralGoal(term,p));
  }

  @Override
  public void postGeneralGoal(ITerm term, Parent p)
  {
    setCurrentState(getCurrentState().postGeneralGoal(term,p));
  }

  private void recordTermExpansion(TermExpansion expansion)
  {
    // For example, if the map already holds key K to T1 and the expansion maps K to T2, K ends up
    // mapped to a set {T1, T2}; a third term is added to that set.
    PersistentHashMap<ITerm, ITerm> map = expansion.getSourceToExpansionMap();
    PersistentHashMap<ITerm, Object> mmap = this.iSourceToExpansionsMap;
    PersistentHashMap<ITerm, Object> result = mmap;
    for (Map.Entry<ITerm, ITerm> e : map.entrySet()) {
      ITerm key = e.getKey();
      ITerm value = e.getValue();
      Object old = result.valAt(key);
      if (old != null) {
        // One to many key mapping.
        PersistentHashSet<ITerm> bucket = null;
        if (old instanceof PersistentHashSet) {
          bucket = (PersistentHashSet<ITerm>) old;
        } else {
          // The first duplicate turns the single stored term into a one-element set before the new
          // term is added.
          bucket = PersistentUtils.setOf((ITerm)old);
        }
        result = 
          PersistentUtils.assoc(result, key, PersistentUtils.cons(bucket, value));
      } else {
        result = PersistentUtils.assoc(result, key, value);
      }
    }
    // The persistent maps are not changed in place, so the field is only replaced once all entries
    // are merged.
    this.iSourceToExpansionsMap = result;
  }

  private ITerm getOuterTerm()
  {
    return iOuterTerm;
  }

  public static boolean hasClosure(MetaInfo[] metaInfo,
                                   int arity)
  {
    // metaInfo must have at least arity entries; a null array or zero arity gives false.
    if (metaInfo != null) {
      for (int i = 0; i < arity; i++) {
        if (metaInfo[i].isClosure()) {
          return true;
        }
      }
      return false;
    } else {
      return false;
    }
  }

  public static boolean hasGoal(MetaInfo[] metaInfo,
                                int arity)
  {
    if (metaInfo != null) {
      for (int i = 0; i < arity; i++) {
        if (metaInfo[i].isGoal()) {
          return true;
        }
      }
      return false;
    } else {
      return false;
    }
  }

  public IQualifiedFunctorReference makePredicateKey(ITerm term, Parent p)
  {
    // The term's arity is corrected by the parent's context before building the key, so the same
    // name can map to a different predicate arity depending on where it occurs.
    return 
      PrologLoadUnitModelManager
      .makePredicateKey(term.getName(),
                        p.getContext().adjustArity(term.getArity()),
                        p.getModule());
  }

  /** Get variable descriptor.
   */
  public IValueDescriptor
  getVariableDescriptor(IVariableTerm argVar)
  {
    // Reads the current state, so it is only valid inside a hook that leaves a current state set.
    return getCurrentState().getVariableDescriptor(argVar);
  }

}
