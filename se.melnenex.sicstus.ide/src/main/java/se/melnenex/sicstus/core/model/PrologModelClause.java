/*
 * Models one Prolog clause (plain, DCG, finite-domain or CHR) inside a load-unit model, holding
 * its name, arity, head, body, optional head and body module qualifiers and owning predicate.
 * Labels and strings are built as module:name/arity-index, taking the 1-based position from the
 * predicate's clauseIndex. getCallees picks its route by clause type: finite-domain clauses record
 * their head and split their body conjunction into indexical keys. getIndexInfo derives
 * first-argument indexing from the head and the first body goal. getGoal walks the whole clause
 * with a nested visitor that counts call instructions to find the N-th goal, putting off
 * disjunctions, if-thens and do-loops so they are numbered after the other calls on their level.
 */
package se.melnenex.sicstus.core.model;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.scanner.IIndexicalReference;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReferenceHaver;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.PrologTextTermVisitor;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.VariableTerm;
import se.melnenex.sicstus.scanner.AbstractTermVisitor.Result;
import se.melnenex.sicstus.utils.Utils;

/**
 * A leaf in the model tree: getChildren and hasChildren report no children, and every field is
 * final, so nothing changes after construction.
 */
public class PrologModelClause extends PrologModelTextElement implements IQualifiedFunctorReferenceHaver {
  public static final PrologModelElement.Kind KIND = new PrologModelElement.Kind("clause");
  private static final boolean hideChildren = true;

  /**
   * Special value for an unindexed clause.
   */
  public static final ClauseIndexInfo UNINDEXED = new ClauseIndexInfo(null, null);

  private final IName name;
  private final int arity;
  private final IName explicitHeadModule;
  private final PrologModelPredicate predicate;
  private final Term head;
  private final IName explicitBodyModule;
  private final Term body;

	private final ClauseType iClauseType;
  
  public PrologModelClause(IName name, int arity,
                           IName explicitHeadModule, Term head,
                           IName explicitBodyModule, Term body,
                           Term rawTerm, IName moduleContext,
                           PrologModelPredicate predicate,
                           PrologLoadUnitModel model,
                           ClauseType clauseType)
  {
    super(rawTerm, moduleContext, model);
    // DCG clauses must carry at least the two extra arguments that getLabel subtracts when it
    // shows name//N.
    assert(clauseType == ClauseType.DCG ? arity >= 2 : arity >= 0);
    this.arity = arity;
    this.explicitBodyModule = explicitBodyModule;
    assert Utils.expect(head != null);
    this.head = head;
    this.body = body;
    this.name = name;
    this.explicitHeadModule = explicitHeadModule;
    assert predicate != null;
    this.predicate = predicate;
    this.iClauseType = clauseType;
  }

  @Override
  public Object[] getChildren() {
    return PrologModelElement.NO_CHILDREN;
  }

  @Override
  public boolean hasChildren() {
    return false;
  }

  /**
   * Builds the outline label; for example, the first clause of a plain foo/2 gives "foo/2-1", a
   * DCG clause of arity 4 gives "foo//2-1", and an FD clause gives the neck string followed by the
   * arity, with no index; an index of -1 drops the suffix.
   */
  @Override
  public String getLabel() {
    final int clauseIndex;
    if (predicate != null) {
      clauseIndex = predicate.clauseIndex(this);
    } else {
      clauseIndex = -1;
    }
    String arityString;
    switch (getClauseType()) {
    case CHR:
    case CLAUSE:
      arityString = "/"+getArity() + (clauseIndex != -1 ? "-"+(clauseIndex+1) : "");
      break;
    case FD: {
      IName neckName = getFDNeck();
      assert Utils.expect(PrologCore.isFiniteDomainClauseNeckName(neckName));
      String neckString = neckName != null ? neckName.getString() : null;
      assert Utils.expect(neckString != null);
      arityString = neckString + getArity();
      break;
    }
    case DCG:
      arityString = "//"+(getArity() - 2) + (clauseIndex != -1 ? "-"+(clauseIndex+1) : "");
      break;
    default:
      assert Utils.unexpected();
      arityString = "/"+getArity() + (clauseIndex != -1 ? "-"+(clauseIndex+1) : "");
      break;
    }
    // Only an explicit head qualifier is shown here, unlike toString, which falls back to the
    // module context.
    return (explicitHeadModule != null ? explicitHeadModule+":" : "") + getName() + arityString;
  }
  
