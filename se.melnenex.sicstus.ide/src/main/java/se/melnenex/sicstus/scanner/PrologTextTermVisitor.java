/*
 * Walks one parsed Prolog text term (a clause, a directive, a DCG rule or a module-qualified form
 * of these) and reports each part to the abstract visitGoal, visitHead and visitTerm hooks,
 * together with a Context whose flags record where the part sits. doVisitPrologText sorts the text
 * term into head, body and directive parts. doVisitGoalImpl and visitGoalInternal then follow
 * control constructs and use predicate meta information to decide which arguments are goals and
 * which are plain terms. Conjunctions and disjunctions are not visited by direct recursion: their
 * halves are pushed as Continuation objects on a shared LIFO stack and drained by doVisitGoal.
 * When protection is enabled, a per-instance depth counter caps how deeply doVisitGoal can nest.
 * Every visit method returns true to abort, and accept is the entry point that resets the
 * per-traversal state.
 */
package se.melnenex.sicstus.scanner;

import java.util.Deque;
import java.util.LinkedList;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.model.MetaInfo;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.AbstractTermVisitor.Result;
import se.melnenex.sicstus.utils.Utils;

/**
 * Traverse a term representing a Prolog text. A subclass needs to
 * implement the abstract methods {@link #visitGoal(Term, Context)},
 * {@link #visitHead(Term, Context)} and {@link #visitTerm(Term, Context)}.
 * 
 * @deprecated avoid adding new implementations.
 * 
 */
@Deprecated
abstract public class PrologTextTermVisitor extends AbstractPrologTextTermVisitor
{

  /**
   * Constant that callers can pass as the stackOverflowProtection argument of the constructor.
   */
  public static final boolean STACK_PROTECTION = true;

  /**
   * When stackOverflowProtection is true, doVisitGoal counts its nesting depth and gives up once
   * the depth passes MAX_RECURSION_DEPTH.
   */
  public PrologTextTermVisitor(final PrologLoadUnitModel model, boolean stackOverflowProtection)
  {
    super(model);
    this.iStackOverflowProtection = stackOverflowProtection;
  }
  
  /**
   * @deprecated Use {@link #PrologTextTermVisitor(PrologLoadUnitModel, boolean)} instead to enable stack
   * overflow protection.
   */
  @Deprecated
  public PrologTextTermVisitor(PrologLoadUnitModel model) {
    // Delegates with protection off, so doVisitGoal never counts depth for instances built this
    // way.
    this(model, false);
  }

  /**
   * A deferred visiting step held on iStack. Steps run in LIFO order, and once one returns true,
   * drainStackToSize discards the remaining steps without running them.
   */
  public abstract static class Continuation
  {
    /**
     * A continuation.
     * 
     * @return true to abort traversal
     */
    public abstract boolean perform();
  }

  /**
   * Boolean.getBoolean reads the system property once, at class initialisation, and is true only
   * when the property is set to "true".
   */
  private static final boolean LOG_RECURSION_DEPTH = Boolean.getBoolean("spider.PrologTextTermVisitor.logRecursionDepth");
  // This is a purely diagnostic value, which might be inaccurate due to race conditions, and that's OK.
  private static volatile int cMaxRecursionDepthSeen;
  /**
   * The check in doVisitGoal compares the value before incrementing, so depths 0 to 99 proceed and
   * the 101st nested doVisitGoal call aborts. Calls to doVisitGoalImpl made from continuations are
   * not counted.
   */
  private static final int MAX_RECURSION_DEPTH = 100;
  private final boolean iStackOverflowProtection;
  
  /**
   * Starting context from which accept derives the context for each text term, adding the outer
   * module.
   */
  public AbstractPrologTextTermVisitor.Context newToplevelContext()
  {
    return this.newContext(0, null, null);
  }

  /**
   * Records the stack size on entry so that only the continuations pushed while visiting this goal
   * are drained here. Anything deeper already on the stack belongs to an enclosing caller's drain
   * loop.
   */
  public final boolean doVisitGoal(final Term goal, final Context context)
  {
    final int initialSize = this.getStackSize();
    if (iStackOverflowProtection) {
      final int recursionDepth = iRecursionDepth;
      try {
        // Logs only when a new maximum depth is seen, so the log grows at most once per new depth
        // level rather than once per goal.
        if (LOG_RECURSION_DEPTH && recursionDepth > cMaxRecursionDepthSeen) {
          cMaxRecursionDepthSeen = recursionDepth;
          PluginLog.logInfo("Maximum recursion depth: " + recursionDepth + " " + getModel());
        }
        // The post-increment is undone in the finally block on every path, including exceptions
        // and the overflow branch. This keeps the counter balanced for sibling goals.
        if (iRecursionDepth++ < MAX_RECURSION_DEPTH) {
          return drainStackToSize(initialSize, doVisitGoalImpl(goal, context));
        } else {
          // Sets the overflow flag that isStackOverflow exposes and returns true, so the abort
          // travels up through every caller.
          iStackOverflow = true;
          PluginLog.logError("Maximum recursion depth exceeded, for " + getModel());
          return true;
        }
      } finally {
        assert Utils.invariant(recursionDepth + 1 == iRecursionDepth);
        iRecursionDepth--;
      }
    } else {
      return drainStackToSize(initialSize, doVisitGoalImpl(goal, context));
    }
  }

