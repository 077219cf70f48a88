/*
 * Walks one Prolog source term (a clause, fact, DCG rule, directive, conditional-compilation
 * directive or module-qualified text) and reports pre-order and post-order events for each part to
 * an IPrePostOrderPrologTextTermVisitor, using an explicit stack of Continuation objects instead
 * of Java recursion. Each visit method pushes its post event first, then the visits of its
 * children in reverse order, and then calls its pre event at once. Because the stack is LIFO, the
 * pre event, the children left to right and the post event run in that order, and each subtree
 * finishes before its next sibling starts. Every step carries a Parent, an immutable chain of
 * Context flags, module and enclosing term that steers goal classification and meta-argument
 * handling. Some pre callbacks may return an expansion or a skip signal; the child visit pushed
 * just before is then discarded and, for an expansion, replaced.
 */
package se.melnenex.sicstus.scanner;

import static se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor.Context.*;

import com.github.krukow.clj_lang.PersistentHashMap;

import java.util.ArrayDeque;
import java.util.Deque;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.model.MetaInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.utils.PersistentUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * All visit methods share iStack and mutate it without synchronization; ArrayDeque is not
 * thread-safe, so one instance is driven from one thread through process().
 */
public class PrePostOrderPrologTextTermVisitor extends AbstractPrologTextTermVisitor {

  private static final boolean USE_ARRAY_DEQUE = true;
  /**
   * Pending work in LIFO order: push and pop both act on the head, so the most recently pushed
   * continuation is the next to run.
   */
  private final Deque<Continuation> iStack = new ArrayDeque<Continuation>();
  
  /**
   * Returns the continuation it pushed so that a caller can later hand it to discard() when a pre
   * callback replaces or cancels that step.
   */
  private Continuation push(Continuation c) {
    iStack.push(c);
    return c;
  }
  
  /**
   * Removes c by identity, since Continuation does not override equals. Callers discard right
   * after the pre callback that follows the push, so c is still on the stack; the assertion checks
   * that it was found.
   */
  private void discard(Continuation c) {
    boolean removed = iStack.remove(c);
    assert Utils.invariant(removed);
  }

  private int getStackSize() {
    return iStack.size();
  }
  

  private final IPrePostOrderPrologTextTermVisitor iVisitor;
  private final ITerm iTextTerm;

  
  
  /**
   * Only stores the arguments; nothing is visited until process() runs. Both textTerm and visitor
   * must be non-null, which is asserted.
   */
  public PrePostOrderPrologTextTermVisitor(PrologLoadUnitModel model, ITerm textTerm, IPrePostOrderPrologTextTermVisitor visitor) {
    super(model);
    assert textTerm != null && visitor != null;
    this.iTextTerm = textTerm;
    this.iVisitor = visitor;
  }

  public void process(final IName module) {
    final ITerm textTerm = iTextTerm;
    // The root Parent has a CONTEXT_TEXT context in the given module, no enclosing term and no
    // parent link.
    final Parent initialContext = new Parent(newContext(CONTEXT_TEXT, module, null), null, null);
    visitTextRaw(textTerm, initialContext);

    // Drains the stack; a continuation may push more work, so the loop ends only when no step is
    // pending. For a fact p(a) the events come out as preTextRaw, preFact, preHeadRaw, preHead,
    // postHead, postHeadRaw, postFact, postTextRaw.
    while (getStackSize() > 0) {
      final Continuation continuation = pop();
      continuation.perform();
    }
    assert Utils.noop(); //debug
  }

  // ================================================================================

  
  private Continuation pop() {
    return iStack.pop();
  }

  
  /**
   * The text visit is pushed before preTextRaw is called so it can be discarded when that callback
   * returns a TermExpansion.
   */
  private void visitTextRaw(ITerm textTerm, Parent p) {
    pushPostTextRaw(textTerm, p);
    final Continuation c = pushVisitTextContinue(textTerm, p.subContext());
    final TermExpansion expansion = iVisitor.preTextRaw(textTerm, p);
    // On expansion the expanded term is visited instead, under a Parent whose enclosing term is
    // the original text; postTextRaw, already pushed, still receives the original term.
    if (expansion != null) {
      discard(c);
      
      // CHECK: This code requires coordination with the behavior of preTextRaw()
      pushVisitTextContinue(expansion.getExpansion(), p.subContext(textTerm));
    }
  }

  private void visitTextContinue(ITerm textTerm, Parent p) {
    // Each text kind gets its own text-context flag. FACT is also what getTextType() returns for
    // terms it cannot classify, so default is not reached with the current enum values.
    switch (getTextType(textTerm)) {
    case FACT:
      visitFact(textTerm, p.subContext(CONTEXT_TEXT_CLAUSE));
      break;
    case CLAUSE:
      visitClause(textTerm, p.subContext(CONTEXT_TEXT_CLAUSE));
      break;
    case DCG:
      visitDCG(textTerm, p.subContext(CONTEXT_TEXT_DCG));
      break;
    case DIRECTIVE:
      visitDirective(textTerm, p.subContext(CONTEXT_TEXT_DIRECTIVE));
      break;
    case CONDITIONAL:
      visitConditional(textTerm, p.subContext(CONTEXT_TEXT_CONDITIONAL));
      break;
    case COLON:
      visitTextColon(textTerm, p.subContext(CONTEXT_TEXT_COLON));
      break;
    default:
      break;
    }
  }

  /**
   * The argument (if(..), elif(..), else or endif) is visited as a goal with the conditional flags
   * set; getGoalType then returns CONDITIONAL for it, and getMetaInfo gives if/elif the call/1
   * meta info so their condition is walked as a goal argument.
   */
  private void visitConditional(ITerm textTerm, Parent p) {
    // FORMAT:
    //   textTerm = :-(Conditional)     where Conditional = if(BodyRaw) | else | elif(BodyRaw) | endif

    assert Term.isCompound(textTerm);
    pushPostConditional(textTerm, p);
    final ITerm conditional = textTerm.getArg(0);
    // This subContext overload takes a cleared mask (0L here), the flags to set, and the directive
    // term as the new enclosing term.
    pushVisitGoalRaw(conditional, p.subContext(0L, CONTEXT_CONDITIONAL_DIRECTIVE | CONTEXT_CONDITIONAL_DIRECTIVE_BODY | CONTEXT_DIRECTIVE_BODY | CONTEXT_DIRECTIVE | CONTEXT_GOAL, textTerm));
    iVisitor.preConditional(textTerm, p);
  }
  
  
  private void visitDirective(ITerm term, Parent p) {
    // FORMAT:
    //   Term = :-(Body)    where Body = <body> (however term arguments are visited as goals, not body); terms are callable

    assert Term.isCompound(term);
    pushPostDirective(term, p);
    final ITerm body = term.getArg(0);
    // getGoalType recognises initialization/1 only when both CONTEXT_DIRECTIVE and
    // CONTEXT_DIRECTIVE_BODY are present, which this context supplies.
    pushVisitGoalRaw(body, p.subContext(CONTEXT_DIRECTIVE_BODY | CONTEXT_GOAL | CONTEXT_DIRECTIVE, term));
    iVisitor.preDirective(term, p);
  }
  
  private void visitClause(ITerm term, Parent p) {
    // FORMAT:
    //   Term = :-(Head, Body)    where Head = <head>, and Body = <body> (however term arguments are visited as goals, not body); terms are callable

    assert Term.isCompound(term, 2);
    final ITerm head = term.getArg(0);
    final ITerm body = term.getArg(1);
    // Post is pushed first so it runs last; the body is pushed before the head so the head is
    // visited first.
    pushPostClause(term, p);
    pushVisitBodyRaw(body, p.subContext(CONTEXT_BODY | CONTEXT_GOAL | CONTEXT_CLAUSE, term));
    pushVisitHeadRaw(head, p.subContext(CONTEXT_HEAD | CONTEXT_CLAUSE, term));
    iVisitor.preClause(term, p);
  }

  /**
   * A DCG rule is walked exactly like a clause; the only difference is CONTEXT_DCG added to p,
   * which goal classification and closure handling test.
   */
  private void visitDCG(ITerm term, Parent p) {
    // Format:
    //   Term = -->(Head, BodyRaw)    where Head = <head>, and BodyRaw = <body> (however term arguments are visited as goals, not body); terms are callable
    visitClause(term, p.subContext(CONTEXT_DCG));
  }