  /**
   * Return the clause neck only for finite domain clauses.
   * @see PrologCore#isFiniteDomainClauseNeckName(IName)
   * @return the name or null
   */
  public IName getFDNeck() {
    // Removes any module qualification from the raw clause term and returns the principal functor
    // name, which for an FD clause is its neck operator; every other clause type gets null.
    if (getClauseType() == ClauseType.FD) {
      PrologLoadUnitModelManager.Parts parts = PrologLoadUnitModelManager.getModule(getTerm().getTerm(), null);
      Term term = parts != null ? parts.getTerm() : null;
      IName neckName = Term.getName(term);
      return neckName;
    }
    return null;
  }

  @Override
  public Object getParent() {
    return getPredicate();
  }

  public PrologModelPredicate getPredicate() {
    return predicate;
  }

  /**
   * Debug form that always uses "/" and the effective head module (explicit qualifier, else module
   * context), whatever the clause type.
   */
  @Override
  public String toString() {
    final int clauseIndex;
    IName headModule = explicitHeadModule != null ? explicitHeadModule : getModuleContext();
    clauseIndex = predicate.clauseIndex(this);
    return (headModule != null ? headModule+":" : "") + getName() + "/"+getArity()
      + (clauseIndex != -1 ? "-"+(clauseIndex+1) : "")
      ;
  }

  /**
   * Return the module qualifier specified in the head.
   *
   * @see #getHeadModule()
   */
  public IName getExplicitHeadModule() {
    return explicitHeadModule;
  }

  @Override
  public PrologModelElement getElement(int offset, Kind kind) {
    // A lookup for the clause kind is answered by the clause itself; any other kind is delegated
    // to the underlying term so that sub-elements can be found by offset.
    if (KIND == kind)
      return getElementDefault(offset, kind);
    return getTerm().getElement(offset, kind);
  }
  @Override
  public PrologModelElement.Kind getKind() {
    return KIND;
  }

  public IName getName() {
    return name;
  }
  public int getArity() {
    return arity;
  }

  public boolean isDCG() {
    if ( iClauseType == ClauseType.DCG){
      return true;
    }else{
      return false;
    }
  }

  public boolean isClause() {
    if ( iClauseType == ClauseType.CLAUSE){
      return true;
    }else{
      return false;
    }
  }
  
  public ClauseType getClauseType() {
	  return iClauseType;
  }

  /**
   * Counts call instructions in a clause body until it reaches callNumber, recording that goal in
   * iFound. Disjunctions, lone if-thens and do-loops are not entered when first met: each takes
   * one call number and is queued in subPreds as a term and context pair. Later they are replayed
   * with topSubPredBody set to them, so that the handlers process them in place instead of
   * queueing them again.
   */
  static final class PrologTextTermVisitorExtension extends PrologTextTermVisitor {
    private final int callNumber;
    final Queue<Object[]> subPreds;
    private Term iFound;
    private final IProgressMonitor pm;

    /**
     * Calls numbered so far; the first counted goal gets 1, because the counter is incremented
     * before it is compared with callNumber.
     */
    int currentCall = 0;
    /**
     * Depth of nested goal visits; only a visit at depth 0 schedules the draining of subPreds.
     */
    int level = 0;
    /**
     * The queued construct now being replayed (or, for a disjunction chain, its current right
     * tail); null until the first replay.
     */
    Term topSubPredBody = null;

    private PrologTextTermVisitorExtension(PrologLoadUnitModel model,
                                           int callNumber, IProgressMonitor pm) {
      super(model, true);
      this.callNumber = callNumber;
      this.subPreds = new LinkedList<Object[]>();
      this.iFound = null;
      this.pm = pm;
    }