  /**
   * The stack is shared by nested drain loops, so this loop only pops down to the saved size and
   * never removes continuations that belong to an outer caller.
   */
  private boolean drainStackToSize(final int size, boolean abort) {
    // Performing a continuation may push further continuations;
    // run them until the stack is back at the given size.
    while(this.getStackSize() > size) {
      final Continuation next = this.pop();
      // Once aborted, the remaining continuations are only discarded
      if(!abort) {
        abort = next.perform();
      }
    }
    return abort;
  }

  /**
   * Chooses how to visit a goal according to its functor. Some branches only push continuations
   * and return false, leaving the actual work to the caller's drain loop.
   */
  public boolean doVisitGoalImpl(final Term goal, final Context context)
  {
    final int termArity = goal.getArity();
    final IName name = goal.getName();
    final int suppressedArgs = context.getSuppressedArgs();
    // Arity the goal has once the arguments suppressed by an enclosing closure are counted. For
    // example, ','(a) with one suppressed argument gives 1+1 = 2 and reaches the conjunction
    // branch. This is why the branches below still check goal.getArity() before calling getArg.
    final int arity = termArity + suppressedArgs;
    
    final int dcgAdjustedArity;
    if(context.hasContext(Context.CONTEXT_DCG)) { 
      // DCG non-terminals get two extra arguments
      assert Utils.expect(0 == context.getSuppressedArgs()); 
      // A non-terminal such as phrase(G) inside a DCG body counts as 1+2 = 3 here, so it matches
      // the phrase/3 test below.
      dcgAdjustedArity = termArity + 2;
    } else {
      dcgAdjustedArity = arity;
    }
    assert Utils.invariant(!context.hasContext(Context.CONTEXT_DCG)
             || context.getSuppressedArgs() <= 0);

    boolean abort;

    // When visitControl is set, the construct itself is first reported to visitGoal with the
    // CONTROL flag and without its subterms. Its branches are visited only if that report did not
    // abort.
    if((arity == 2) && Name.SEMICOLON.equals(name)) {
      if (visitControl) {
        abort = this.visitGoalInternal(goal, context.extendContext(Context.CONTEXT_CONTROL | Context.CONTEXT_DCG_SPECIAL), false);
      } else {
        abort = false;
      }
      if(!abort) {
        abort = this.visitDisjunct(goal, context);
      }
    } 
    else if(arity == 2 && Name.COMMA.equals(name)) {
      // Nothing is visited yet, so there is nothing to abort. The first continuation pushed below
      // is popped last, so the control report (if any) runs before the two conjuncts.
      abort = false;
      this.push(new Continuation() {
          public boolean perform()
          {
            return visitConjunctImpl(goal, context);
          }
      });
      if (visitControl) {
        this.push(new Continuation() {
          public boolean perform()
          {            
            return visitGoalInternal(goal, context.extendContext(Context.CONTEXT_CONTROL | Context.CONTEXT_DCG_SPECIAL), false);
          }
        });
      }
    } else if((arity == 2) && Name.MINUS_GT.equals(name)) {
      if (visitControl) {
        abort = this.visitGoalInternal(goal, context.extendContext(Context.CONTEXT_CONTROL | Context.CONTEXT_DCG_SPECIAL), false);
      } else {
        abort = false;
      }
      if(!abort) {
        abort = this.visitIfThen(goal, context);
      }
    } else if (Name.COLON.equals(name)
        // am i a module qualified goal?
        && ((arity == 2)
            // am i a module qualifier outside of a goal?
            || ((termArity == 2) && context.hasContext(Context.CONTEXT_META)))) {
      // Covers M:G as a goal, and also M:X as an argument in a meta context. The module term is
      // visited first and the qualified goal second.
      abort = false;
      if (goal.getArity() >= 1) {
        final Term moduleArg = goal.getArg(0);
        if (null != moduleArg) {
          abort = this.doVisitTerm(moduleArg, context
              .subContext(Context.CONTEXT_MODULE));
        }
        if (!abort && goal.getArity() >= 2) {
          // The inner goal keeps the outer flags. An atom module replaces the current module. A
          // variable makes the module unknown and the call dynamic. Any other term is additionally
          // marked invalid.
          long innerContext = context.getFullFlags();
          boolean innerModuleInvalid;
          IName innerModule = context.getModule();
          if (Term.isAtom(moduleArg)) {
            innerModuleInvalid = false;
            innerModule = Term.getAtomName(moduleArg);
          } else {
            innerModuleInvalid = !Term.isVariable(moduleArg);
            innerModule = null;
            innerContext |= Context.CONTEXT_MODULE_UNKNOWN | Context.CONTEXT_DYNAMIC_CALL;
            if (innerModuleInvalid) {
              innerContext |= Context.CONTEXT_MODULE_INVALID;
            }
          }
          innerContext |= Context.CONTEXT_MODULE_EXPLICIT;
          abort = this.doVisitGoal(goal.getArg(1), context.subContext(
              innerContext, innerModule));
        }
      }
    } else if(arity == 2 && Name.CARET.equals(name)) {
      // For X^G, X is visited as an existential term and G as a goal in a plain sub context.
      abort = false;
      if(goal.getArity() >= 1) {
        if(!abort) {
          final Term arg = goal.getArg(0);
          if(arg != null) {
            abort =
              this.doVisitTerm(arg, context.subContext(Context.CONTEXT_EXISTENTIAL));
          }
        }
        if(!abort && goal.getArity() >= 2) {
          final Term arg = goal.getArg(1);
          if(arg != null) {
            abort = this.doVisitGoal(arg, context.subContext());
          }
        }
      }
    } else if(arity == 2 && Name.DO.equals(name)) {
      if (visitControl) {
        abort = this.visitGoalInternal(goal, context.extendContext(Context.CONTEXT_CONTROL | Context.CONTEXT_DCG_SPECIAL), false);
      } else {
        abort = false;
      }
      if(!abort) {
        abort = this.visitDo(goal, context);
      }
    } 
    else if(arity == 1 && Name.EMPTY_CURLY.equals(name)
        && context.hasContext(Context.CONTEXT_DCG)) {
        // Inside a DCG, {G} holds an ordinary goal. The guard handles a {} with no term argument,
        // which can match here only through suppressed arguments.
        if(goal.getArity() >= 1) {
          abort = this.doVisitGoal(goal.getArg(0), context.subContext(Context.CONTEXT_DCG, 0));
        } else {
          abort = false;
        }
    } else if(arity == 1 && Name.BACKSLASH_PLUS.equals(name)) {
      // Marking \+, if/3, once/1 and ! as DCG_SPECIAL makes visitGoalInternal treat their goal
      // arguments in DCG bodies as plain goals with local cut flags.
      abort = this.visitGoalInternal(goal, context.extendContext(Context.CONTEXT_DCG_SPECIAL));
    } else if (arity == 3 && Name.IF.equals(name)) {
      abort = this.visitGoalInternal(goal, context.extendContext(Context.CONTEXT_DCG_SPECIAL));
    } else if(arity == 1 && Name.ONCE.equals(name)) {
      abort = this.visitGoalInternal(goal, context.extendContext(Context.CONTEXT_DCG_SPECIAL));
    } else if(Name.PHRASE.equals(name) && (dcgAdjustedArity == 2 || dcgAdjustedArity == 3)) {
      // DCG_ARGS routes phrase's body argument to subClosureContext(0) in visitGoalInternal.
      abort = this.visitGoalInternal(goal, context.extendContext(Context.CONTEXT_DCG_ARGS));
    } else if(arity == 2 && Name.FULL_STOP.equals(name) 
        && context.hasContext(Context.CONTEXT_DCG)) {
      // A list written in a DCG body is a sequence of terminals. TERMINALS keeps visitGoalInternal
      // from applying meta handling to its elements.
      abort = this.visitGoalInternal(goal, 
          context.extendContext(Context.CONTEXT_DCG_SPECIAL | Context.CONTEXT_DCG_TERMINALS));
    } else if(Name.CALL.equals(name) && dcgAdjustedArity >= 1) {
      abort = this.visitGoalInternal(goal, context);
    } else if (arity == 0 && Name.CUT.equals(name)) {
      abort = this.visitGoalInternal(goal, context.extendContext(Context.CONTEXT_DCG_SPECIAL));
    } else if (arity == 0 && Name.EMPTY_LIST.equals(name)
        && context.hasContext(Context.CONTEXT_DCG)) {
      // Handles the case "[]".
      abort = this.visitGoalInternal(goal, context.extendContext(Context.CONTEXT_DCG_SPECIAL | Context.CONTEXT_DCG_TERMINALS));
    } else {
      abort = this.visitGoalInternal(goal, context);
    }
    return abort;
  }

  
  private boolean visitGoalInternal(final Term goal, final Context context) {
    return visitGoalInternal(goal, context, true);
  }
  
