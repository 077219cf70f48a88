/*
 * Rewrites DCG clauses into ordinary Prolog clauses during a pre/post-order walk of the clause:
 * pre hooks decide which list variables the next goal must thread, and post hooks build that
 * goal's expansion. The fields iInVar and iOutVar carry the current input and output list names
 * down to goals, while iOriginal and iExpansion carry each finished expansion up to the enclosing
 * construct. Compound constructs (the clause, conjunctions, disjunctions, do-loops) push an
 * ExpansionPair onto the walker's parent data, fill its A and B slots from their two parts, and
 * pop it to build the rewritten term. Rewritten subterms are recorded in iSourceToExpansionMap so
 * enclosing terms can substitute expanded arguments, and getExpansion returns the final result
 * together with that map.
 */
package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_lang.IPersistentList;
import com.github.krukow.clj_lang.PersistentHashMap;
import com.github.krukow.clj_lang.PersistentList;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.VariableTerm;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor.Context;
import se.melnenex.sicstus.scanner.BasicAbstractPrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.Parent;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.TermExpansion;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

/**

 Expands a DCG rule such as

   p(X) --> q(X), [a].

 into an ordinary clause that threads the list through extra arguments:

   p(X, S0, S) :- q(X, S0, S1), S1 = [a|S].

 */
public class DCGExpanderVisitor extends BasicAbstractPrePostOrderPrologTextTermVisitor {

  /**
   * Supplies the fresh list variable names placed between goals, for pushback and for do-loop
   * bodies.
   */
  private final VariableNameGenerator iNameGenerator;
  
  // maps each source term to its expansion
  PersistentHashMap<ITerm,ITerm> iSourceToExpansionMap = PersistentHashMap.emptyMap();
  
  /**
   * Names of the list variables the whole body threads, from input to output; preBodyRaw seeds the
   * first goal's pair from these, and the head takes them as its extra arguments.
   */
  private final IName iBodyInVar;
  private final IName iBodyOutVar;
  /**
   * Pushback list from a head of the form Head, PushBack. postHead sets it and postBodyRaw expands
   * it after the body; it is null when the head has none.
   */
  private ITerm iPushBack;
  /**
   * Fresh variable that becomes the head's output argument when there is pushback; the pushback
   * terminals run from it to iBodyOutVar.
   */
  private IName iPushBackVar;
  /**
   * Input and output list names the next visited goal must thread; null when nothing is to be
   * threaded, and the two are expected to be null together.
   */
  IName iInVar;
  IName iOutVar;
  /**
   * The last term finished by a post hook and its rewritten form, read by the enclosing
   * construct's hook and by getExpansion.
   */
  ITerm iOriginal;
  ITerm iExpansion;
  
  /**
   * The body runs from bodyInVar to bodyOutVar. With no pushback the head gets the same two names,
   * so p --> q with S0 and S becomes p(S0, S) :- q(S0, S).
   */
  public DCGExpanderVisitor(VariableNameGenerator nameGenerator, IName bodyInVar, IName bodyOutVar) {
    this.iNameGenerator = nameGenerator;
    this.iBodyInVar = bodyInVar;
    this.iBodyOutVar = bodyOutVar;
    iPushBack = null;
  }

  /**
   * Two result slots filled by the two parts of a compound construct, such as head and body or
   * left and right branch; each slot may be set once and must be set before it is read, as the
   * assertions check when enabled.
   */
  private static abstract class ExpansionPair implements VarInfoData {
    
    private ITerm iExpansionA;

    private ITerm iExpansionB;

    public ExpansionPair() {
    }
    
    public void setExpansionA(ITerm expansion) {
      assert Utils.invariant(iExpansionA == null);    
      assert Utils.invariant(expansion != null);
      this.iExpansionA = expansion;
    }
    
    public void setExpansionB(ITerm expansion) {
      assert Utils.invariant(iExpansionB == null);    
      assert Utils.invariant(expansion != null);
      this.iExpansionB = expansion;
    }
    
    public ITerm getExpansionA() {
      assert Utils.invariant(iExpansionA != null);
      return iExpansionA;
    }
    
    public ITerm getExpansionB() {
      assert Utils.invariant(iExpansionB != null);
      return iExpansionB;
    }
    
  }
  
  /**
   * Pair for a whole clause: slot A holds the head expansion, slot B the body expansion, and
   * postClauseHelper joins them with :-.
   */
  private static class ClauseTextData extends ExpansionPair {

    public ClauseTextData() {
    }
  
  }
  