    Term getFound() { return iFound; }
    void setFound(Term found) { this.iFound = found; }

    @Override
    protected IProgressMonitor getProgressMonitor() {
      return pm;
    }

    @Override
    protected Result visitGoal(Term goal, Context p) {
      return visitAnyGoal(goal, p);
    }

    // there is only a body
    @Override
    protected Result visitHead(Term head, Context p) {
      // SKIP 
      return Result.PROCESS_SKIP_CHILDREN;
    }

    // there is only a body
    @Override
    protected Result visitTerm(Term term, Context p) {
      // SKIP 
      return Result.PROCESS_SKIP_CHILDREN;
    }

    @Override
    protected boolean visitDisjunctImpl(Term term, Context p) {
      // A replayed disjunction visits its left branch, then makes its right branch the new top, so
      // a chain (A;B;C) is walked as one level instead of being queued again.
      if (term == topSubPredBody) {
        if (term.getArity() >= 1) {
          final Context subContext = p.subContext();
          boolean abort = doVisitGoal(term.getArg(0), subContext);
          if (abort) {
            return true;
          }
          if (term.getArity() >= 2) {
            term = term.getArg(1);
            topSubPredBody = term;
            abort = doVisitGoal(term, subContext);
            if (abort) {
              return true;
            }
          }
        }
        return false;
      }
      // Now, here is an interesting approach: we intercept the
      // disjunction for future treatment on the same level.
      currentCall++;
      // These will be handled "later"
      subPreds.add(new Object[]{term, p});
      return false;
    }

    @Override
    protected boolean visitIfThen(Term term, Context p) {
      // Now, here is an interesting approach: if the term is embedded in a disjunction
      // process normally otherwise intercept.
      // And to interplay with the disjunction case, we must ensure that we get back to
      // top level and not mixup level order in the current processing,
      boolean isLoneIfThen = true;
      // An if-then that forms the left arm of the disjunction being replayed, as in (C->T;E),
      // belongs to that disjunction and is processed in place.
      if (Term.isCompound(topSubPredBody, Name.SEMICOLON, 2) && term == topSubPredBody.getArg(0)) {
        // disjunction case
        isLoneIfThen = false;
      }
      // A lone if-then elsewhere takes a call number and is queued like a disjunction.
      if (term != topSubPredBody && isLoneIfThen) {
        // These will be handled "later"
        currentCall++;
        subPreds.add(new Object[]{term, p});
        return false;
      }
      return super.visitIfThen(term, p);
    }

    // called for 'do'
    @Override
    protected boolean visitDo(Term term, Context p) {
      // When replayed, the loop body is visited and the counter then advances by one more, after
      // the body's own calls.
      if (term == topSubPredBody) {
        final boolean abort = super.visitDo(term, p);
        currentCall++;
        return abort;
      }
      // Now, here is an interesting approach: we intercept the
      // 'do' for future treatment on the same level.
      currentCall++;
      // These will be handled "later"
      subPreds.add(new Object[]{term, p});
      return false;
    }