  /**
   * Visits a goal, using the meta specifications of its predicate
   * for its arguments.
   * @param visitSubTerms if false, only the goal itself is visited but none of
   * its sub goals/terms.
   * @return true to abort traversal
   */
  private boolean visitGoalInternal(final Term goal, final Context context, final boolean visitSubTerms)
  {
    assert goal != null;
    // True only for a control construct or terminal list inside a DCG body, as marked by
    // doVisitGoalImpl.
    final boolean dcgSpecial = context.hasContext(Context.CONTEXT_DCG) && context.hasContext(Context.CONTEXT_DCG_SPECIAL);
    final Result result = this.visitGoal(goal, context);
    boolean abort;
    assert result != null;
    abort = result == Result.PROCESS_ABORT;
    // Short-circuit
    if (!abort) {
      if (result == Result.PROCESS_CONTINUE) {
        if (visitSubTerms) {
          if (visitMeta && goal.isCallable()
              // DCG terminals are visited as plain terms, without meta argument handling
              && (!dcgSpecial 
                  || !context.hasContext(Context.CONTEXT_DCG_TERMINALS)
                  || !context.hasContext(Context.CONTEXT_DCG))) {
            // The goal is reported to visitTerm on its own first. An abort from that report stops
            // the argument loop through its !abort condition.
            abort = this.doVisitTerm(goal, context, false);
            // Start by visiting the goal itself, then visit its subterms
            final IName name = goal.getName();
            final int arity = goal.getArity();
            // Meta information is looked up with the arity returned by context.adjustArity rather
            // than the raw term arity.
            final int metaArity = context.adjustArity(arity);
            final MetaInfo[] meta = getMetaInfo(name, metaArity, context);
            assert Utils.invariant(!context.hasContext(Context.CONTEXT_DCG) || metaArity != 1 || !Name.EMPTY_CURLY.equals(name));
            final Context subContext =
              context.subContext(dcgSpecial? 0 : Context.CONTEXT_DCG, 0);
            for(int i = 0; i < arity && !abort; i++) {
              final Term arg = goal.getArg(i);
              // Indexed by argument position, so the meta array must have at least as many entries
              // as the term has arguments.
              final MetaInfo info = meta[i];
              // A goal argument that matches none of the three cases below (closure, separate
              // module argument, implicit module) is not visited at all.
              if(info.isGoal()) {
                if(info.isClosure()) {
                  final int infoSuppressedArguments = info.getSuppressedArguments();
                  assert Utils.invariant(!dcgSpecial || infoSuppressedArguments == 0);
                  final Context metaArgumentContext;
                  final boolean treatAsPlainGoal = dcgSpecial;
                  if (treatAsPlainGoal) {
                    assert Utils.invariant(!context.hasContext(Context.CONTEXT_DCG_ARGS));
                    // Goal arguments of a DCG control construct are visited as goals with local
                    // cut flags, so a cut inside them stays local.
                    metaArgumentContext = subContext.extendContext(Context.CONTEXT_LOCAL_CUT | Context.CONTEXT_LOCAL_CUT_BORDER);
                  } else if (context.hasContext(Context.CONTEXT_DCG_ARGS)
                      || info.isPhrase()) {
                    assert Utils.invariant(!treatAsPlainGoal
                        && !dcgSpecial
                        && infoSuppressedArguments == 2);
                    // Phrase/2 and phrase/3 are special-cased: their body argument
                    // is visited with no suppressed arguments.
                    assert Utils.invariant(!context.hasContext(Context.CONTEXT_DCG_ARGS)
                        || (Name.PHRASE.equals(name) && (2 <= metaArity && metaArity <= 3)));
                    // The body argument of phrase is visited with no suppressed arguments,
                    // whatever count its meta spec gives.
                    metaArgumentContext = subContext.subClosureContext(0);
                  } else {
                    // The suppressed-argument count comes from the argument's meta spec.
                    metaArgumentContext = subContext.subClosureContext(infoSuppressedArguments);
                  }
                  assert Utils.invariant(!metaArgumentContext.hasContext(Context.CONTEXT_DCG_ARGS));
                  abort = this.doVisitGoal(arg, metaArgumentContext);
                } else if (info.hasSeparateModuleArgument()) {
                  assert Utils.invariant(!dcgSpecial);
                  assert Utils.invariant(!context.hasContext(Context.CONTEXT_DCG_ARGS)
                      && !info.isPhrase());
                  // The meta spec holds a 1-based position, so a value of 3 names argument index
                  // 2. An index out of range, or a module term that is not an atom, leaves the
                  // module null.
                  final int modulePosition =
                    info.getCorrespondingModuleArgument() - 1;
                  assert Utils.expect(modulePosition >= 0);
                  assert Utils.expect(modulePosition != i);
                  final IName m;
                  if(modulePosition < arity) {
                    final ITerm moduleTerm = goal.getArg(modulePosition);
                    if(Term.isAtom(moduleTerm)) {
                      m = moduleTerm.getName();
                    } else {
                      assert Utils.happens();
                      m = null;
                    }
                  } else {
                    assert Utils.tellme();
                    m = null;
                  }
                  final Context pseudoMetaArgumentContext = subContext.subPseudoClosureContext(m);
                  assert Utils.invariant(!pseudoMetaArgumentContext.hasContext(Context.CONTEXT_DCG_ARGS));
                  abort = this.doVisitGoal(arg, pseudoMetaArgumentContext);
                } else if(info.hasImplicitModule()) {
                  assert Utils.invariant(!dcgSpecial);
                  assert Utils.invariant(!context.hasContext(Context.CONTEXT_DCG_ARGS)
                      && !info.isPhrase());
                  final IName m = info.getImplicitModule();
                  final Context pseudoMetaArgumentContext = subContext.subPseudoClosureContext(m);
                  assert Utils.invariant(!pseudoMetaArgumentContext.hasContext(Context.CONTEXT_DCG_ARGS));
                  abort = this.doVisitGoal(arg, pseudoMetaArgumentContext);
                }
              } else if(info.isMeta()) {
                // An argument that is meta but not a goal is still visited as a term, but in a
                // meta sub context.
                final Context pArg = subContext.subMetaContext();
                abort = this.doVisitTerm(arg, pArg);
              } else {
                abort = this.doVisitTerm(arg, subContext);
              }
            }
          } else {
            // Without meta handling the whole goal, subterms included, goes to visitTerm in the
            // goal's own context.
            abort = this.doVisitTerm(goal, context, true); // The goal and all its subterms
          }
        } else {
          abort = this.doVisitTerm(goal, context, false); // Only the goal itself
        }
      }
    }
    return abort;
  }