  /**
   * The whole fact term is the head. The assertion requires that no arguments are suppressed at
   * text level.
   */
  private void visitFact(ITerm term, Parent p) {
    assert p.getSuppressedArgs() == 0;
    final Parent headContext = p.subContext(CONTEXT_HEAD | CONTEXT_CLAUSE, term);
    pushPostFact(term, p);
    pushVisitHeadRaw(term, headContext);
    iVisitor.preFact(term, p);
  }

  private void visitHeadRaw(ITerm term, Parent p) {
    pushPostHeadRaw(term, p);
    pushVisitHeadContinue(term, p.subContext());
    iVisitor.preHeadRaw(term, p);
  }

  /**
   * Module-qualified heads are unwrapped recursively: a:b:h, which parses as a:(b:h), visits
   * module a, then module b, then head h.
   */
  private void visitHeadContinue(ITerm term, Parent p) {
    if (Term.isCompound(term, Name.COLON, 2)) {
      visitHeadColon(term, p);
    } else {
      visitHead(term, p);
    }
  }

  private void visitHeadColon(ITerm term, Parent p) {
    // FORMAT:
    //   Term = :(M,T)      where M=<module> and T=<term>

    assert Term.isCompound(term, Name.COLON, 2);
    final ITerm m = term.getArg(0);
    final ITerm t = term.getArg(1);
    pushPostHeadColon(term, p);
    // The module is pushed last so it is visited before the qualified term, which gets the
    // colonParent() context naming that module.
    pushVisitHeadContinue(t, colonParent(m, term, p));
    pushVisitModule(m, moduleParent(term, p));
    iVisitor.preHeadColon(term, p);
  }

  /**
   * Builds the context for T in M:T. An atom M becomes the current module with only
   * CONTEXT_MODULE_EXPLICIT added; a variable M gives a null module with UNKNOWN and EXPLICIT; any
   * other M, such as a number, adds INVALID as well. The current context's colon flags are carried
   * over.
   */
  private Parent colonParent(ITerm moduleTerm, final ITerm parentTerm, Parent p) {
    assert Term.isCompound(parentTerm, Name.COLON, 2);
    final IName subModule;
    long extraFlags = 0L;
    if (Term.isAtom(moduleTerm)) {
      subModule = moduleTerm.getName();
    } else {
      subModule = null;
      if (Term.isVariable(moduleTerm)) { // m:t where m is variable. BACK OFF
        assert Utils.happens();
      } else { // module term is neither an atom nor a variable
        assert Utils.happens();
        extraFlags |= CONTEXT_MODULE_INVALID;
      }
    }
    if (subModule == null) {
      assert Utils.happens();
      extraFlags |= CONTEXT_MODULE_UNKNOWN;
    }
    // Before EXPLICIT is added, extraFlags is zero exactly when a module name was found.
    assert Utils.invariant(extraFlags == 0 == (subModule != null));

    extraFlags |= CONTEXT_MODULE_EXPLICIT;
    return p.subContext(p.getColonFlags() | extraFlags, subModule, parentTerm);
  }

  /**
   * visitHead should be called iff the head does not match Term.isCompound(Term, ":", 2)
   */
  private void visitHead(ITerm term, Parent p) {
    // A plain head has no children here, so its pre and post events are adjacent.
    pushPostHead(term, p);
    iVisitor.preHead(term, p);
  }

  private void visitModule(ITerm term, Parent p) {
    pushPostModule(term, p);
    iVisitor.preModule(term, p);
  }

  /**
   * The left side of A^B is reported as a whole, with no children.
   */
  private void visitCaretTerm(ITerm term, Parent p) {
    pushPostCaretTerm(term, p);
    iVisitor.preCaretTerm(term, p);
  }

  /**
   * Same enclosing term, so the body's goal visit keeps every flag of p and adds CONTEXT_GOAL.
   */
  private void visitBodyRaw(ITerm term, Parent p) {
    pushPostBodyRaw(term, p);
    pushVisitGoalRaw(term, p.subContext(CONTEXT_GOAL));
    iVisitor.preBodyRaw(term, p);
  }


  /**
   * preGoalRaw/postGoalRaw bracket each goal position once; classification happens in
   * visitGoalContinue, which is also entered directly for wrapper terms built by
   * visitImpliedCallOrPhraseGoal.
   */
  private void visitGoalRaw(ITerm term, Parent p) {
    pushPostGoalRaw(term, p);
    pushVisitGoalContinue(term, p.subContext());
    iVisitor.preGoalRaw(term, p);
  }

  private void visitGoalContinue(ITerm term, Parent p) {
    // INVALID and VARIABLE share visitNonCallableGoal, which wraps the term as call/phrase unless
    // inside a meta closure.
    switch (getGoalType(term, p)) {
    case INVALID:
      visitNonCallableGoal(term, p);
      break;
    case VARIABLE:
      visitNonCallableGoal(term, p);
      break;
    case CALLABLE:
      visitGeneralGoal(term, p);
      break;
    case CONJUNCTION:
      visitConjunctGoal(term, p);
      break;
    case DISJUNCTION:
      visitDisjunctionGoal(term, p);
      break;
    case IF_THEN:
      visitIfThenGoal(term, p);
      break;
    case IF_THEN_ELSE:
      visitIfThenElseGoal(term, p);
      break;
    case COLON:
      visitGoalColon(term, p);
      break;
    case CARET:
      visitGoalCaret(term, p);
      break;
    case DCG_BRACE:
      assert p.hasContext(CONTEXT_DCG);
      visitDCGBraceGoal(term, p);
      break;
    case DCG_TERMINALS:
      // as part of DCG
      // as special context: BSL
      // not as meta-calltype-goal
      assert p.hasContext(CONTEXT_DCG);
      // A DCG terminal list gets CONTEXT_DCG_TERMINALS and is reported as a whole, not element by
      // element.
      visitDCGTerminals(term, p.subContext(CONTEXT_DCG_TERMINALS));
      break;
    case DO:
      visitDoGoal(term, p);
      break;
    case CUT:
      visitCutGoal(term, p);
      break;
    case ONCE:
      visitOnceGoal(term, p);
      break;
    case IF3:
      visitIf3Goal(term, p);
      break;
    case CANNOT_PROVE:
      visitCannotProveGoal(term, p);
      break;
    case CALL:
      visitCallGoal(term, p);
      break;
    // if/elif/else/endif inside a conditional directive are walked as general goals; getMetaInfo's
    // conditional branch decides whether their argument becomes a closure.
    case CONDITIONAL:
      assert Utils.noop();
      visitGeneralGoal(term, p);
      break;
    case INITIALIZATION:
      visitInitializationGoal(term, p);
      break;
    default:
      assert Utils.invariant(false);
    }
  }

  /**
   * For A^B, A is visited as a caret term and then B through visitGoalContinue, so B gets no
   * goal-raw events of its own. The arity guards matter because with suppressed arguments ^/1 can
   * still be typed CARET; one suppressed argument makes dcgSpecialsArity 2, and then only A is
   * visited.
   */
  private void visitGoalCaret(ITerm term, Parent p) {
    // Term is A^B
    pushPostGoalCaret(term, p);
    if (term.getArity() >= 1) {
      final ITerm m = term.getArg(0);
      if (term.getArity() >= 2) {
        final ITerm t = term.getArg(1);
        pushVisitGoalContinue(t, p.subContext(term));
      }
      pushVisitCaretTerm(m, p.subContext(term));
    }
    iVisitor.preGoalCaret(term, p);
  }