    /**
     * Goal visits are split into continuations. The continuation pushed first drains subPreds, so
     * it runs after the level-0 body has been fully visited, and the deferred constructs therefore
     * get numbers after every call on that level. The level restore is pushed before the real
     * visit, so the visit runs first and the restore afterwards. Assuming the superclass visits
     * the conjunction left to right, the body (a, (b;c), d) with no inlined built-ins numbers a,
     * the disjunction and d as 1 to 3, then b and c as 4 and 5.
     */
    @Override
    public boolean doVisitGoalImpl(Term goal, Context p) {
      boolean abort = false;
      // Here we look for meta calls and delay their treatment until we
      // now can do it on the current level
      if (level == 0) {
        push(new Continuation() {
          @Override
          public boolean perform() {
            if (subPreds.isEmpty()) {
              return false;
            }
            final Object[][] thisLevel
              = subPreds.toArray(new Object[subPreds.size()][]);
            final int n = thisLevel.length;
            subPreds.clear();
            for (int i = 0; i < n; i++) {
              // Pushing from last to first leaves the earliest queued construct on top, so the
              // replays keep the order in which the constructs were found.
              final Object[] x = thisLevel[n-i-1]; // note reverse ordering
              push(new Continuation() {
                @Override
                public boolean perform() {
                  final Term subPredClause = (Term)x[0];
                  final Context subContext = (Context)x[1];
                  topSubPredBody = subPredClause;
                  return doVisitGoal(subPredClause, subContext);
                }
              });
            }
            return false;
          }
        });
      }
      // Since this goal can be a meta-call, we must increment level and get back to
      // this level again.  So we use continuations to ensure that we do
      final int l = level++;
      push(new Continuation() {
        @Override
        public boolean perform() {
          level = l;
          return false;
        }
      });
      push(new Continuation() {
        @Override
        public boolean perform() {
          return PrologTextTermVisitorExtension.super.doVisitGoalImpl(goal, p);
        }
      });
      return abort;
    }

    /**
     * Decides whether a goal takes a call number. DCG terminals, and goals inside meta-closure
     * contexts, are passed over without counting. Inlined built-ins are not counted either.
     * Anything else, including a non-callable goal such as a variable, is counted. With callNumber
     * 2 and the body (foo, bar), foo becomes 1, and bar becomes 2, is recorded and aborts the
     * walk.
     */
    private Result visitAnyGoal(Term goal, Context p) {
      if (p.hasContext(Context.CONTEXT_DCG_TERMINALS) && p.hasContext(Context.CONTEXT_DCG)) {
        assert Utils.noop();
        return Result.PROCESS_CONTINUE;
      } else if (p.hasContext(Context.CONTEXT_META_CLOSURE)) {
        assert Utils.expect(p.hasContext(Context.CONTEXT_META_CLOSURE_GOAL));
        return Result.PROCESS_SKIP_CHILDREN;
      } else if (p.hasContext(Context.CONTEXT_META_CLOSURE_GOAL)) {
        return Result.PROCESS_SKIP_CHILDREN;
      }
          
      boolean inlined = false;
      boolean notGoal = false;
      if (goal.isCallable()) {
        final IName name = goal.getName();
        final int termArity = goal.getArity();
        final int arity = p.adjustArity(termArity);
        if (p.hasContext(Context.CONTEXT_DCG)) {
          // control or terminals
          if (p.hasContext(Context.CONTEXT_DCG_TERMINALS)) {
            // here we know that this is PROCESS_SKIP_CHILDREN or the above passing
            // satisfied one of them in which case it is a terminal and not a goal
            // at all.
            notGoal = true;
          }
        } else if (p.hasContext(Context.CONTEXT_META_CLOSURE)) {
          // Hmmm: A partially instantiated meta-argument may actually be fairly common anyway
          notGoal = true;
        }
        if (!notGoal) {
          inlined = countsAsCallInstruction(name, arity, p.getModule());
        }
      } else {
        inlined = false;
      }
      if (notGoal) {
        assert Utils.noop();
      } else if (!inlined) {
        currentCall++;
        // Aborting once the count passes callNumber also stops the walk when the slot went to a
        // queued construct; iFound then stays null.
        if (currentCall >= callNumber) {
          if (currentCall == callNumber) {
            setFound(goal);
          }
          return Result.PROCESS_ABORT;
        }
      }
      return Result.PROCESS_CONTINUE;
    }
    
    /**
     * Returns true for inlined built-ins, which are then not counted. The key is always built in
     * the prolog module, whatever module the goal is called in.
     */
    private boolean countsAsCallInstruction(IName name, int arity, IName module) {
      // True if the goal is one of the development system's inlined built-ins
      final IQualifiedFunctorReference ref = PrologLoadUnitModelManager.makePredicateKey(name, arity, Name.PROLOG);
      if (getModel().getDevSysInfo().getInlinedBips().contains(ref)) {
        return true;
      }
      return false;
    }
  }