  /**
   * With PROCESS_CONTINUE the head itself and all its subterms are passed to visitTerm.
   * PROCESS_ABORT returns true, and any other result ends the visit of this head quietly.
   */
  private boolean visitHeadInternal(final Term head, final Context context)
  {
    final Result result = this.visitHead(head, context);
    assert result != null;
    if(result == Result.PROCESS_CONTINUE) {
      return this.doVisitTerm(head, context);
    } else if(result == Result.PROCESS_ABORT) {
      return true;
    } else
      return false;
  }

  /**
   * For M:Head, the head is visited first under module M, then the module term itself is visited.
   * If M is not an atom, the outer module is kept and both parts are flagged invalid and unknown.
   */
  private boolean visitColonHead(final Term head, final Context context)
  {
    final Term moduleArg = head.getArg(0);
    final Term arg2 = head.getArg(1);
    
    final IName outerModule = context.getModule();
    boolean moduleInvalid;
    IName module = outerModule;
    if (Term.isAtom(moduleArg)) {
      moduleInvalid = false;
      module = moduleArg.getName();
    } else {
      moduleInvalid = true;
    }
    final Context innerContext = context.subContext(Context.CONTEXT_MODULE_INVALID|Context.CONTEXT_MODULE_UNKNOWN,
                                                   Context.CONTEXT_MODULE_EXPLICIT|(moduleInvalid ? (Context.CONTEXT_MODULE_INVALID|Context.CONTEXT_MODULE_UNKNOWN) : 0), 
                                                   module);
    if (this.visitPrologTextClauseHead(arg2, innerContext))
      return true;
    return this.doVisitTerm(moduleArg, context.subContext(Context.CONTEXT_MODULE
                                                          | (moduleInvalid ? (Context.CONTEXT_MODULE_INVALID | Context.CONTEXT_MODULE_UNKNOWN) : 0)));
  }
  