  /**
   * Pair for a two-part construct, remembering the input and output list names that were current
   * on entry, so that each part can later be given its own pair.
   */
  private static abstract class BranchData extends ExpansionPair {
    
    /** The data flow input name, as taken from parent data flow scope, if any */
    private final IName iInVar;
    
    /** The data flow output name, as taken from parent data flow scope, if any */
    private final IName iOutVar;

    public BranchData(IName inVar, IName outVar) {
      iInVar = inVar;
      iOutVar = outVar;
    }

    public IName getInVar() {
      return iInVar;
    }

    public IName getOutVar() {
      return iOutVar;
    }
    
  }

  /** Holds data for DATA FLOW branches */
  private static final class UncoupledBranchData extends BranchData {

    /**
     * Both branches of a disjunction receive these same in and out names, as preUncoupledBranchA
     * and preUncoupledBranchB show, since either branch alone must cover the whole list segment.
     */
    public UncoupledBranchData(IName inVar, IName outVar) {
      super(inVar, outVar);
    }

  }

  /**
   * Pair for a conjunction: the left part runs from the input name to iAtoBVar and the right part
   * from iAtoBVar to the output name, so (a, b) between S0 and S becomes a(S0, S1), b(S1, S).
   */
  private static class CoupledBranchData extends BranchData {

    /** The data flow name connecting the output of branch A to the input of branch B */
    private final IName iAtoBVar;
    
    public CoupledBranchData(IName inVar, IName outVar, IName aToBVar)
    {
      super(inVar, outVar);
      iAtoBVar = aToBVar;
    }

    public IName getAtoBVar() {
      return iAtoBVar;
    }
    
  }
  
  /**
   * Pair for a do-loop: slot A holds the iterator expansion, slot B the body expansion, and the
   * two extra names are the body's per-iteration input and output.
   */
  private static class DoData extends BranchData {

    private final IName iInVarBody;
    private final IName iOutVarBody;

    public DoData(IName inVar, IName outVar, IName inVarBody, IName outVarBody) {
      super(inVar, outVar);
      iInVarBody = inVarBody;
      iOutVarBody = outVarBody;
    }

    public IName getInVarBody() {
      return iInVarBody;
    }
    
    public IName getOutVarBody() {
      return iOutVarBody;
    }
  
  }

  /*
   * Builds the "head" part of the expanded term
   */
  @Override
  public void postHead(ITerm term, Parent p) {
    assert Utils.invariant(p.hasContext(Context.CONTEXT_DCG));
    ITerm nonterminal;
    IName inVar;
    IName outVar;
    // For a head Nonterminal, PushBack, the nonterminal's output becomes a fresh variable, and
    // postBodyRaw later ties it to the pushback list ending in the body output: p, [a] --> q gives
    // p(S0, P) :- q(S0, S), P = [a|S].
    if (Term.isCompound(term, Name.COMMA, 2)) {
      iPushBack = term.getArg(1);
      iPushBackVar = generateName();
      nonterminal = term.getArg(0);
      inVar = iBodyInVar;
      outVar = iPushBackVar;
    } else {
      assert iPushBack == null;
      assert iPushBackVar == null;
      nonterminal = term;
      inVar = iBodyInVar;
      outVar = iBodyOutVar;
    }
    ITerm expandedTerm;
    // A non-callable head, such as a variable, is kept as is and gets no map entry.
    if (Term.isCallable(nonterminal)) {
      TermExpansion expansion = expandDCGGoalTerm(nonterminal, inVar, outVar);
      assert Utils.invariant(expansion != null) && expansion != null;
      // The goal expansion brings its own one-entry map; merging it keeps the head's mapping
      // available to the colon hook that may wrap it.
      iSourceToExpansionMap = PersistentUtils.disjointUnion(iSourceToExpansionMap, expansion.getSourceToExpansionMap());
      expandedTerm = expansion.getExpansion();
    } else {
      expandedTerm = nonterminal;
    }
    // invalidateState runs only when assertions are enabled and always returns true; iOriginal and
    // iExpansion are set afterwards, so they hold this result either way.
    assert invalidateState();
    iOriginal = term;
    iExpansion = expandedTerm;
  }

  @Override
  public void postHeadColon(ITerm term, Parent p) {
    assert Term.isCompound(term, Name.COLON, 2);
    rewrapExpansion(term);
  }

  @Override
  public void postGoalColon(ITerm term, Parent p) {
    rewrapExpansion(term);
  }

  @Override
  public void postGoalCaret(ITerm term, Parent p) {
    rewrapExpansion(term);
  }