  @Override
  public void getCallees(IProgressMonitor pm, Recorder recorder, EnumSet<CalleesOption> options) {
    // Plain and DCG clauses go through the generic recorder and FD clauses through the indexical
    // walk; CHR clauses record nothing.
    switch (iClauseType) {
    case CLAUSE:
    case DCG:
      getGenericElementCallees(this, recorder, pm, options);
      break;
    case FD:
      getFDElementCallees(this, pm, recorder, options);
      break;
    default:
      break;
    }
  }
  
  /**
   * Records the head as a callee under this clause's own predicate reference. When other
   * references are wanted, it also splits the body on ',' using an explicit stack and records an
   * indexical key for each leaf that yields one. Right arguments are pushed last and so popped
   * first, which means (A,(B,C)) is visited as C, B, A.
   */
  private void getFDElementCallees(PrologModelClause prologModelClause,
      IProgressMonitor pm, Recorder recorder,
      EnumSet<CalleesOption> options) 
      {
    // Add the head
    if (recorder.isRecordingElement(this)) {
      IQualifiedFunctorReference predRef = getPredRef();
      IPrologLoadUnitHandle unit = getModel().getUnit();
      PrePostOrderPrologTextTermVisitor.Parent p = null; // no parent in header
      recorder.recordCallee(predRef, getHead(), p, unit);
      if (recorder.isRecordingOthers()) {
        List<ITerm> todo = new ArrayList<ITerm>();
        todo.add(getBody());
        do {
          ITerm tmp = todo.remove(todo.size()-1);
          if (Term.isCompound(tmp, Name.COMMA, 2)) {
            todo.add(tmp.getArg(0));
            todo.add(tmp.getArg(1));
          } else {
            IIndexicalReference key = PrologLoadUnitModelManager.makeIndexicalKey(tmp);
            if (key != null) {
              recorder.recordOther(key, tmp, p, unit);
            }
          }
        } while (!todo.isEmpty());
      }
    }
  }
  
  /**
   * Orders clauses by module context, then name, then arity; the clause index is ignored, so
   * clauses of the same predicate compare as 0. A non-clause operand returns -2.
   */
  @Override
  protected IPrologModelElementSortKey createSortKey() {
    return new IPrologModelElementSortKey() {
      @Override
      public int compareTo(Object other) {
        if (other instanceof PrologModelClause) {
          final PrologModelClause otherClause = (PrologModelClause)other;
          int compareModule, compareName, compareArity;
          compareModule = Name.compareNames(getModuleContext(), otherClause.getModuleContext());
          if (compareModule != 0) {
            return compareModule;
          }
          compareName = Name.compareNames(getName(), otherClause.getName());
          if (compareName != 0) {
            return compareName;
          }
          // Arities are non-negative ints, so the difference cannot overflow and signum gives -1,
          // 0 or 1.
          compareArity = Integer.signum(getArity() - otherClause.getArity());
          if (compareArity != 0) {
            return compareArity;
          }
          return 0;
        }
        return -2;
      }
    };
  }

  public Term getHead() {
    return head;
  }

  /**
   * Return the effective module qualifier of the head.
   *
   * @see #getExplicitHeadModule()
   */
  public IName getHeadModule() {
    return getExplicitHeadModule() != null ? getExplicitHeadModule() : getModuleContext();
  }
  
  /**
   * Return the body of the clause (either DCG or Prolog)
   * @return the body
   */
  public Term getBody() {
    return body;
  }

  /**
   * Return the module qualifier specified in the body.
   *
   * @see #getBodyModule()
   */
  public IName getExplicitBodyModule() {
    return explicitBodyModule;
  }
  
  /**
   * Return the effective module qualifier of the body.
   *
   * @see #getExplicitBodyModule()
   */
  public IName getBodyModule() {
    return getExplicitBodyModule() != null ? getExplicitBodyModule() : getModuleContext();
  }
  
  public IName getModule() {
    return getHeadModule();
  }