  /**
   * Outside meta-closure contexts, M:T with a non-atom M is handed to
   * visitImpliedCallOrPhraseGoal: X:foo becomes call(X:foo), or phrase(X:foo) in DCG context.
   * Otherwise M is visited as a module and T as a goal in the module chosen by colonParent().
   */
  private void visitGoalColon(ITerm term, Parent p) {
    // FORMAT:
    //   Term = :(M,T)      where M=<module> and T=<term>

    if (!p.hasContext(CONTEXT_META_CLOSURE_GOAL) && Term.isCompound(term, Name.COLON, 2)) {
      final ITerm moduleTerm = term.getArg(0);
      if (!Term.isAtom(moduleTerm)) {
        // VARIABLE : p(X) :- X:foo.
        assert Utils.happens(Term.isVariable(moduleTerm)); // OR INT,FLOAT
        visitImpliedCallOrPhraseGoal(term, p);
        return;
      }
    }

    pushPostGoalColon(term, p);

    if (term.getArity() >= 1) {
      final ITerm m = term.getArg(0);
      if (term.getArity() >= 2) {
        final ITerm t = term.getArg(1);
        pushVisitGoalContinue(t, colonParent(m, term, p));
      }
      pushVisitModule(m, moduleParent(term, p));
    }
    iVisitor.preGoalColon(term, p);
  }

  /**
   * Module terms get CONTEXT_MODULE with the colon term as enclosing term, still in the outer
   * module.
   */
  private Parent moduleParent(final ITerm term, Parent p) {
    return p.subContext(CONTEXT_MODULE, term);
  }


  /**
   * Inside a meta closure goal, a variable or non-callable term is walked as a plain goal;
   * elsewhere it is wrapped in call/1 or phrase/1 first.
   */
  private void visitNonCallableGoal(ITerm term, Parent p) {
    if (p.hasContext(CONTEXT_META_CLOSURE_GOAL)) {
      visitGeneralGoal(term, p);
    } else {
      visitImpliedCallOrPhraseGoal(term, p);
    }
  }


  /**
   * Looks up meta-predicate info for the goal's name, arity and module. A compound with at least
   * one goal argument becomes a closure goal so those arguments are walked too; any other goal,
   * atoms included, gets only preGeneralGoal and postGeneralGoal.
   */
  private void visitGeneralGoal(ITerm term, Parent p) {
    final MetaInfo[] metaInfo = getMetaInfo(term, p);
    if (Term.isCompound(term) && hasGoal(metaInfo, term.getArity())) {
      visitClosureGoal(term, p, metaInfo);
    } else {
      pushPostGeneralGoal(term, p);
      iVisitor.preGeneralGoal(term, p);
    }
  }

  private void visitInitializationGoal(ITerm term, Parent p) {
    // Same as general goal except CONTEXT_INITIALIZATION
    visitGeneralGoal(term, p.subContext(CONTEXT_INITIALIZATION));
  }

  /**
   * Event order: preClosurePred, preGeneralGoal, each goal-like argument left to right,
   * postGeneralGoal, postClosurePred. The general-goal part sits in one deferred continuation so
   * that, when preClosurePred returns an expansion, a single discard drops the whole argument walk
   * and the expansion is visited as a raw goal instead.
   */
  protected void visitClosureGoal(ITerm term, final Parent p, MetaInfo[] metaInfo) {
    pushPostClosurePred(term, p);

    // ggParent is a MetaParent carrying metaInfo; the assertions check that attaching it left the
    // DCG and DCG-special flags unchanged.
    final Parent ggParent = p.subContext(metaInfo);
    assert Utils.invariant(p.hasContext(CONTEXT_DCG) == ggParent.hasContext(CONTEXT_DCG));
    assert Utils.invariant((p.hasContext(CONTEXT_DCG) && p.hasContext(CONTEXT_DCG_SPECIAL)) == (ggParent.hasContext(CONTEXT_DCG) && ggParent.hasContext(CONTEXT_DCG_SPECIAL)));

    final Continuation c = pushVisitGeneralGoalWithClosureArguments(term, ggParent);
    final ITerm expansion = iVisitor.preClosurePred(term, p);
    if (expansion != null) {
      discard(c);
      pushVisitGoalRaw(expansion, p.subContext(term));
    }
  }

  /**
   * Runs only when popped, after preClosurePred. It pushes postGeneralGoal, then the argument
   * visits from last to first, then preGeneralGoal, so the callbacks come out in argument order.
   * metaInfo must have at least arity entries.
   */
  private Continuation pushVisitGeneralGoalWithClosureArguments(final ITerm term, final Parent ggParent) {
    return push(new Continuation() {
      @Override
      public void perform() {
        pushPostGeneralGoal(term, ggParent);

        final MetaInfo[] metaInfo = ggParent.getMetaInfo();
        // Descending index because of LIFO: for foo(G1, G2) the visit of G2 is pushed first, so G1
        // runs first.
        for (int i = term.getArity() - 1; i >= 0; i--) {
          final MetaInfo mi = metaInfo[i];
          if (mi.isGoal()) {
            if (mi.isClosure()) {
              final ITerm closureTerm = term.getArg(i);
              final Parent caParent = ggParent.subContext(term);
              final Parent closureContext;
              // In a DCG-special construct such as once/1 or \+ the argument keeps DCG mode with
              // no suppressed arguments; a phrase argument also keeps DCG; any other DCG meta
              // argument has CONTEXT_DCG cleared and gets the meta info's suppressed-argument
              // count.
              if (ggParent.hasContext(CONTEXT_DCG)) {
                if (ggParent.hasContext(CONTEXT_DCG_SPECIAL)) {
                  assert Utils.invariant(mi.isPhrase() || mi.getSuppressedArguments() == 0);
                  closureContext = caParent.subClosureContext(0);
                  assert Utils.invariant(closureContext.hasContext(CONTEXT_DCG));
                  assert Utils.invariant(!closureContext.hasContext(CONTEXT_DCG_SPECIAL));
                } else if (mi.isPhrase()) {
                  assert Utils.happens();
                  closureContext = caParent.subClosureContext(0);
                  assert Utils.invariant(closureContext.hasContext(CONTEXT_DCG));
                } else {
                  closureContext = caParent.subContext(CONTEXT_DCG, 0L).subClosureContext(mi.getSuppressedArguments());
                }
              } else if (ggParent.hasContext(CONTEXT_CONDITIONAL_DIRECTIVE)) {
                assert Utils.expect(mi.getSuppressedArguments() == 0);
                closureContext = caParent.subContext(CONTEXT_CONDITIONAL_DIRECTIVE, 0L).subClosureContext(mi.getSuppressedArguments());
              } else {
                // Outside DCG, a phrase argument is walked as a DCG body by setting CONTEXT_DCG,
                // without a closure context; any other goal argument gets a closure context with
                // the suppressed count from the meta info.
                if (mi.isPhrase()) {
                  assert Utils.happens();
                  closureContext = caParent.subContext(CONTEXT_DCG);
                } else {
                  closureContext = caParent.subClosureContext(mi.getSuppressedArguments());
                }
              }
              pushVisitClosureTerm(closureTerm, caParent, closureContext);
            } else if (mi.hasSeparateModuleArgument()) {
              final ITerm closureTerm = term.getArg(i);
              final Parent caParent = ggParent.subContext(term);
              final IName m;
              final int modulePosition = mi.getCorrespondingModuleArgument() - 1;
              assert Utils.expect(modulePosition >= 0);
              assert Utils.expect(modulePosition != i);
              if (modulePosition < term.getArity()) {
                final ITerm moduleTerm = term.getArg(modulePosition);
                if (Term.isAtom(moduleTerm)) {
                  m = moduleTerm.getName();
                } else {
                  assert Utils.happens();
                  m = null;
                }
              } else {
                assert Utils.tellme();
                m = null;
              }
              // Pseudo-closure contexts set only the module and are built with
              // extendPseudoClosureContext rather than subClosureContext.
              final Parent closureContext = caParent.extendPseudoClosureContext(m);
              pushVisitPseudoClosureTerm(closureTerm, caParent, closureContext);
            } else if (mi.hasImplicitModule()) {
              final ITerm closureTerm = term.getArg(i);
              final Parent caParent = ggParent.subContext(term);
              final IName m = mi.getImplicitModule();
              final Parent closureContext = caParent.extendPseudoClosureContext(m);
              pushVisitPseudoClosureTerm(closureTerm, caParent, closureContext);
            }
          }
        }

        pushPreGeneralGoal(term, ggParent);
      }
    });
  }

  /**
   * True if any of the first arity entries marks a goal argument; a null array means no meta info
   * and gives false, and entries past arity are never read.
   */
  protected boolean hasGoal(MetaInfo[] metaInfo, int arity) {
    if (metaInfo != null) {
      for (int i = 0; i < arity; i++) {
        final MetaInfo info = metaInfo[i];
        if (info.isGoal()) {
          return true;
        }
      }
      return false;
    } else {
      return false;
    }
  }