  /**
   * Adapts visitTerm to GenericTermVisitor so that term.accept can walk every subterm and pass
   * each one to visitTerm.
   */
  private final AbstractTermVisitor<Context> termVisitor =
    new GenericTermVisitor<Context>()
    {
      public Result visit(Term term, Context context)
      {
        final Result result = PrologTextTermVisitor.this.visitTerm(term, context);
        assert result != null;
        return result;
      }
    };

  /**
   * Dispatches on the top functor. :-/1 and ?-/1 are directives, :-/2 is a clause, -->/2 is a DCG
   * rule and :/2 is a module-qualified text. Anything else is a fact.
   */
  final private boolean doVisitPrologText(final Term textTerm, final Context context)
  {
    final IName name = textTerm.getName();
    final int arity = textTerm.getArity();
    boolean abort;
    if((arity == 1) && (Name.COLON_MINUS.equals(name) || (Name.QUESTIONMARK_MINUS.equals(name)))) {
      abort = this.visitPrologTextDirective(textTerm.getArg(0), textTerm, context);
    } else if(arity == 2 && Name.COLON_MINUS.equals(name)) {
      abort = this.visitPrologTextClause(textTerm.getArg(0), textTerm.getArg(1), textTerm, context);
    } else if(arity == 2 && Name.MINUS_MINUS_GT.equals(name)) {
      abort = this.visitPrologTextDCG(textTerm.getArg(0), 
          textTerm.getArg(1), textTerm, context);
    } else if(arity == 2 && Name.COLON.equals(name)) {
      Term innerTerm = textTerm;
      boolean moduleInvalid; 
      IName innerModule;
      boolean tmpAbort;
      // Peels nested qualifiers one at a time. For a:b:(h:-g), the loop visits a, then b, and then
      // recurses on h:-g with module b, because the innermost qualifier wins.
      do {
        final Term innerModuleTerm = innerTerm.getArg(0);
        if (Term.isAtom(innerModuleTerm)) {
          moduleInvalid = false;
          innerModule = innerModuleTerm.getName();
        } else {
          moduleInvalid = true;
          innerModule = null;
        }
        tmpAbort = doVisitTerm(innerModuleTerm, context
            .subContext(Context.CONTEXT_MODULE
                | (moduleInvalid ? (Context.CONTEXT_MODULE_INVALID | Context.CONTEXT_MODULE_UNKNOWN) : 0), innerModule));
        innerTerm = innerTerm.getArg(1);
      } while (!tmpAbort && Term.isCompound(innerTerm, Name.COLON, 2));
      
      if (tmpAbort) {
        abort = true;
      } else if (innerTerm != null) {
        abort = doVisitPrologText(innerTerm, context.extendContext(
            Context.CONTEXT_MODULE_EXPLICIT | (moduleInvalid ? (Context.CONTEXT_MODULE_INVALID
                | Context.CONTEXT_MODULE_UNKNOWN) : 0),
                innerModule));
      } else {
        abort = false;
      }
    } else {
      // Fact (or implied clause body)
      assert arity != 2 || !PrologCore.isFiniteDomainClauseNeckName(name) || Utils.tellme();
      // A fact is visited as a clause without a body. IMPLIED_BODY lets visitPrologTextClause
      // report the missing body.
      abort = this.visitPrologTextClause(textTerm, null, textTerm, context.extendContext(Context.CONTEXT_IMPLIED_BODY));
    }
    return abort;
  }
  