  /*
   * Get the predicate reference of this clause.
   */
  @Override
  public IQualifiedFunctorReference getPredRef() {
    return PrologLoadUnitModelManager.makePredicateKey(getName(), getArity(), getModule());
  }

  /**
   * Derives first-argument indexing. A non-variable first argument is itself the index term. A
   * first-argument variable counts only if it is named, the head is linear and the first body goal
   * tests or unifies it: foo(X) :- atom(X) gives NONVAR, and foo(X,Y) :- X = bar gives the index
   * term bar. An atom head, an anonymous first argument, a repeated variable or a null body gives
   * UNINDEXED.
   */
  public ClauseIndexInfo getIndexInfo() {
    final Term h = getHead();
    if (h == null) {
      assert Utils.unexpected();
      return null;
    }
    // A head with no arguments has no first argument to index on.
    if (!h.isCompound()) {
      return UNINDEXED;
    }
    final Term firstArg = h.getArg(0);
    if (firstArg == null) {
      assert Utils.unexpected();
      return null;
    }
    if (!firstArg.isVariable()) {
      return termIndexIndexInfo(firstArg);
    }
    assert firstArg instanceof VariableTerm;
    final VariableTerm firstArgVar = (VariableTerm)firstArg;
    if (firstArgVar.getName() == null) {
      assert Utils.unexpected();
      return null;
    }
    if (firstArgVar.hasAnonymousName()) {
      return UNINDEXED;
    }

    if (!isLinear(h, firstArgVar)) {
      return UNINDEXED;
    }

    Term firstGoal = getBody();    
    if (firstGoal == null) {
      return UNINDEXED;
    }
    // Descends into the left argument of ',' and through M:G when M is an atom, so (m:(X=a, b), c)
    // reaches X=a. The loop stops when a step changes nothing, or at a qualifier that is not an
    // atom.
    Term last;
    do {
      assert firstGoal != null;
      last = firstGoal;
      if (firstGoal.isCompound(Name.COMMA, 2)) {
        firstGoal = firstGoal.getArg(0);
      } else if (firstGoal.isCompound(Name.COLON, 2)) {
        final Term m = firstGoal.getArg(0);
        if (m == null || !m.isAtom()) {
          break;
        }
        firstGoal = firstGoal.getArg(1);
      }
    } while (last != firstGoal && firstGoal != null);

    if (firstGoal == null) {
      assert Utils.unexpected();
      return null;
    }
    ClauseIndexInfo.IndexTest indexTest = null;
    // Only a one-argument test whose argument is exactly the first head variable counts; var/1
    // gives VAR, and the type tests listed below give NONVAR.
    if (firstGoal.getArity() == 1) {
      final Term testArg = firstGoal.getArg(0);
      if (testArg != null && testArg.isVariable(firstArgVar.getName())) {
        if (firstGoal.isCompound(Name.VAR, 1)) {
          indexTest = ClauseIndexInfo.IndexTest.VAR;
        } else if (firstGoal.isCompound(Name.NONVAR, 1)) {
          indexTest = ClauseIndexInfo.IndexTest.NONVAR;
        } else if (firstGoal.isCompound(Name.INTEGER, 1)) {
          indexTest = ClauseIndexInfo.IndexTest.NONVAR;
        } else if (firstGoal.isCompound(Name.NUMBER, 1)) {
          indexTest = ClauseIndexInfo.IndexTest.NONVAR;
        } else if (firstGoal.isCompound(Name.FLOAT, 1)) {
          indexTest = ClauseIndexInfo.IndexTest.NONVAR;
        } else if (firstGoal.isCompound(Name.ATOM, 1)) {
          indexTest = ClauseIndexInfo.IndexTest.NONVAR;
        } else if (firstGoal.isCompound(Name.ATOMIC, 1)) {
          indexTest = ClauseIndexInfo.IndexTest.NONVAR;
        } else if (firstGoal.isCompound(Name.CALLABLE, 1)) {
          indexTest = ClauseIndexInfo.IndexTest.NONVAR;
        }
      }
    }
    Term indexTerm = null;
    if (firstGoal.isCompound(Name.EQUALSIGN, 2)) {
      Term a1 = firstGoal.getArg(0);
      Term a2 = firstGoal.getArg(1);
      if (a1 == null || a2 == null) {
        assert Utils.unexpected();
        return null;
      }
      // A variable on the right is swapped to the left, so f(Z) = X and X = f(Z) both give the
      // index term f(Z); if both sides are variables, the other variable becomes the index term.
      if (a2.isVariable()) {
        final Term tmp = a1;
        a1 = a2;
        a2 = tmp;
      }
      if (a1.isVariable()) {
        if (firstArgVar.getName().equals(a1.getName())) {
          indexTerm = a2;
        } else if (firstArgVar.getName().equals(a2.getName())) {
          indexTerm = a1;
        }
      } else {
        assert !a2.isVariable();
      }
    }
    // A goal cannot be both a unary test and =/2, so at most one of the two is set.
    if (indexTest == null && indexTerm == null) {
      return UNINDEXED;
    }
    return new ClauseIndexInfo(indexTerm, indexTest);
  }