  /**
   * Non-compounds have no meta info. Inside a conditional directive, if/1 and elif/1 get the
   * call/1 meta info and the rest get none. Elsewhere the written arity is first adjusted by the
   * context, then looked up in the model manager for the context's module and this load unit.
   */
  private MetaInfo[] getMetaInfo(ITerm term, Parent p) {
    if (Term.isCompound(term)) {
      IName module = p.getModule();
      IName name = term.getName();
      if (p.hasContext(CONTEXT_CONDITIONAL_DIRECTIVE)) {
        if ((Name.IF.equals(name) || Name.ELIF.equals(name)) && term.getArity() == 1) {
          assert Utils.invariant(term.getArity() == 1);
          return MetaInfo.CALL1_META_INFO;
        } else {
          assert Utils.invariant(Name.ELSE.equals(name) || Name.ENDIF.equals(name));
          return null;
        }
      } else {
        int arity = p.getContext().adjustArity(term.getArity());
        return getModelManager().getMetaInfo(name, arity, module, getModel(), null);
      }
    }
    return null;
  }

  private PrologModelManager getModelManager() {
    return PrologModelManager.getPrologModelManager();
  }

  /**
   * {}/1 in a DCG body holds plain Prolog: the three-argument subContext here passes CONTEXT_DCG
   * as the cleared mask, so the inner goal is visited without DCG mode.
   */
  private void visitDCGBraceGoal(ITerm term, Parent p) {
    assert p.hasContext(CONTEXT_DCG);
    assert Term.isCompound(term);

    pushPostDCGBrace(term, p);
    final ITerm t1 = term.getArg(0);
    pushVisitGoalRaw(t1, p.subContext(CONTEXT_DCG, 0L, term));
    iVisitor.preDCGBrace(term, p);
  }


  private void visitDCGTerminals(ITerm term, Parent p) {
    assert p.hasContext(CONTEXT_DCG);
    pushPostDCGTerminals(term, p);
    iVisitor.preDCGTerminals(term, p);
  }


  /**
   * Pushed order yields preConjunct, preConjunctA, A's goal visit, postConjunctA, preConjunctB,
   * B's goal visit, postConjunctB, postConjunct. The A/B side events are pushed, not called,
   * because they must run between the subtrees. With one suppressed argument ','/1 is typed as a
   * conjunction, and then only A is visited.
   */
  private void visitConjunctGoal(ITerm term, Parent p) {
    // A,B
    pushPostConjunct(term, p);

    final int t = term.getArity();
    if (t > 1) {
      final ITerm tB = term.getArg(1);
      final Parent parentB = p.subContext(term);
      pushPostConjunctB(tB, parentB);
      pushVisitGoalRaw(tB, parentB.subContext());
      pushPreConjunctB(tB, parentB);
    }
    if (t > 0) {
      final ITerm tA = term.getArg(0);
      final Parent parentA = p.subContext(term);
      pushPostConjunctA(tA, parentA);
      pushVisitGoalRaw(tA, parentA.subContext());
      pushPreConjunctA(tA, parentA);
    }
    iVisitor.preConjunct(term, p);
  }

  private void visitCallGoal(ITerm term, Parent p) {
    // call(A)
    pushPostCall(term, p);
    // The call term itself is walked as a general goal, so its argument is reached through its
    // meta info.
    pushVisitGeneralGoal(term, p.subContext());
    iVisitor.preCall(term, p);
  }

  /**
   * once/1 is walked as a general goal with CONTEXT_DCG_SPECIAL; an expansion from preOnce
   * replaces that walk, while postOnce, pushed earlier, still runs.
   */
  private void visitOnceGoal(ITerm term, Parent p) {
    // once(A)
    pushPostOnce(term, p);
    final Continuation c = pushVisitGeneralGoal(term, p.subContext(CONTEXT_DCG_SPECIAL));
    final ITerm expansion = iVisitor.preOnce(term, p);
    if (expansion != null) {
      discard(c);
      pushVisitGoalRaw(expansion, p.subContext(term));
    }
  }

  private void visitCutGoal(ITerm term, Parent p) {
    // !
    pushPostCut(term, p);
    pushVisitGeneralGoal(term, p.subContext(CONTEXT_DCG_SPECIAL));
    iVisitor.preCut(term, p);
  }

  /**
   * Like once/1, with CONTEXT_LOCAL_CUT added to the context of the walk.
   */
  private void visitCannotProveGoal(ITerm term, Parent p) {
    // \+ call(A)
    pushPostCannotProve(term, p);
    final Continuation c = pushVisitGeneralGoal(term, p.subContext(CONTEXT_LOCAL_CUT | CONTEXT_DCG_SPECIAL));
    final ITerm expansion = iVisitor.preCannotProve(term, p);
    if (expansion != null) {
      discard(c);
      pushVisitGoalRaw(expansion, p.subContext(term));
    }
  }

  /**
   * Same event pattern as visitConjunctGoal, with the disjunct callbacks: preDisjunct, A side, B
   * side, postDisjunct.
   */
  private void visitDisjunctionGoal(ITerm term, Parent p) {
    // A ; B
    pushPostDisjunct(term, p);

    int t = term.getArity();
    if (t > 1) {
      final ITerm tB = term.getArg(1);
      final Parent parentB = p.subContext(term);
      pushPostDisjunctB(tB, parentB);
      pushVisitGoalRaw(tB, parentB.subContext());
      pushPreDisjunctB(tB, parentB);
    }
    if (t > 0) {
      final ITerm tA = term.getArg(0);
      final Parent parentA = p.subContext(term);
      pushPostDisjunctA(tA, parentA);
      pushVisitGoalRaw(tA, parentA.subContext());
      pushPreDisjunctA(tA, parentA);
    }
    iVisitor.preDisjunct(term, p);
  }

  // ================================================================================