  @Override
  public void postTextColon(ITerm term, Parent p) {
    assert Term.isCompound(term, Name.COLON, 2);
    rewrapExpansion(term);
  }

  /**
   * Rebuilds a colon or caret term around its already expanded arguments, so M:p becomes M:p(S0,
   * S); when no argument was expanded the original term is kept.
   */
  private void rewrapExpansion(ITerm term) {
    assert Term.isCallable(term, Name.COLON) || Term.isCallable(term, Name.CARET);
    ITerm expandedTerm = withExpandedArguments(term);
    assert invalidateState();
    iOriginal = term;
    iExpansion = expandedTerm;
  }

  @Override
  public void postHeadRaw(ITerm term, Parent p) {
    // Hands the finished head, possibly module-wrapped, to slot A of the clause pair pushed by
    // preClauseHelper.
    ClauseTextData data = (ClauseTextData)topAncestorData(p);
    data.setExpansionA(iExpansion);
    assert invalidateState();
  }
  
  @Override
  public void preClauseHelper(ITerm term, Parent p) {
    assert Utils.invariant(p.hasContext(Context.CONTEXT_DCG));
    // The pair must be pushed before head and body are visited, because postHeadRaw and
    // postBodyRaw look it up as the top ancestor data.
    ClauseTextData data = new ClauseTextData();
    pushParentData(p, data);
    assert invalidateState();
  }
  
  @Override
  public void postClauseHelper(ITerm term, Parent p) {
    assert Utils.invariant(p.hasContext(Context.CONTEXT_DCG));
    // Popping must match the push in preClauseHelper, otherwise enclosing hooks would read the
    // wrong ancestor data.
    ClauseTextData data = (ClauseTextData)popParentData(p);
    ITerm headExpansion = data.getExpansionA();
    ITerm bodyExpansion = data.getExpansionB();
    CallableTerm expandedTerm = CallableTerm.create(Name.COLON_MINUS, headExpansion, bodyExpansion);
    // A DCG clause always gains list arguments, so its result is never expected to equal the
    // source.
    assert Utils.invariant(!isIdentityExpansion(term, expandedTerm));
    recordExpansion(term, expandedTerm);
    assert invalidateState();
    iOriginal = term;
    iExpansion = expandedTerm;
  }

  @Override
  public void postTextRaw(ITerm term, Parent p) {
    super.postTextRaw(term, p);
  }

  @Override
  public void preBodyRaw(ITerm term, Parent p) {
    assert Utils.invariant(p.hasContext(Context.CONTEXT_DCG));
    // Seeds the first body goal with the clause-wide list names; nested constructs then split or
    // pass on this pair.
    iInVar = iBodyInVar;
    iOutVar = iBodyOutVar;
  }
  
  @Override
  public void postBodyRaw(ITerm term, Parent p) {
    ClauseTextData data = (ClauseTextData)topAncestorData(p);
    ITerm bodyExpansion = iExpansion;
    ITerm bodyAndPushbackExpansion;
    // With pushback, the terminals are expanded after the body, from the head's output variable to
    // the body output, and placed after the body in a conjunction.
    if (iPushBack != null) {
      assert iPushBackVar != null;
      iInVar = iPushBackVar;
      iOutVar = iBodyOutVar;
      // expandTerminals overwrites iExpansion, which is why the body result was saved before this
      // call.
      expandTerminals(iPushBack);
      ITerm pushBackExpansion = iExpansion;
      bodyAndPushbackExpansion = CallableTerm.create(Name.COMMA, bodyExpansion, pushBackExpansion);
    } else {
      bodyAndPushbackExpansion = bodyExpansion;
    }
    data.setExpansionB(bodyAndPushbackExpansion);
    assert invalidateState();
  }
  
  @Override
  public void postDCGTerminals(ITerm term, Parent p) {
    assert Utils.invariant(p.hasContext(Context.CONTEXT_DCG));
    expandTerminals(term);
  }
  