  /**
   * A head with no arguments is linear; otherwise the first argument must be a variable, and the
   * remaining arguments are checked as in the private overload.
   */
  public static boolean isLinear(Term term) {
    if (term.getArity() == 0) {
      return true;
    }
    final Term firstArg = term.getArg(0);
    if (firstArg == null) {
      return false;
    }
    if (!firstArg.isVariable()) {
      return false;
    }
    assert Utils.expect(firstArg instanceof VariableTerm);
    final VariableTerm firstArgVar = (VariableTerm)firstArg;
    
    return isLinear(term, firstArgVar);
  }

  /**
   * Checks only arguments 2..n: each must be a variable, and the named ones must be pairwise
   * distinct and differ from the first variable. Anonymous variables may repeat, so p(X,_,_) is
   * linear while p(X,Y,X) and p(X,a) are not. The set is created only when the first named
   * variable is found.
   */
  private static boolean isLinear(Term h, final VariableTerm firstArgVar) {
    // all other args are also variables
    {
      final int n = h.getArity();
      for (int i = 1; i < n; i++) {
        final Term arg = h.getArg(i);
        if (arg == null) {
          assert Utils.unexpected();
          return false;
        }
        if (!arg.isVariable()) {
          return false;
        }
      }
    }
    {
      // They are not the same variable (nor any of the others)
      Set<IName> vars = null;
      final int n = h.getArity();
      for (int i = 1; i < n; i++) {
        final Term arg = h.getArg(i);
        assert arg != null && arg.isVariable();
        assert arg instanceof VariableTerm;
        final VariableTerm argVar = (VariableTerm)arg;
        if (!argVar.hasAnonymousName()) {
          if (vars == null) {
            vars = new HashSet<IName>();
            vars.add(firstArgVar.getName());
          }
          if (!vars.add(argVar.getName())) {
            return false;
          }
        }
      } // for
    }
    return true;
  }

  /**
   * A non-variable first argument indexes on itself, with no type test.
   */
  private ClauseIndexInfo termIndexIndexInfo(Term t) {
    assert t != null;
    return new ClauseIndexInfo(t, null);
  }

  /**
   * Runs the counting visitor over the whole raw clause in its module context and returns the
   * callNumber-th counted goal, wrapped with this clause as owner. It returns null when the visit
   * overflowed, when there are fewer counted goals, when the slot went to a queued construct, or
   * when callNumber is below 1, since the first count of 1 already exceeds it.
   */
  public PrologModelTerm getGoal(int callNumber, IProgressMonitor pm) {
    Term term = getTerm().getTerm();
    PrologTextTermVisitorExtension visitor = new PrologTextTermVisitorExtension(getModel(), callNumber, pm);
    visitor.accept(term, getModuleContext());
    if (!visitor.isStackOverflow()) {
      Term goal = visitor.getFound();
      if (goal != null) {
        return new PrologModelTerm(goal, this);
      }
    } else {
      assert Utils.tellme();
    }
    return null;
  }

}