  /**
   * Visits the head, then either the body or, for facts, the implied body. It stops at the first
   * abort.
   */
  private boolean visitPrologTextClause(final Term head, final Term body, final Term textTerm, final Context context)
  {
    if(this.visitPrologTextClauseHead(head, context))
      return true;
    if(body != null) {
      if(this.visitPrologTextClauseBody(body, context)) {
        return true;
      }
    } else {
      if(context.hasContext(Context.CONTEXT_IMPLIED_BODY))
        if(this.visitPrologTextClauseBodyImplied(context)) {
          return true;
        }
    }
    return false;
  }

  private boolean visitPrologTextClauseBody(final Term body, final Context context)
  {
    return this.doVisitGoal(body, context.subContext(Context.CONTEXT_BODY
                                                    |Context.CONTEXT_CLAUSE
                                                    |Context.CONTEXT_GOAL));
  }

  /**
   * Reports the missing body of a fact to visitGoal as a null goal, but only when visitImpliedBody
   * is set. Only PROCESS_ABORT counts as an abort.
   */
  private boolean visitPrologTextClauseBodyImplied(final Context context)
  {
    if(!visitImpliedBody)
      return false;
    final Result result =
      this.visitGoal(null, context.subContext(Context.CONTEXT_BODY
          |Context.CONTEXT_CLAUSE
          |Context.CONTEXT_GOAL
          |Context.CONTEXT_IMPLIED_BODY));
    assert result != null;
    if(result == Result.PROCESS_ABORT) {
      return true;
    }
    return false;
  }