  /**
   * Given a DCG terminal list like [a,B,c], builds the unification of
   * the input variable with the terminals followed by the output variable,
   * and makes it the current expansion.
   * 
   * @param term the terminal term to expand
   */
  public void expandTerminals(ITerm term) {
    // deconstruct the term
    IPersistentList<ITerm> reversed = (IPersistentList<ITerm>)PersistentList.<ITerm>emptyList();
    // Collects the elements by walking '.'/2 cells; the loop stops at the first non-cell, which is
    // the list's tail.
    ITerm cursor = term;
    while (Term.isCompound(cursor, Name.FULL_STOP, 2)) {
      reversed = PersistentUtils.cons(reversed, cursor.getArg(0)); 
      cursor = cursor.getArg(1);
    }
    ITerm tail = cursor; // whatever ends the list, normally the empty list
    assert Utils.happens(!Term.isAtom(tail, Name.EMPTY_LIST));
    
    // create the terminals term
    ITerm terminalsTerm = VariableTerm.create(iOutVar); // tail
    // Rebuilds the elements in front of the output variable starting from the last one, so [a,b]
    // with in S0 and out S gives [a,b|S] and the goal S0 = [a,b|S].
    IPersistentList<ITerm> remaining = reversed;
    while (remaining.count() > 0) {
      ITerm terminal = remaining.<ITerm>peek();
      remaining = (IPersistentList<ITerm>)remaining.pop();
      // build the list terminalsTerm = [terminal|terminalsTerm]
      terminalsTerm = CallableTerm.create(Name.FULL_STOP, terminal, terminalsTerm);
    }
    // build the unification in_var = terminals 
    ITerm unifyTerminals = createUnification(VariableTerm.create(iInVar), terminalsTerm);
    ITerm expandedTerm;
    // A proper list needs nothing more. A partial list such as [a|T] also unifies the output with
    // T, and since createConjunct puts its second argument first, the result is (S = T, S0 =
    // [a|S]).
    if (Term.isAtom(tail, Name.EMPTY_LIST)) {
      expandedTerm = unifyTerminals; // in_var = terminals
    } else {
      // build the unification out_var = tail
      ITerm unifyTail = createUnification(VariableTerm.create(iOutVar), tail);
      // conjunct: in* = terminal(S), out* = tail
      expandedTerm = createConjunct(unifyTerminals, unifyTail);
    }
    // Recording under the terminal term lets withExpandedArguments substitute it inside an
    // enclosing colon or caret term.
    recordExpansion(term, expandedTerm);
    assert invalidateState();
    iOriginal = term;
    iExpansion = expandedTerm;
  }
  
  @Override
  public void postGeneralGoal(ITerm term, Parent p) {
    ITerm expandedTerm;
    // The special context is expected to hold only the cut, which consumes no input, so it is
    // followed by Out = In: ! between S0 and S becomes (!, S = S0).
    if (p.hasContext(Context.CONTEXT_DCG)) {
      if (p.hasContext(Context.CONTEXT_DCG_SPECIAL)) {
        assert Utils.expect(Term.isCallable(term, Name.EXCLAMATIONMARK, 0));
        // We output the cut, then the unification S1 = S0
        expandedTerm = recordExpansion(term, CallableTerm.create(Name.COMMA,
                                                                 withExpandedArguments(term),
                                                                 createUnification(VariableTerm.create(iOutVar),
                                                                                   VariableTerm.create(iInVar))));
      } else if (Term.isCallable(term)) {
        // A callable nonterminal gets the two list names appended, e.g. q(X) between S0 and S1
        // becomes q(X, S0, S1).
        TermExpansion expansion = expandDCGGoalTerm(term, iInVar, iOutVar);
        assert Utils.invariant(expansion != null) && expansion != null;
        iSourceToExpansionMap = PersistentUtils.disjointUnion(iSourceToExpansionMap, expansion.getSourceToExpansionMap());
        expandedTerm = expansion.getExpansion();
      } else {
        // a non-callable goal, e.g. a variable, is called through phrase/3
        expandedTerm = recordExpansion(term, CallableTerm.create(Name.PHRASE,
                                                                 term,
                                                                 VariableTerm.create(iInVar),
                                                                 VariableTerm.create(iOutVar)));
      }
    } else {
      // Outside the DCG context a goal with no pending list names stays untouched; with names
      // pending it consumes nothing and is followed by Out = In.
      if (iInVar == null) {
        assert Utils.invariant(iOutVar == null);
        expandedTerm = term;
      } else {
        expandedTerm = recordExpansion(term, CallableTerm.create(Name.COMMA,
                                                                 term,
                                                                 createUnification(VariableTerm.create(iOutVar),
                                                                                   VariableTerm.create(iInVar))));
      }
    }
    assert invalidateState();
    iOriginal = term;
    iExpansion = expandedTerm;
  }