  private void pushPostCut(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postCut(term, p);
      }
    });
  }


  private void pushPostClosurePred(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postClosurePred(term, p);
      }
    });
  }

  /**
   * Deferred so argument events fire in argument order. When it runs, a true result from
   * preClosureArgument drops the argument's goal visit, while postClosureArgument still runs; both
   * callbacks get caParent, not closureContext.
   */
  private void pushVisitClosureTerm(final ITerm closureTerm, final Parent caParent, final Parent closureContext) {
    push(new Continuation() {
      @Override
      public void perform() {
        pushPostClosureArgument(closureTerm, caParent);
        final Continuation c = pushVisitGoalRaw(closureTerm, closureContext);
        if (iVisitor.preClosureArgument(closureTerm, caParent)) {
          discard(c);
        }
      }
    });
  }

  /**
   * Same as pushVisitClosureTerm, with the pseudo-closure callbacks.
   */
  private void pushVisitPseudoClosureTerm(final ITerm closureTerm, final Parent caParent, final Parent closureContext) {
    push(new Continuation() {
      @Override
      public void perform() {
        pushPostPseudoClosureArgument(closureTerm, caParent);
        final Continuation c = pushVisitGoalRaw(closureTerm, closureContext);
        if (iVisitor.prePseudoClosureArgument(closureTerm, caParent)) {
          discard(c);
        }
      }
    });
  }

  private void pushPostClosureArgument(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postClosureArgument(term, p);
      }
    });
  }

  private void pushPostPseudoClosureArgument(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postPseudoClosureArgument(term, p);
      }
    });
  }

  private void pushPreDisjunctA(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.preDisjunctA(term, p);
      }
    });
  }

  private void pushPostDisjunctA(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postDisjunctA(term, p);
      }
    });
  }

  private void pushPreDisjunctB(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.preDisjunctB(term, p);
      }
    });
  }

  private void pushPostDisjunctB(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postDisjunctB(term, p);
      }
    });
  }

  private void pushPreConjunctA(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.preConjunctA(term, p);
      }
    });
  }

  private void pushPostConjunctA(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postConjunctA(term, p);
      }
    });
  }

  private void pushPreConjunctB(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.preConjunctB(term, p);
      }
    });
  }

  private void pushPostConjunctB(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postConjunctB(term, p);
      }
    });
  }


  /**
   * do(Iterators, Goal) is walked as a loop only when the iterators are valid or inside a meta
   * closure; otherwise the whole term is wrapped as an implied call. An argument missing because
   * the term is shorter than do/2 is passed on as null.
   */
  private void visitDoGoal(ITerm term, Parent p) {
    // do(Iterators,Goal)
    final int t = term.getArity();
    final ITerm iteratorsTerm;
    final boolean validIterators;
    if (t > 0) {
      iteratorsTerm = term.getArg(0);
      validIterators = PrologCore.isValidDoIterators(iteratorsTerm);
    } else {
      iteratorsTerm = null;
      validIterators = false;
    }
    if (!validIterators && !p.hasContext(CONTEXT_META_CLOSURE_GOAL)) {
      // TODO: Check for phrase.
      visitImpliedCallOrPhraseGoal(term, p);
    } else {
      final ITerm bodyTerm;

      if (t > 1) {
        bodyTerm = term.getArg(1);
      } else {
        bodyTerm = null;
      }

      // Both the iterators and the body inherit CONTEXT_LOCAL_CUT and CONTEXT_DCG_SPECIAL from
      // this context.
      pushVisitDo(term, iteratorsTerm, bodyTerm, p.subContext(CONTEXT_LOCAL_CUT | CONTEXT_DCG_SPECIAL));
    }
  }

  /**
   * Visits a goal G as either
   * <ul>
   * <li> phrase(G) if p has context {@link AbstractPrologTextTermVisitor.Context#CONTEXT_DCG}; or</li>
   * <li> call(G) otherwise.</li>
   * </ul>
   */

  protected void visitImpliedCallOrPhraseGoal(ITerm term, Parent p) {
    visitGoalContinue(CallableTerm.create(p.hasContext(CONTEXT_DCG) ? Name.PHRASE : Name.CALL, term), p.subContext(CONTEXT_IMPLIED_CALL));
  }

  /**
   * Visits a goal G as phrase(G).
   */

  protected void visitImpliedPhraseGoal(ITerm term, Parent p) {
    visitGoalContinue(CallableTerm.create(Name.PHRASE, term), p.subContext(CONTEXT_IMPLIED_CALL));
  }

  /**
   * All four steps are queued, so the order is preDo, iterators, body, postDo; preDo here runs
   * from the stack, not at once.
   */
  private void pushVisitDo(final ITerm term, final ITerm iteratorsTerm, final ITerm bodyTerm, Parent doParent) {
    pushPostDo(term, iteratorsTerm, bodyTerm, doParent);
    pushVisitDoBody(bodyTerm, doParent.subContext(CONTEXT_DO_BODY, term));
    pushVisitDoIteratorsRaw(iteratorsTerm, doParent.subContext(CONTEXT_DO_ITERATOR, term));
    pushPreDo(term, iteratorsTerm, bodyTerm, doParent);
  }

  private void pushVisitDoIteratorsRaw(final ITerm term, final Parent p) {
    push(new Continuation() {

      @Override
      public void perform() {
        visitDoIteratorsRaw(term, p);
      }

    });
  }


  private void visitDoIteratorsRaw(ITerm term, Parent p) {
    pushPostDoIteratorsRaw(term, p);
    pushVisitDoIteratorsContinue(term, p.subContext());
    iVisitor.preDoIteratorsRaw(term, p);
  }

  /**
   * Splits a comma-separated iterator list: for (foreach(X,L), count(I,1,N)) the two leaves each
   * get preDoIterator and postDoIterator in written order, and the comma nodes get no events.
   */
  private void visitDoIteratorsContinue(ITerm term, Parent p) {
    if (Term.isCompound(term, Name.COMMA, 2)) {
      final ITerm first = term.getArg(0);
      final ITerm rest = term.getArg(1);
      // rest is pushed before first so the left iterator is handled first.
      pushVisitDoIteratorsContinue(rest, p.subContext(term));
      pushVisitDoIteratorsContinue(first, p.subContext(term));
    } else {
      pushPostDoIterator(term, p);
      iVisitor.preDoIterator(term, p);
    }
  }

  private void pushPostDoIterator(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postDoIterator(term, p);
      }
    });
  }

  private void pushVisitDoIteratorsContinue(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        visitDoIteratorsContinue(term, p);
      }
    });
  }

  private void pushPostDoIteratorsRaw(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postDoIteratorsRaw(term, p);
      }
    });
  }

  // -------------------------------------------------------------------------------------------

  private void visitDoBody(ITerm term, Parent p) {
    pushPostDoBody(term, p);
    pushVisitGoalRaw(term, p.subContext());
    iVisitor.preDoBody(term, p);
  }

  private void pushPostDoBody(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postDoBody(term, p);
      }
    });
  }

  private void pushVisitDoBody(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        visitDoBody(term, p);
      }
    });
  }

  private void pushPostDo(final ITerm term, final ITerm iteratorsTerm, final ITerm bodyTerm, Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postDo(term, iteratorsTerm, bodyTerm, p);
      }
    });
  }

  private void pushPreDo(final ITerm term, final ITerm iteratorsTerm, final ITerm bodyTerm, Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.preDo(term, iteratorsTerm, bodyTerm, p);
      }
    });
  }

  // -------------------------------------------------------------------------------------------


  private void visitIfThenGoal(ITerm term, Parent p) {
    // (If -> Then) without else: the condition is visited first with CONTEXT_LOCAL_CUT and
    // CONTEXT_LOCAL_CUT_BORDER, then Then with the caller's flags. The arity guards cover ->/1
    // reached through suppressed arguments.
    final int t = term.getArity();
    pushPostIfThen(term, p);
    if (t > 1) {
      final ITerm thenTerm = term.getArg(1);
      pushVisitIfThenThen(thenTerm, p.subContext(term));
    }
    if (t > 0) {
      final ITerm ifTerm = term.getArg(0);
      pushVisitIfThenIf(ifTerm, p.subContext(CONTEXT_LOCAL_CUT | CONTEXT_LOCAL_CUT_BORDER, term));
    }
    iVisitor.preIfThen(term, p);
  }

  /**
   * Handles (If -> Then ; Else). getGoalType returns IF_THEN_ELSE only when the first argument is
   * a ->/2 compound, so its arguments are read without checks. preIfThenElse and postIfThenElse
   * get pIfThenElse, which carries CONTEXT_IF_THEN_ELSE, and the -> part goes through
   * visitIfThenElseIfThen rather than as a raw goal.
   */
  private void visitIfThenElseGoal(ITerm term, Parent p) {
    final int t = term.getArity();
    assert t > 0;

    // EXPAND
    final ITerm ifThenTerm = term.getArg(0);
    final ITerm ifTerm = ifThenTerm.getArg(0);
    final ITerm thenTerm = ifThenTerm.getArg(1);
    final ITerm elseTerm;
    if (t > 1) {
      elseTerm = term.getArg(1);
    } else {
      // A one-argument ; leaves elseTerm null, and that null reaches getGoalType, which types null
      // as INVALID.
      elseTerm = null;
    }

    final Parent pIfThenElse = p.subContext(CONTEXT_IF_THEN_ELSE);

    pushPostIfThenElse(term, ifTerm, thenTerm, elseTerm, pIfThenElse);
    pushVisitIfThenElseElse(elseTerm, pIfThenElse.subContext(CONTEXT_IF_THEN_ELSE_ELSE, term));
    pushVisitIfThenElseIfThen(ifThenTerm, pIfThenElse.subContext(CONTEXT_IF_THEN_ELSE_IF_THEN, term));

    // END EXPAND

    iVisitor.preIfThenElse(term, ifTerm, thenTerm, elseTerm, pIfThenElse);
  }

  /**
   * Arguments missing from a shorter if/N are passed to the callbacks as null. The term is walked
   * as a general goal with CONTEXT_CONTROL and CONTEXT_DCG_SPECIAL unless preIf3 returns an
   * expansion.
   */
  private void visitIf3Goal(ITerm term, Parent p) {
    final int t = term.getArity();
    final ITerm ifTerm;
    if (t > 0) {
      ifTerm = term.getArg(0);
    } else {
      ifTerm = null;
    }
    final ITerm thenTerm;
    if (t > 1) {
      thenTerm = term.getArg(1);
    } else {
      thenTerm = null;
    }
    final ITerm elseTerm;
    if (t > 2) {
      elseTerm = term.getArg(2);
    } else {
      elseTerm = null;
    }
    pushPostIf3(term, ifTerm, thenTerm, elseTerm, p);
    final Continuation c = pushVisitGeneralGoal(term, p.subContext(CONTEXT_CONTROL | CONTEXT_DCG_SPECIAL));
    final ITerm expansion = iVisitor.preIf3(term, ifTerm, thenTerm, elseTerm, p);
    if (expansion != null) {
      // Visiting the term itself as its expansion would type it as IF3 again and reach preIf3
      // again.
      assert Utils.invariant(expansion != term);
      discard(c);
      pushVisitGoalRaw(expansion, p.subContext(term));
    }
  }

  private void pushPostIf3(final ITerm term, final ITerm ifTerm, final ITerm thenTerm, final ITerm elseTerm, Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postIf3(term, ifTerm, thenTerm, elseTerm, p);
      }
    });

  }

  private void pushVisitIfThenElseIf(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        visitIfThenElseIf(term, p);
      }
    });
  }

  private void pushVisitIfThenIf(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        visitIfThenIf(term, p);
      }
    });
  }

  private void pushPostIfThenElseIf(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postIfThenElseIf(term, p);
      }
    });
  }

  private void pushPostIfThenIf(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postIfThenIf(term, p);
      }
    });
  }

  private void pushPostIfThenElseThen(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postIfThenElseThen(term, p);
      }
    });
  }

  private void pushPostIfThenThen(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postIfThenThen(term, p);
      }
    });
  }

  private void pushPostIfThenElseElse(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postIfThenElseElse(term, p);
      }
    });
  }

  protected void visitIfThenElseIf(ITerm term, Parent p) {
    pushPostIfThenElseIf(term, p);
    pushVisitGoalRaw(term, p.subContext());
    iVisitor.preIfThenElseIf(term, p);
  }

  protected void visitIfThenIf(ITerm term, Parent p) {
    pushPostIfThenIf(term, p);
    pushVisitGoalRaw(term, p.subContext());
    iVisitor.preIfThenIf(term, p);
  }

  // If-Then, Condition -> Then
  protected void visitIfThenElseIfThen(ITerm term, Parent p) {
    // The condition gets CONTEXT_IF_THEN_ELSE_IF plus the local-cut flags and is visited before
    // Then, which gets CONTEXT_IF_THEN_ELSE_THEN.
    assert p.getSuppressedArgs() == 0;
    assert Term.isCompound(term, Name.MINUS_GT, 2);
    final ITerm ifTerm = term.getArg(0);
    final ITerm thenTerm = term.getArg(1);
    pushPostIfThenElseIfThen(term, p);
    // Parent: transparent
    pushVisitIfThenElseThen(thenTerm, p.subContext(CONTEXT_IF_THEN_ELSE_THEN, term));
    pushVisitIfThenElseIf(ifTerm, p.subContext(CONTEXT_IF_THEN_ELSE_IF | (CONTEXT_LOCAL_CUT | CONTEXT_LOCAL_CUT_BORDER), term));
    iVisitor.preIfThenElseIfThen(term, p);
  }

  protected void visitIfThenElseThen(ITerm term, Parent p) {
    pushPostIfThenElseThen(term, p);
    pushVisitGoalRaw(term, p.subContext());
    iVisitor.preIfThenElseThen(term, p);
  }

  protected void visitIfThenThen(ITerm term, Parent p) {
    pushPostIfThenThen(term, p);
    pushVisitGoalRaw(term, p.subContext());
    iVisitor.preIfThenThen(term, p);
  }

  protected void visitIfThenElseElse(ITerm term, Parent p) {
    pushPostIfThenElseElse(term, p);
    pushVisitGoalRaw(term, p.subContext());
    iVisitor.preIfThenElseElse(term, p);
  }

  private void pushVisitIfThenElseIfThen(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        visitIfThenElseIfThen(term, p);
      }
    });
  }

  private void pushVisitIfThenElseThen(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        visitIfThenElseThen(term, p);
      }
    });
  }

  private void pushVisitIfThenThen(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        visitIfThenThen(term, p);
      }
    });
  }

  private void pushVisitIfThenElseElse(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        visitIfThenElseElse(term, p);
      }
    });
  }

  private void pushPostIfThenElseIfThen(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postIfThenElseIfThen(term, p);
      }
    });
  }

  // private methods
  // ================================================================================

  private void pushPostBodyRaw(final ITerm term, final Parent p) {
    push(new Continuation() {

      @Override
      public void perform() {
        iVisitor.postBodyRaw(term, p);
      }

    });
  }


  /**
   * Classifies by principal functor: ':-'/2 clause, '-->'/2 DCG rule, ':-'/1 around if/1, else,
   * elif/1 or endif conditional, other ':-'/1 and '?-'/1 directive, ':'/2 module-qualified text.
   * Everything else, including null, non-callable terms and names that are not static, falls
   * through to FACT.
   */
  private TextType getTextType(ITerm textTerm) {
    if (textTerm != null) {
      if (textTerm.isCallable()) {
        IName name = textTerm.getName();
        assert name != null;
        if (name.isStatic()) {
          if (Term.isCompound(textTerm, Name.COLON_MINUS, 2)) {
            return TextType.CLAUSE;
          } else if (Term.isCompound(textTerm, Name.MINUS_MINUS_GT, 2)) {
            return TextType.DCG;
          } else if (Term.isCompound(textTerm, Name.COLON_MINUS, 1)) {
            final ITerm arg = textTerm.getArg(0);
            if (Term.isCompound(arg, Name.IF, 1)) {
              return TextType.CONDITIONAL;
            } else if (Term.isAtom(arg, Name.ELSE)) {
              return TextType.CONDITIONAL;
            } else if (Term.isCompound(arg, Name.ELIF, 1)) {
              return TextType.CONDITIONAL;
            } else if (Term.isAtom(arg, Name.ENDIF)) {
              return TextType.CONDITIONAL;
            } else {
              return TextType.DIRECTIVE;
            }
          } else if (Term.isCompound(textTerm, Name.QUESTIONMARK_MINUS, 1)) {
            return TextType.DIRECTIVE;
          } else if (Term.isCompound(textTerm, Name.COLON, 2)) {
            return TextType.COLON;
          } else {
            assert !Term.isCompound(textTerm, 2) || !PrologCore.isFiniteDomainClauseNeckName(name) || Utils.todo("FD clause mistakenly treated as fact"); // call(_H,s). never succeeds.
          }
        }
      } else {
        assert Utils.happens();
      }
    } else {
      assert Utils.unexpected();
    }

    return TextType.FACT;
  }

  /**
   * Control constructs are matched on dcgSpecialsArity. In DCG bodies that is the written arity,
   * since no arguments are suppressed there; elsewhere it is written arity plus suppressed
   * arguments, so inside a closure with one suppressed argument ','/1 counts as 2 and is a
   * CONJUNCTION, while '!' is no longer a CUT.
   */
  private GoalType getGoalType(ITerm term, Parent p) {
    if (term != null) {
      if (term.isCallable()) {
        final IName name = term.getName();
        assert name != null;
        if (name.isStatic()) {
          final int dcgSpecialsArity;
          if (p.hasContext(CONTEXT_DCG)) {
            assert Utils.invariant(p.getSuppressedArgs() == 0);
            final int effectiveArity = term.getArity() + 2;
            dcgSpecialsArity = term.getArity();
          } else {
            final int effectiveArity = term.getArity() + p.getSuppressedArgs();
            dcgSpecialsArity = effectiveArity;
          }

          if (Term.isCallable(term, Name.COMMA) && (dcgSpecialsArity == 2)) {
            return GoalType.CONJUNCTION;
          } else if (Term.isCallable(term, Name.COLON, 2)) {
            return GoalType.COLON;
          } else if (Term.isCallable(term, Name.SEMICOLON) && (dcgSpecialsArity == 2)) {
            // A ';' whose first argument is ->/2 is an if-then-else; this test comes before the
            // plain disjunction result.
            if (term.getArity() > 0) {
              final ITerm bA = term.getArg(0);
              if (Term.isCompound(bA, Name.MINUS_GT, 2)) {
                return GoalType.IF_THEN_ELSE;
              }
            }
            return GoalType.DISJUNCTION;
          } else if (Term.isCallable(term, Name.MINUS_GT) && (dcgSpecialsArity == 2)) {
            return GoalType.IF_THEN;
          } else if (Term.isCompound(term, Name.EMPTY_CURLY, 1) && p.hasContext(CONTEXT_DCG)) {
            return GoalType.DCG_BRACE;
          } else if (Term.isCompound(term, Name.FULL_STOP, 2) && p.hasContext(CONTEXT_DCG)) {
            return GoalType.DCG_TERMINALS;
          } else if (Term.isAtom(term, Name.EMPTY_LIST) && p.hasContext(CONTEXT_DCG)) {
            return GoalType.DCG_TERMINALS;
          } else if (Term.isAtom(term, Name.CUT) && (dcgSpecialsArity == 0)) {
            return GoalType.CUT;
          } else if (Term.isCallable(term, Name.ONCE) && (dcgSpecialsArity == 1)) {
            return GoalType.ONCE;
          } else if (Term.isCallable(term, Name.DO) && (dcgSpecialsArity == 2)) {
            return GoalType.DO;
          } else if (Term.isCallable(term, Name.IF) && (dcgSpecialsArity == 3)) {
            return GoalType.IF3;
          } else if (Term.isCallable(term, Name.BACKSLASH_PLUS) && (dcgSpecialsArity == 1)) {
            return GoalType.CANNOT_PROVE;
          } else if (Term.isCallable(term, Name.CARET) && (dcgSpecialsArity == 2)) {
            return GoalType.CARET;
          } else if (p.hasContext(CONTEXT_DIRECTIVE) && p.hasContext(CONTEXT_DIRECTIVE_BODY) && Term.isCallable(term, Name.INITIALIZATION, 1)) {
            return GoalType.INITIALIZATION;
          } else if (p.hasContext(CONTEXT_CONDITIONAL_DIRECTIVE) && (Term.isCallable(term, Name.IF, 1) || Term.isCallable(term, Name.ELIF, 1) || Term.isCallable(term, Name.ELSE, 0) || Term.isCallable(term, Name.ENDIF, 0))) {
            return GoalType.CONDITIONAL;
          } else {
            return GoalType.CALLABLE;
          }
        } else {
          return GoalType.CALLABLE;
        }
      } else if (Term.isVariable(term)) {
        return GoalType.VARIABLE;
      } else {
        // nontop-atom, nontop-number, nontop-string, list, callable?
        assert Utils.happens();
        return GoalType.INVALID;
      }
    } else {
      // A null term comes from a missing argument; it is expected only in meta-closure contexts.
      assert Utils.expect(p.hasContext(CONTEXT_META_CLOSURE_GOAL));
      return GoalType.INVALID;
    }

  }



  /**
   * M:Text at text level: M is visited as a module first, then the inner term is classified again
   * with getTextType under colonParent(), so nested qualifications recurse.
   */
  private void visitTextColon(ITerm term, Parent p) {
    assert Term.isCompound(term, Name.COLON, 2);

    final ITerm m = term.getArg(0);
    final ITerm t = term.getArg(1);
    pushPostTextColon(term, p);

    Parent colonParent = colonParent(m, term, p);
    pushVisitTextContinue(t, colonParent);

    Parent moduleParent = moduleParent(term, p);
    pushVisitModule(m, moduleParent);

    iVisitor.preTextColon(term, p);
  }

  private void pushPostDirective(final ITerm textTerm, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postDirective(textTerm, p);
      }
    });
  }

  private void pushPostConditional(final ITerm textTerm, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postConditional(textTerm, p);
      }
    });
  }

  private void pushPostClause(final ITerm textTerm, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postClause(textTerm, p);
      }
    });
  }

  private void pushVisitBodyRaw(final ITerm body, final Parent bodyContext) {
    push(new Continuation() {
      @Override
      public void perform() {
        visitBodyRaw(body, bodyContext);
      }
    });
  }

  private void pushVisitHeadRaw(final ITerm head, final Parent headContext) {
    push(new Continuation() {
      @Override
      public void perform() {
        visitHeadRaw(head, headContext);
      }
    });
  }

  private void pushPostFact(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postFact(term, p);
      }
    });
  }

  private void pushVisitHeadContinue(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        visitHeadContinue(term, p);
      }
    });
  }

  private void pushVisitModule(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        visitModule(term, p);
      }
    });
  }

  private void pushVisitCaretTerm(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        visitCaretTerm(term, p);
      }
    });
  }

  private void pushPostHeadColon(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postHeadColon(term, p);
      }
    });
  }

  private void pushPostHeadRaw(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postHeadRaw(term, p);
      }
    });
  }

  private void pushPostModule(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postModule(term, p);
      }
    });
  }

  private void pushPostCaretTerm(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postCaretTerm(term, p);
      }
    });
  }

  private void pushPostHead(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postHead(term, p);
      }
    });
  }

  private void pushPostGoalRaw(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postGoalRaw(term, p);
      }
    });
  }

  private void pushVisitGoalContinue(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        // CONTEXT_GOAL_EPHEMERAL is added only when the step runs; the enclosing term is
        // unchanged, so all flags of p are kept as well.
        visitGoalContinue(term, p.subContext(CONTEXT_GOAL_EPHEMERAL));
      }
    });
  }

  private void pushPostGoalColon(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postGoalColon(term, p);
      }
    });
  }

  private void pushPostGoalCaret(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postGoalCaret(term, p);
      }
    });
  }

  private void pushPostIfThenElse(final ITerm term, final ITerm ifTerm, final ITerm thenTerm, final ITerm elseTerm, final Parent pIfThenElse) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postIfThenElse(term, ifTerm, thenTerm, elseTerm, pIfThenElse);
      }
    });
  }

  private void pushPostDCGBrace(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postDCGBrace(term, p);
      }
    });

  }

  private void pushPostDCGTerminals(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postDCGTerminals(term, p);
      }
    });
  }

  private void pushPreGeneralGoal(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.preGeneralGoal(term, p);
      }
    });
  }

  private void pushPostGeneralGoal(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postGeneralGoal(term, p);
      }
    });
  }

  /**
   * Returns the continuation so that closure and expansion handling can discard it.
   */
  private Continuation pushVisitGoalRaw(final ITerm term, final Parent p) {
    return push(new Continuation() {
      @Override
      public void perform() {
        visitGoalRaw(term, p);
      }
    });

  }

  /**
   * Returned for discard() when a pre callback supplies an expansion.
   */
  private Continuation pushVisitGeneralGoal(final ITerm term, final Parent p) {
    return push(new Continuation() {

      @Override
      public void perform() {
        visitGeneralGoal(term, p);
      }

    });
  }

  private void pushPostIfThen(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postIfThen(term, p);
      }
    });
  }

  private void pushPostConjunct(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postConjunct(term, p);
      }
    });
  }

  private void pushPostCall(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postCall(term, p);
      }
    });
  }

  private void pushPostOnce(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postOnce(term, p);
      }
    });
  }

  private void pushPostCannotProve(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postCannotProve(term, p);
      }
    });
  }

  private void pushPostDisjunct(final ITerm term, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postDisjunct(term, p);
      }
    });
  }

  private void pushPostTextRaw(final ITerm textTerm, final Parent p) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postTextRaw(textTerm, p);
      }
    });
  }

  /**
   * Receives the whole M:T term and the outer Parent from visitTextColon.
   */
  private void pushPostTextColon(final ITerm m, final Parent moduleParent) {
    push(new Continuation() {
      @Override
      public void perform() {
        iVisitor.postTextColon(m, moduleParent);
      }
    });
  }


  /**
   * Returned so visitTextRaw can discard it when preTextRaw expands the text.
   */
  private Continuation pushVisitTextContinue(final ITerm t, final Parent textParent) {
    return push(new Continuation() {
      @Override
      public void perform() {
        visitTextContinue(t, textParent);
      }
    });
  }

  public IPrePostOrderPrologTextTermVisitor getVisitor() {
    return iVisitor;
  }

  public enum TextType {
    FACT, CLAUSE, DCG, DIRECTIVE, CONDITIONAL, COLON,
  }

  /**
   * A text expansion: the original term, its replacement, and a persistent map from source terms
   * to their expansions. The two-argument constructor starts from an empty map holding just the
   * original-to-expansion entry.
   */
  public static class TermExpansion {
    private static final PersistentHashMap<ITerm, ITerm> EMPTY_SOURCE_TO_EXPANSION_MAP = PersistentHashMap.emptyMap();

    private final ITerm iOriginal;
    private final ITerm iExpansion;
    private final PersistentHashMap<ITerm, ITerm> iSourceToExpansionMap;

    public TermExpansion(ITerm original, ITerm expansion) {
      this(original, expansion, PersistentUtils.assoc(EMPTY_SOURCE_TO_EXPANSION_MAP, original, expansion));
    }

    public TermExpansion(ITerm original, ITerm expansion, PersistentHashMap<ITerm, ITerm> sourceToExpansionMap) {
      // All three must be non-null, the expansion must be a different object from the original,
      // and the map must send the original to exactly this expansion.
      assert original != null && expansion != null && sourceToExpansionMap != null;
      assert Utils.invariant(original != expansion);
      assert Utils.invariant(sourceToExpansionMap.get(original) == expansion);
      iOriginal = original;
      iExpansion = expansion;
      iSourceToExpansionMap = sourceToExpansionMap;
    }

    public ITerm getOriginal() {
      return iOriginal;
    }

    public ITerm getExpansion() {
      return iExpansion;
    }

    public PersistentHashMap<ITerm, ITerm> getSourceToExpansionMap() {
      return iSourceToExpansionMap;
    }
  }

  /**
   * Immutable link in a chain from the current position back to the root text context; each link
   * holds a Context (flags, module, suppressed arguments), the enclosing term and the previous
   * link. Links are only added, so sibling steps can share one parent link.
   */
  public static class Parent {
    public static final Parent NULL_PARENT = new Parent(Context.NULL_CONTEXT, null, null);
    private final Context iContext;
    final ITerm iParentTerm;
    private final Parent iParent;

    /**
     * Built only when a metaInfo array is supplied. Links derived from it are plain Parents, so
     * getMetaInfo() returns the array only on the link built by subContext(MetaInfo[]).
     */
    private static class MetaParent extends Parent {
      private final MetaInfo[] iMetaInfo;

      MetaParent(Context context, ITerm parentTerm, MetaInfo[] metaInfo, Parent parent) {
        super(context, parentTerm, parent);
        this.iMetaInfo = metaInfo;
      }

      @Override
      public MetaInfo[] getMetaInfo() {
        return iMetaInfo;
      }
    }

    /**
     * Constructs a Parent object.
     * <p>
     * <b>Note</b>: The {@code parent} depends on the {@code context} (as it reveals the current module).<br/>
     * <b>Note</b>: The {@code parentTerm} should be a sub-term of the {@code parent}'s {@code parentTerm}.
     *
     * @param context the new Context
     * @param parentTerm the parent {@link ITerm}
     * @param parent the parent {@link Parent}
     */
    Parent(final Context context, final ITerm parentTerm, Parent parent) {
      assert context != null;
      this.iContext = context;
      this.iParentTerm = parentTerm;
      this.iParent = parent;
    }

    public MetaInfo[] getMetaInfo() {
      return null;
    }

    public Parent subContext(ITerm parentTerm) {
      return subContext(0L, parentTerm);
    }

    public Parent subContext(long setFlags, ITerm parentTerm) {
      return subContext(0L, setFlags, parentTerm);
    }

    public Parent subContext(IName module, ITerm parentTerm) {
      return subContext(0L, module, parentTerm);
    }

    /**
     * With two longs and a term the first long is the cleared mask, while subContext(long, ITerm)
     * treats its long as flags to set.
     */
    public Parent subContext(long clearedFlags, long setFlags, ITerm parentTerm) {
      return subContext(clearedFlags, setFlags, getModule(), parentTerm, null);
    }

    public Parent subContext(long clearedFlags, long setFlags) {
      return subContext(clearedFlags, setFlags, getModule(), iParentTerm, null);
    }

    public Parent subContext(long setFlags, IName module, ITerm parentTerm) {
      return subContext(0L, setFlags, module, parentTerm, null);
    }

    /**
     * When the enclosing term is unchanged, the current full flags minus clearedFlags are added to
     * setFlags, so same-term steps keep every flag, ephemeral ones included; a new enclosing term
     * adds only setFlags to what the Context's own subContext keeps. For example,
     * p.subContext(CONTEXT_GOAL) keeps p's flags and adds CONTEXT_GOAL.
     */
    public Parent subContext(long clearedFlags, long setFlags, IName module, ITerm parentTerm, MetaInfo[] metaInfo) {
      long allSetFlags = setFlags;
      if (keepEphemerals(parentTerm)) {
        allSetFlags |= getContext().getFullFlags() & ~clearedFlags;
      }

      if (metaInfo == null) {
        return new Parent(getContext().subContext(clearedFlags, allSetFlags, module), parentTerm, this);
      } else {
        return new MetaParent(getContext().subContext(clearedFlags, allSetFlags, module), parentTerm, metaInfo, this);
      }
    }

    /**
     * Closure contexts skip the flag merging above; Context.subClosureContext alone decides what
     * is carried.
     */
    public Parent subClosureContext(int suppressedArguments, ITerm parentTerm) {
      return new Parent(getContext().subClosureContext(suppressedArguments), parentTerm, this);
    }

    public Parent subClosureContext(int suppressedArguments) {
      return new Parent(getContext().subClosureContext(suppressedArguments), iParentTerm, this);
    }

    public Parent extendPseudoClosureContext(IName module) {
      return new Parent(getContext().subPseudoClosureContext(module), iParentTerm, this);
    }

    /**
     * Compares by reference, not equals, and two null terms count as the same.
     */
    public boolean keepEphemerals(ITerm parentTerm) {
      if (parentTerm == getParentTerm()) {
        return true;
      } else {
        return false;
      }
    }

    public Parent subContext() {
      return subContext(iParentTerm);
    }

    public Parent subContext(long setFlags) {
      return subContext(setFlags, iParentTerm);
    }

    public ITerm getParentTerm() {
      return iParentTerm;
    }

    /**
     * Walks up while the next link still has an enclosing term and returns the term of the highest
     * link in that unbroken run. The root text links have no term, so for goals in a clause this
     * is the clause term, or the original text term when an expansion is visited. It is null only
     * when this link's own term is null.
     */
    public ITerm getOuterTerm() {
      Parent candidate = this;
      Parent valid;
      do {
        assert candidate != null;
        valid = candidate;
        candidate = valid.getParent();
      } while (candidate != null && candidate.getParentTerm() != null);
      final ITerm term = valid.getParentTerm();
      assert Utils.expect(term != null);
      return term;
    }

    public Parent getParent() {
      return iParent;
    }

    public long getColonFlags() {
      return getContext().getColonFlags();
    }

    public Context getContext() {
      return iContext;
    }

    /**
     * Keeps the module and enclosing term, so all flags carry over; only the meta info is
     * attached.
     */
    public Parent subContext(MetaInfo[] metaInfo) {
      final ITerm parentTerm = getParentTerm();
      return subContext(0L, 0L, getModule(), parentTerm, metaInfo);
    }


    @Override
    public String toString() {
      final StringBuilder builder = new StringBuilder();
      builder.append("Parent [");
      if (iContext != null) {
        builder.append("iContext=");
        builder.append(iContext);
        builder.append(", ");
      }
      if (iParentTerm != null) {
        builder.append("iParentTerm=");
        builder.append(iParentTerm);
      }
      builder.append("]");
      return builder.toString();
    }

    public boolean hasContext(long mask) {
      return getContext().hasContext(mask);
    }

    public int getSuppressedArgs() {
      return getContext().getSuppressedArgs();
    }

    public IName getModule() {
      return getContext().getModule();
    }

  }

  public static enum GoalType {
    INVALID, VARIABLE, CALLABLE, CONJUNCTION, DISJUNCTION, IF_THEN, IF_THEN_ELSE, COLON, CARET, DCG_BRACE, DCG_TERMINALS, DO, CUT, ONCE, IF3, CANNOT_PROVE, CALL, CONDITIONAL, INITIALIZATION
  }

  /**
   * One deferred step. Its identity matters because discard() removes it by reference.
   */
  private abstract static class Continuation {
    public abstract void perform();
  }
}