  /**
   * Head and body are both visited with the DCG flag, which enables the DCG branches of
   * doVisitGoalImpl and visitGoalInternal.
   */
  private boolean visitPrologTextDCG(final Term head, final Term body, final Term textTerm, final Context context)
  {
    final Context dcgContext = context.subContext(Context.CONTEXT_DCG);
    if(this.visitPrologTextClauseHead(head, dcgContext)) {
      return true;
    }
    if(body != null) {
      if(this.visitPrologTextClauseBody(body, dcgContext)) {
        return true;
      }
    } else {
      assert Utils.unexpected();
    }
    return false;
  }

  /**
   * The directive is visited as a goal. Conditional compilation directives (if/1, elif/1, else/0,
   * endif/0) get an extra flag, and initialization/1 gets another.
   */
  private boolean visitPrologTextDirective(final Term directive, final Term textTerm,
                                           final Context context)
  {
    if(directive != null) {
      final int arity = directive.getArity();
      final IName name = directive.getName();
      long extraContext = Context.CONTEXT_DIRECTIVE_BODY | Context.CONTEXT_GOAL;
      if(arity == 1 && Name.IF.equals(name)) {
        extraContext |= Context.CONTEXT_CONDITIONAL_DIRECTIVE;
      } else if(arity == 1 && Name.ELIF.equals(name)) {
        extraContext |= Context.CONTEXT_CONDITIONAL_DIRECTIVE;
      } else if(arity == 0 && Name.ELSE.equals(name)) {
        extraContext |= Context.CONTEXT_CONDITIONAL_DIRECTIVE;
      } else if(arity == 0 && Name.ENDIF.equals(name)) {
        extraContext |= Context.CONTEXT_CONDITIONAL_DIRECTIVE;
      } else if(arity == 1 && Name.INITIALIZATION.equals(name)) {
        extraContext |= Context.CONTEXT_INITIALIZATION;
      }
      return this.doVisitGoal(directive, context
          .subContext(extraContext));
    } else {
      assert Utils.unexpected();
      return false;
    }
  }
  
  /**
   * A null head is skipped. M:Head goes through visitColonHead so the module qualifier is applied
   * to the head.
   */
  private boolean visitPrologTextClauseHead(final Term head, final Context context)
  {
    if(head != null) {
      final Context headContext = context.subContext(Context.CONTEXT_HEAD | Context.CONTEXT_CLAUSE);
      final int arity = head.getArity();
      final IName name = head.getName();

      if((arity == 2) && Name.COLON.equals(name)) {
        if (this.visitColonHead(head, headContext))
          return true;
      } else {
        if(this.visitHeadInternal(head, headContext))
          return true;
      }
    }
    return false;
  }

  /**
   * Implementers override this method to handle visiting goals. A Goal is any
   * term that is part of a predicate body.
   * 
   * @param node
   *          a goal
   * @param context
   *          the context
   * @return abort, continue for all of its primitive sub terms or defer to the
   *         doVisitTerm() method.
   */
  abstract protected Result visitGoal(final Term node, final Context context);

  /**
   * Implementers override this method to handle visiting heads. A head in
   * delivered through this method first. The methods doVisitTerm will be
   * invoked on every primitive term in a head.
   * 
   * @see #visitTerm(Term, Context)
   * @param node
   *          a head
   * @param context
   *          the context
   * @return abort, continue for all of its primitive sub terms or defer to the
   *         doVisitTerm() method.
   */
  abstract protected Result visitHead(final Term node, final Context context);

  /**
   * Implementers override this method to handle visiting every primitive term
   * is a prolog textual term.
   * 
   * @param node
   *          a item from the parsed term
   * @param context
   *          the context it is located in
   * @return result of visitation. Never null.
   */
  abstract protected Result visitTerm(final Term node, final Context context);

  // Configuration
  protected boolean visitControl = false;
  /**
   * When cleared, visitGoalInternal skips argument classification and visits each goal as a whole
   * term.
   */
  protected boolean visitMeta = true;
  /**
   * When set, facts produce a visitGoal call with a null goal.
   */
  protected boolean visitImpliedBody = false;

  /**
   * LinkedList used as a Deque, so push and pop both work at the head and continuations run
   * last-in, first-out.
   */
  private final Deque<Continuation> iStack = new LinkedList<Continuation>();
  
  /**
   * A continuation pushed here runs when the innermost active drain loop reaches it.
   */
  public void push(final Continuation c)
  {
    this.iStack.push(c);
  }

  protected Continuation pop()
  {
    return this.iStack.pop();
  }