  /**
   * Copies a compound term with each argument replaced by its recorded expansion; arguments
   * without an entry, and terms with no expanded argument, stay as they are, and only a changed
   * term is recorded.
   */
  private ITerm withExpandedArguments(ITerm term) {
    if (Term.isCompound(term)) {
      ITerm[] args = new ITerm[term.getArity()];
      boolean wasExpanded = false;
      for (int i = 0, n = term.getArity(); i < n; i++) {
        ITerm originalArg = term.getArg(i);
        ITerm expandedArg = iSourceToExpansionMap.valAt(originalArg);
        if (expandedArg == null) {
          args[i] = originalArg;
        } else {
          wasExpanded = true;
          args[i] = expandedArg;
        }
      }
      if (wasExpanded) {
        return recordExpansion(term, CallableTerm.create(term.getName(), args));
      } else {
        return term;
      }
    } else {
      return term;
    }
  }
  
  /**
   * Compares functor, arity and each argument by reference, so a rebuilt term counts as unchanged
   * only when its arguments are the very same objects; a non-callable first argument always yields
   * false.
   */
  private boolean isIdentityExpansion(ITerm expandedTerm, ITerm term) {
    if (Term.isCallable(expandedTerm)) {
      if (Term.isCallable(term, expandedTerm.getName(), expandedTerm.getArity())) {
        // easy case 
        for (int i = 0, n = expandedTerm.getArity(); i < n; i++) {
          if (expandedTerm.getArg(i) != term.getArg(i)) {
            return false;
          }
        }
        return true;
      } else {
        return false;
      }
    } else {
      if (Term.isCallable(term)) {
        return false;
      } else {
        assert Utils.tellme();
        return false;
      }
    }
  }

  /**
   * Appends the two list variables as the last arguments and returns the result with a fresh
   * one-entry map, which callers merge into iSourceToExpansionMap; a non-callable term yields
   * null.
   */
  private TermExpansion expandDCGGoalTerm(ITerm goalTerm, IName s0Name, IName s1Name) {
    PersistentHashMap<ITerm,ITerm> sourceToExpansionMap = PersistentHashMap.emptyMap() ;
    if (Term.isCallable(goalTerm)) {
      int n = goalTerm.getArity();
      ITerm[] args = new ITerm[n+2];
      int i;
      for (i = 0; i < n; i++) {
        args[i] = goalTerm.getArg(i);  
      }
      args[i++] = VariableTerm.create(s0Name);
      args[i++] = VariableTerm.create(s1Name);
      assert i == n+2;
      ITerm expandedTerm = CallableTerm.create(goalTerm.getName(), args);
      sourceToExpansionMap = PersistentUtils.assoc(sourceToExpansionMap, goalTerm, expandedTerm);
      return new TermExpansion(goalTerm, expandedTerm, sourceToExpansionMap);
    } else {
      assert Utils.unexpected();
      return null;
    }
  }

  /**
   * Conjunctions thread the list through both parts in turn, disjunctions give both parts the same
   * pair; each helper below forwards to the matching coupled or uncoupled routine.
   */
  @Override
  protected void preConjunctHelper(ITerm term, Parent p) {
    preCoupledBranch(p);
  }

  @Override
  protected void postConjunctHelper(ITerm term, Parent p) {
    postCoupledBranch(term, p);
  }

  @Override
  protected void preConjunctAHelper(ITerm term, Parent p) {
    preCoupledBranchA(p);
  }
  
  @Override
  protected void postConjunctAHelper(ITerm term, Parent p) {
    postCoupledBranchA(p);
  }

  @Override
  protected void preConjunctBHelper(ITerm term, Parent p) {
    preCoupledBranchB(p);
  }
  
  @Override
  protected void postConjunctBHelper(ITerm term, Parent p) {
    postCoupledBranchB(p);
  }
  
  @Override
  protected void preDisjunctHelper(ITerm term, Parent p) {
    preUncoupledBranch(p);
  }

  @Override
  protected void postDisjunctHelper(ITerm term, Parent p) {
    postUncoupledBranch(term, p);
  }
  
  @Override
  protected void preDisjunctAHelper(ITerm term, Parent p) {
    preUncoupledBranchA(p);
  }
  
  @Override
  protected void postDisjunctAHelper(ITerm term, Parent p) {
    postUncoupledBranchA(p);
  }
  
  @Override
  protected void preDisjunctBHelper(ITerm term, Parent p) {
    preUncoupledBranchB(p);
  }
  
  @Override
  protected void postDisjunctBHelper(ITerm term, Parent p) {
    postUncoupledBranchB(p);
  }
  
  private void preCoupledBranch(Parent p) {
    assert Utils.invariant((iInVar == null) == (iOutVar == null));
    // The link variable is made only when a list pair is pending; the data captures the pair
    // before preExpansionPair clears it.
    IName aToBVar = iInVar != null ? generateName() : null;
    CoupledBranchData data = new CoupledBranchData(iInVar, iOutVar, aToBVar);
    preExpansionPair(data, p);
  }
  
  private IName generateName() {
    return iNameGenerator.generateName();
  }

  private void preUncoupledBranch(Parent p) {
    // The pending pair is captured here, before preExpansionPair clears the current state.
    UncoupledBranchData data = new UncoupledBranchData(iInVar, iOutVar);
    preExpansionPair(data, p);
  }

  @Override
  public ITerm preCannotProve(ITerm term, Parent p) {
    // \+ Test becomes a curly goal that fails if Test parses from the input and otherwise passes
    // the input on; createDisjunct puts the if-then first, giving {(phrase(Test, S0, _) -> fail ;
    // S = S0)}.
    if (p.hasContext(Context.CONTEXT_DCG)) {
      assert Utils.invariant(term.getArity() == 1);
      ITerm testTerm = term.getArg(0);
      // \+ Test --> {(phrase(Test, in_var, _) -> fail ; out_var = in_var)}
      ITerm phraseIf = CallableTerm.create(Name.PHRASE, testTerm, VariableTerm.create(iInVar), VariableTerm.create(Name.UNDERSCORE));
      ITerm outputUnification = createUnification(VariableTerm.create(iOutVar), VariableTerm.create(iInVar));
      ITerm expandedIfThenTerm = createIfThen(phraseIf, CallableTerm.create(Name.FAIL));
      ITerm expandedIfThenElseTerm = createDisjunct(outputUnification, expandedIfThenTerm);
      ITerm expandedTerm = createCurly(expandedIfThenElseTerm);
      recordExpansion(term, expandedTerm);
      // The returned term already threads the pair, so the pair is cleared here.
      iInVar = null;
      iOutVar = null;
      return expandedTerm;
    } else {
      return null;
    }
  }
  
  /**
   * Builds (goalB ; goalA): the second argument becomes the left branch.
   */
  private CallableTerm createDisjunct(ITerm goalA, ITerm goalB) {
    return CallableTerm.create(Name.SEMICOLON, goalB, goalA);
  }

  /**
   * Builds (goalB, goalA): the second argument runs first.
   */
  private CallableTerm createConjunct(ITerm goalA, ITerm goalB) {
    return CallableTerm.create(Name.COMMA, goalB, goalA);
  }
  
  private CallableTerm createIfThen(ITerm goalIf, ITerm goalThen) {
    return CallableTerm.create(Name.MINUS_GT, goalIf, goalThen);
  }

  private CallableTerm createCurly(ITerm goal) {
    return CallableTerm.create(Name.EMPTY_CURLY, goal);
  }

  private CallableTerm createUnification(ITerm term1, ITerm term2) {
    return CallableTerm.create(Name.EQUALSIGN, term1, term2);
  }
  
  @Override
  public ITerm preIf3(ITerm term, ITerm ifTerm, ITerm thenTerm, ITerm elseTerm, Parent p) {
    assert Utils.invariant((iInVar == null) == (iOutVar == null));
    // The condition runs from the input to a fresh link variable and the then-part from it to the
    // output, while the else-part restarts from the input, so both outcomes end on the same output
    // variable.
    if (p.hasContext(Context.CONTEXT_DCG)) {
      assert Utils.invariant(iInVar != null);
      IName aToBVar = generateName();
      // '*IF*'(p(X), r(Y), s(X))
      //   =>
      // {'*IF*'(phrase(p(X), A, B),
      //         phrase(r(Y), B, C),
      //         phrase(s(X), A, C))}
      ITerm phraseIf = recordExpansion(ifTerm, CallableTerm.create(Name.PHRASE,
                                                                   ifTerm,
                                                                   VariableTerm.create(iInVar),
                                                                   VariableTerm.create(aToBVar)));
      ITerm phraseThen = recordExpansion(thenTerm, CallableTerm.create(Name.PHRASE,
                                                                       thenTerm,
                                                                       VariableTerm.create(aToBVar),
                                                                       VariableTerm.create(iOutVar)));
      ITerm phraseElse = recordExpansion(elseTerm, CallableTerm.create(Name.PHRASE,
                                                                       elseTerm,
                                                                       VariableTerm.create(iInVar),
                                                                       VariableTerm.create(iOutVar)));
      ITerm expandedIf3Term = CallableTerm.create(Name.IF, phraseIf, phraseThen, phraseElse);
      ITerm expandedTerm = createCurly(expandedIf3Term);
      // Each part is recorded under its own source term as well as the whole construct, and the
      // pair is cleared as in preCannotProve.
      recordExpansion(term, expandedTerm);
      iInVar = null;
      iOutVar = null;
      return expandedTerm;
    } else {
      return null;
    }
  }