  protected int getStackSize()
  {
    return this.iStack.size();
  }

  /**
   * With visitSubTerms the term and all its subterms go through termVisitor by way of term.accept.
   * Otherwise only the term itself is reported, and only PROCESS_ABORT counts as an abort.
   */
  protected boolean doVisitTerm(final Term term, final Context context, boolean visitSubTerms)
  {
    if (visitSubTerms) {
      return term.accept(this.termVisitor, context);
    } else {
      final Result result = this.termVisitor.visit(term, context);
      if(result == Result.PROCESS_ABORT) {
        return true;
      } else {
        return false;
      }
    }
  }

  protected boolean doVisitTerm(final Term term, final Context context)
  {
    return this.doVisitTerm(term, context, true);
  }

  /**
   * Visit a sub goal of the current goal.
   * 
   * @param term
   *          the sub goal
   * @param context
   *          the context
   * @return true to abort traversal
   */
  protected final boolean visitConjunct(final Term term, final Context context)
  {
    // Unlike the comma branch of doVisitGoalImpl, this drains the pushed halves before returning,
    // so both conjuncts have been visited when it returns.
    final int initialSize = this.getStackSize();
    boolean abort = this.visitConjunctImpl(term, context);
    // Drain the stack
    return drainStackToSize(initialSize, abort);
  }

  protected boolean visitConjunctImpl(final Term term, final Context context)
  {
    return this.visitPair(term, context);
  }

  /**
   * Does not drain. The continuations pushed by visitPair run later, in the enclosing doVisitGoal
   * drain loop, once the disjunction branch returns.
   */
  protected final boolean visitDisjunct(final Term term, final Context context)
  {
    return visitDisjunctImpl(term, context);
  }

  protected boolean visitDisjunctImpl(final Term term, final Context context)
  {
    return this.visitPair(term, context);
  }

  /**
   * For a do-loop, the iterator specification is visited as a term and the body as a goal. The
   * body is skipped if the iterator visit aborts.
   */
  protected boolean visitDo(final Term term, final Context context) {
    if (this.doVisitTerm(term.getArg(0), context.subContext(Context.CONTEXT_DO_ITERATOR)))
      return true;
    if (this.doVisitGoal(term.getArg(1), context.subContext(Context.CONTEXT_DO_BODY)))
      return true;
    return false;
  }
  
  /**
   * The second argument is pushed first so that the first is popped and visited first. The second
   * goes through doVisitGoalImpl, so a right-nested chain such as (a,(b,c)) keeps pushing into the
   * same drain loop without raising the depth counter. Returns false because nothing has been
   * visited yet.
   */
  private boolean visitPair(final Term term, final Context context)
  {
    if(term.getArity() >= 1) {
      final Context subContext = context.subContext();
      if(term.getArity() >= 2) {
        this.push(new Continuation() {
          public boolean perform()
          {
            return doVisitGoalImpl(term.getArg(1), subContext);
          }
        });
      }
      this.push(new Continuation() {
        public boolean perform()
        {
          return doVisitGoal(term.getArg(0), subContext);
        }
      });
    }
    return false;
  }

  /**
   * Visits an if-then goal. The condition is visited with local cut flags,
   * the then-part with a plain sub context.
   * 
   * @param term
   *          the if-then goal
   * @param context
   *          the context
   * @return true to abort traversal
   */
  protected boolean visitIfThen(final Term term, final Context context)
  {
    // The then-part is visited only if visiting the condition did not abort.
    if(term.getArity() >= 1) {
      if(this.doVisitGoal(term.getArg(0), context
          .subContext(Context.CONTEXT_LOCAL_CUT | Context.CONTEXT_LOCAL_CUT_BORDER))) {
        return true;
      } else {
        if(term.getArity() >= 2) {
          if(this.doVisitGoal(term.getArg(1), context.subContext())) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Resets the depth counter and the overflow flag, so an instance can be reused for successive
   * text terms. Returns true if any hook or the depth limit aborted the traversal.
   */
  public boolean accept(final Term outer,  IName outerModule)
  {
    iRecursionDepth = 0;
    iStackOverflow = false;
    return this.doVisitPrologText(outer, this.newToplevelContext().subContext(outerModule));
  }
  
  /**
   * Current doVisitGoal nesting depth. It is only maintained when stack overflow protection is on.
   */
  private int iRecursionDepth;
  // Set when the maximum recursion depth was exceeded
  private boolean iStackOverflow;
  
  /**
   * Meaningful after accept: true means a true result from accept came from the depth limit rather
   * than from a hook.
   */
  public boolean isStackOverflow() {
    return iStackOverflow;
  }

}