  @Override
  protected <T extends ITerm> T recordExpansion(ITerm term, T expandedTerm) {
    // A source term may be recorded only once; the assertion catches a second expansion of the
    // same term.
    assert Utils.invariant(!iSourceToExpansionMap.containsKey(term));
    iSourceToExpansionMap = PersistentUtils.assoc(iSourceToExpansionMap, term, expandedTerm); 
    return expandedTerm;
  }

  @Override
  public void postIf3(ITerm term, ITerm ifTerm, ITerm thenTerm, ITerm elseTerm, Parent p) {
  }

  @Override
  public ITerm preOnce(ITerm term, Parent p) {
    assert Utils.invariant((iInVar == null) == (iOutVar == null));
    // once(Test) between S0 and S becomes {(phrase(Test, S0, T) -> S = T)} with a fresh T, so only
    // the first parse's remainder reaches the output.
    if (p.hasContext(Context.CONTEXT_DCG)) {
      assert Utils.invariant(iInVar != null);
      assert Utils.invariant(term.getArity() == 1);
      ITerm testTerm = term.getArg(0);
      IName tmpVar = generateName();
      // once(Test) --> {(phrase(Test, in_var, tmpVar) -> out_var = tmpVar)}
      ITerm phraseIf = CallableTerm.create(Name.PHRASE, testTerm, VariableTerm.create(iInVar), VariableTerm.create(tmpVar));
      ITerm thenUnification = createUnification(VariableTerm.create(iOutVar), VariableTerm.create(tmpVar));
      ITerm expandedIfThenTerm = createIfThen(phraseIf, thenUnification);
      ITerm expandedTerm = createCurly(expandedIfThenTerm);
      recordExpansion(term, expandedTerm);
      iInVar = null;
      iOutVar = null;
      return expandedTerm;
    } else {
      return null;
    }
  }

  @Override
  public void preDo(ITerm term, ITerm iteratorsTerm, ITerm bodyTerm, Parent p) {
    assert Utils.invariant((iInVar == null) == (iOutVar == null));
    // Two fresh names are made only when a list pair is pending; they are the body's per-iteration
    // input and output.
    IName inVarBody = iInVar != null? generateName() : null;
    IName outVarBody = iInVar != null? generateName() : null;
    DoData data = new DoData(iInVar, iOutVar, inVarBody, outVarBody);
    preExpansionPair(data, p);
  }

  @Override
  public void postDoIteratorsRaw(ITerm term, Parent p) {
    DoData data = (DoData)topAncestorData(p);
    ITerm expandedTerm;
    if (p.hasContext(Context.CONTEXT_DCG)) {
      // In a DCG, the iterators gain fromto(In, InBody, OutBody, Out), chaining each iteration's
      // output to the next one's input from the construct's input to its output.
      expandedTerm = CallableTerm.create(Name.COMMA,
                                         term,
                                         CallableTerm.create(Name.FROMTO,
                                                             VariableTerm.create(data.getInVar()),
                                                             VariableTerm.create(data.getInVarBody()),
                                                             VariableTerm.create(data.getOutVarBody()),
                                                             VariableTerm.create(data.getOutVar())));
      // Stored with assoc rather than recordExpansion, so this entry bypasses the duplicate-key
      // assertion.
      iSourceToExpansionMap = PersistentUtils.assoc(iSourceToExpansionMap, term, expandedTerm);
    } else {
      expandedTerm = term;
    }
    data.setExpansionA(expandedTerm);
    assert invalidateState();
  }

  @Override
  public void preDoBody(ITerm term, Parent p) {
    DoData data = (DoData)topAncestorData(p);
    assert invalidateState();
    // The body threads the per-iteration names, not the construct's own pair.
    iInVar = data.getInVarBody();
    iOutVar = data.getOutVarBody();
  }

  @Override
  public void postDoBody(ITerm term, Parent p) {
    DoData data = (DoData)topAncestorData(p);
    data.setExpansionB(iExpansion);
    assert invalidateState();
  }

  @Override
  public void postDo(ITerm term, ITerm iteratorsTerm, ITerm bodyTerm, Parent p) {
    postExpansionPair(term, p);
  }

  @Override
  public boolean preClosureArgument(ITerm term, Parent p) {
    return true;
  }
  
  @Override
  public void postClosureArgument(ITerm term, Parent p) {
  }
  
  @Override
  public boolean prePseudoClosureArgument(ITerm term, Parent p) {
    return true;
  }
  
  @Override
  public void postPseudoClosureArgument(ITerm term, Parent p) {
  }

  private void postCoupledBranch(ITerm term, Parent p) {
    postExpansionPair(term, p);
  }

  /**
   * The caller must build the data from iInVar and iOutVar before this runs, because
   * invalidateState clears them when assertions are enabled.
   */
  private void preExpansionPair(ExpansionPair data, Parent p) {
    pushParentData(p, data);
    assert invalidateState();
  }

  private void postExpansionPair(ITerm term, Parent p) {
    // Rebuilds the construct with its own functor around the two part expansions; if both parts
    // are the very same objects as before, the source term is reused and nothing is recorded.
    ExpansionPair data = (ExpansionPair)popAncestorData(p);
    ITerm expandedTerm = CallableTerm.create(term.getName(), data.getExpansionA(), data.getExpansionB());
    if (isIdentityExpansion(expandedTerm, term)) {
      expandedTerm = term;
    } else {
      recordExpansion(term, expandedTerm);
    }
    assert invalidateState();
    iOriginal = term;
    iExpansion = expandedTerm;
  }
  
  private void postUncoupledBranch(ITerm term, Parent p) {
    postExpansionPair(term, p);
  }

  /**
   * The left part of a conjunction reads from the input and writes to the link variable.
   */
  private void preCoupledBranchA(Parent p) {
    CoupledBranchData data = (CoupledBranchData)topAncestorData(p);
    assert invalidateState();
    iInVar = data.getInVar();
    iOutVar = data.getAtoBVar();
  }

  /**
   * The right part reads from the link variable and writes to the output.
   */
  private void preCoupledBranchB(Parent p) {
    CoupledBranchData data = (CoupledBranchData)topAncestorData(p);
    assert invalidateState();
    iInVar = data.getAtoBVar();
    iOutVar = data.getOutVar();
  }

  /**
   * Stores the left part's finished expansion in slot A; that part's post hook must have set
   * iExpansion.
   */
  private void postCoupledBranchA(Parent p) {
    CoupledBranchData data = (CoupledBranchData)topAncestorData(p);
    assert Utils.invariant(iExpansion != null);
    data.setExpansionA(iExpansion);
    assert invalidateState();
  }

  private void postCoupledBranchB(Parent p) {
    CoupledBranchData data = (CoupledBranchData)topAncestorData(p);
    assert Utils.invariant(iExpansion != null);
    data.setExpansionB(iExpansion);
    assert invalidateState();
  }  
  
  /**
   * Both branches of a disjunction get the construct's input and output unchanged.
   */
  private void preUncoupledBranchA(Parent p) {
    UncoupledBranchData data = (UncoupledBranchData)topAncestorData(p);
    assert invalidateState();
    iInVar = data.getInVar();
    iOutVar = data.getOutVar();
  }

  private void preUncoupledBranchB(Parent p) {
    UncoupledBranchData data = (UncoupledBranchData)topAncestorData(p);
    assert invalidateState();
    iInVar = data.getInVar();
    iOutVar = data.getOutVar();
  }

  private void postUncoupledBranchA(Parent p) {
    UncoupledBranchData data = (UncoupledBranchData)topAncestorData(p);
    assert Utils.invariant(iExpansion != null);
    data.setExpansionA(iExpansion);
    assert invalidateState();
  }

  private void postUncoupledBranchB(Parent p) {
    UncoupledBranchData data = (UncoupledBranchData)topAncestorData(p);
    assert Utils.invariant(iExpansion != null);
    data.setExpansionB(iExpansion);
    assert invalidateState();
  }

  /**
   * Clears the current pair and last result and returns true so it can be called inside an assert;
   * it therefore runs only when assertions are enabled.
   */
  private boolean invalidateState() {
    iInVar = null;
    iOutVar = null;
    iOriginal = null;
    iExpansion = null;
    return true;
  }

  /**
   * Returns the last finished term and its expansion with the map of every subterm expansion
   * recorded so far, e.g. after a whole clause has been visited.
   */
  public TermExpansion getExpansion() {
    assert Utils.invariant(iExpansion != null);
    return new TermExpansion(iOriginal, iExpansion, iSourceToExpansionMap);
  }

}
