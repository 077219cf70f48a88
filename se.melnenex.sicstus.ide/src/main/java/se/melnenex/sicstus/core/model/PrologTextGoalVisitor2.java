/*
 * Walks one Prolog text term (a clause, directive or other top-level text) and reports what it
 * finds to a Recorder. The outer visitor only wires a term and a callback object into the generic
 * pre/post-order traversal. The nested extension gets pre-order callbacks for heads, goals,
 * control constructs, DCG parts, modules, clauses and directives. It turns each callable it is
 * handed into a predicate key, adjusted for arity, module context, builtins and options, and
 * passes it to the recorder as a callee, reference, directive reference or foreign symbol. The
 * CalleesOption set fixed at construction decides which cases are recorded and whether references
 * are resolved.
 */
package se.melnenex.sicstus.core.model;

import java.util.EnumSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.model.PrologModelTextElement.CalleesOption;
import se.melnenex.sicstus.scanner.AbstractPrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor.Context;
import se.melnenex.sicstus.scanner.DirectiveReference;
import se.melnenex.sicstus.scanner.ExternalSymbolReference;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor.Parent;
import se.melnenex.sicstus.scanner.PredRefTerm;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * The traversal itself is done by the superclass; the only behaviour added is the callback object
 * built in the second constructor.
 */
final class PrologTextGoalVisitor2 extends PrePostOrderPrologTextTermVisitor
{
    /**
     * Pre-order callback object that holds no state besides its constructor arguments. Every hook
     * either forwards to the recorder or funnels the term into visitGoalOrHead, and most then call
     * super so the traversal still descends into the term's children.
     */
    private static final class PrePostOrderPrologTextTermVisitorExtension
        extends AbstractPrePostOrderPrologTextTermVisitor
        {
            private final Recorder iRecorder;
            /**
             * Shared key for do/2 in the prolog module, recorded once per do-loop whatever its
             * iterators and body contain.
             */
            private static final IQualifiedFunctorReference PRED_REF_DO_2 = PrologLoadUnitModelManager.makePredicateKey(Name.DO, 2, Name.PROLOG);
            private final PrologLoadUnitModel iModel;
            private static final boolean iVisitHead = true;
            private final EnumSet<CalleesOption> iOptions;
            private final PrologModelElement iElement;
            private final boolean iCollectHeadTerm;
            private final boolean iVisitControl;

            public
            PrePostOrderPrologTextTermVisitorExtension(PrologLoadUnitModel model,
                                                       PrologModelElement element,
                                                       final Recorder recorder,
                                                       EnumSet<CalleesOption> options,
                                                       IProgressMonitor pm)
            {
                assert recorder != null;
                iModel = model;
                iRecorder = recorder;
                // A null options argument becomes an empty set, so every later contains check is
                // safe and behaves as if no option were chosen.
                iOptions = options != null ? options : EnumSet.noneOf(CalleesOption.class);
                iElement = element;
                // When VISIT_CONTROL is set, conjunctions, disjunctions and DCG braces are
                // recorded as callees themselves, in addition to the goals inside them.
                iVisitControl = iOptions.contains(CalleesOption.VISIT_CONTROL);
                // Clause and rule heads are recorded as callees unless ONLY_REACHABLE is set.
                // Their meta-arguments and foreign declarations are still processed either way.
                iCollectHeadTerm = !iOptions.contains(CalleesOption.ONLY_REACHABLE);
            }
            @Override
            public void preGeneralGoal(ITerm term, Parent p)
            {
                visitGeneralGoal(term, p);
            }
            @Override
            public void preGoalColon(ITerm term, Parent p)
            {
                assert Term.isCallable(term, Name.COLON);
                visitGoalOrHead(term, p);
            }
            @Override
            public void preGoalCaret(ITerm term, Parent p)
            {
                assert Term.isCallable(term, Name.CARET);
                visitGoalOrHead(term, p);
            }
            @Override
            public void preDo(ITerm term, ITerm iteratorsTerm, ITerm bodyTerm, Parent p)
            {
                assert Utils.noop();
                // The loop construct itself is recorded before super runs, so its iterators and
                // body are still visited afterwards through preDoIterator and the goal hooks.
                iRecorder.recordCallee(PRED_REF_DO_2, term, p, getUnit());
                super.preDo(term, iteratorsTerm, bodyTerm, p);
            }
            protected void visitGeneralGoal(ITerm term, Parent p)
            {
                Context pc = p.getContext();
                // A term cannot be both inside DCG terminals and inside an ordinary DCG body at
                // the same time.
                assert Utils.invariant(!pc.hasContext(Context.CONTEXT_DCG_TERMINALS) || !pc.hasContext(Context.CONTEXT_DCG));
                // Variables, numbers and other non-callable goals are skipped here, so only terms
                // with a name and arity reach key building.
                if (Term.isCallable(term)) {
                    visitGoalOrHead(term, p);
                }
            }
            @Override
            public void preDoIterator(ITerm term, Parent p)
            {
                // Iterator handling is delegated with the same model and recorder, then super
                // continues into the iterator's own subterms.
                PrologLoadUnitModelManager.processIterator(term, p, getModel(), iRecorder);
                super.preDoIterator(term, p);
            }
            @Override
            public ITerm preCannotProve(ITerm term, Parent p)
            {
                // With NO_REWRITES the hook returns null at once, without recording the goal or
                // calling super. Otherwise the goal is recorded and super's result is returned.
                // The same pattern is used by preOnce and preIf3.
                if (iOptions.contains(CalleesOption.NO_REWRITES)) {
                    return null;
                }
                visitGeneralGoal(term, p);
                return super.preCannotProve(term, p);
            }
            @Override
            public ITerm preClosurePred(ITerm term, Parent p)
            {
                // Unlike the neighbouring hooks, the closure term is never recorded here; only
                // super's result is returned when NO_REWRITES is absent.
                if (iOptions.contains(CalleesOption.NO_REWRITES)) {
                    return null;
                }
                return super.preClosurePred(term, p);
            }
            @Override
            public ITerm preOnce(ITerm term, Parent p)
            {
                if (iOptions.contains(CalleesOption.NO_REWRITES)) {
                    return null;
                }
                visitGeneralGoal(term, p);
                return super.preOnce(term, p);
            }
            @Override
            public ITerm preIf3(ITerm term, ITerm ifTerm, ITerm thenTerm, ITerm elseTerm, Parent p)
            {
                if (iOptions.contains(CalleesOption.NO_REWRITES)) {
                    return null;
                }
                visitGeneralGoal(term, p);
                return super.preIf3(term, ifTerm, thenTerm, elseTerm, p);
            }
            @Override
            public void preDCGBrace(ITerm term, Parent p)
            {
                // The brace wrapper is a callee only under VISIT_CONTROL, but super is always
                // called so the goals inside the braces are visited regardless.
                if (iVisitControl) {
                    visitGoalOrHead(term, p);
                }
                super.preDCGBrace(term, p);
            }
            @Override
            public void preDCGTerminals(ITerm term, Parent term_p)
            {
                // Terminal lists found in a DCG body go straight to the recorder. Terminals in a
                // DCG rule head are handled separately in visitGoalOrHead.
                iRecorder.recordDCGTerminals(term, term_p);
                super.preDCGTerminals(term, term_p);
            }
            @Override
            protected void preConjunctHelper(ITerm term, Parent p) {
                // Same rule as for DCG braces: the ','/2 term is recorded only with VISIT_CONTROL,
                // while its conjuncts are always traversed by super.
                if (iVisitControl) {
                    visitGoalOrHead(term, p);
                }
                super.preConjunctHelper(term, p);
            }

            @Override
            protected void preDisjunctHelper(ITerm term, Parent p) {
                if (iVisitControl) {
                    visitGoalOrHead(term, p);
                }
                super.preDisjunctHelper(term, p);
            }
            /**
             * Core of the visitor. It builds a predicate key from the term's name,
             * context-adjusted arity and module, and decides whether to record it as a callee. It
             * also processes meta-arguments, foreign declarations and evaluable arguments. The
             * parent context decides whether the term is a head or a goal.
             */
            private void visitGoalOrHead(ITerm goalOrClauseHeadOrRuleHead, Parent p)
            {
                Context pc = p.getContext();
                boolean isHead = pc.hasContext(Context.CONTEXT_HEAD);
                // Terms flagged as recovered are ignored completely; nothing is recorded for them.
                if (!Term.isRecovered(goalOrClauseHeadOrRuleHead)) {
                    ITerm goalOrHead;
                    ITerm headTerminals;
                    Parent goalOrHeadParent;
                    // The split happens only for a DCG head that is a ','/2 term. For a pushback
                    // rule such as (a, [x]) --> b, the key is built from a while [x] is kept as
                    // head terminals, and the parent gets a sub-context for the comma term. Any
                    // other head, and every goal, is used whole with no terminals.
                    if (false
                        || !isHead
                        || !pc.hasContext(Context.CONTEXT_DCG)
                        || !Term.isCompound(goalOrClauseHeadOrRuleHead, Name.COMMA, 2)
                        ) {
                        goalOrHead = goalOrClauseHeadOrRuleHead;
                        goalOrHeadParent = p;
                        headTerminals = null;
                    } else {
                        // DCG rule head of the form (Head, Terminals)
                        goalOrHead = goalOrClauseHeadOrRuleHead.getArg(0);
                        headTerminals = goalOrClauseHeadOrRuleHead.getArg(1);
                        goalOrHeadParent = p.subContext(goalOrClauseHeadOrRuleHead);
                    }
                    IName f = goalOrHead.getName();
                    // The context may change the written arity before the key is built, so the
                    // recorded arity can differ from goalOrHead.getArity().
                    int arity = pc.adjustArity(goalOrHead.getArity());
                    IName moduleContext = pc.getModule();
                    IQualifiedFunctorReference predRef = PrologLoadUnitModelManager.makePredicateKey(f, arity, moduleContext);
                    // Expected, not enforced: exactly one of head and goal context is present.
                    assert Utils.expect(isHead
                                        ^ pc.hasContext(Context.CONTEXT_GOAL)
                                        );
                    boolean doNotAddToCallees = false;
                    // Inside a directive body some goals are not ordinary calls. For is/2 a
                    // directive reference is recorded, and the predicate indicator in its first
                    // argument is parsed against the current module. A template indicator is
                    // recorded as a callee and any other as a plain reference, with the goal
                    // itself kept out of the callees.
                    if (pc.hasContext(Context.CONTEXT_DIRECTIVE_BODY)) {
                        if (pc.hasContext(Context.CONTEXT_DIRECTIVE)) {
                            if (Term.isCompound(goalOrClauseHeadOrRuleHead, Name.IS, 2)) {
                                iRecorder.recordOther(DirectiveReference.IS_2_DIRECTIVE_REFERENCE, goalOrHead, goalOrHeadParent, getUnit());
                                // Only a non-null result that carries a term is recorded, so an
                                // indicator that cannot be parsed is silently dropped while is/2
                                // still counts as handled.
                                PredRefTerm predRefTerm = PrologLoadUnitModel.parseIS2PredicateIndicator(goalOrClauseHeadOrRuleHead.getArg(0), moduleContext);
                                if (predRefTerm != null && predRefTerm.getTerm() != null) {
                                    Parent calleeParent = goalOrHeadParent.subContext(Context.CONTEXT_GOAL_EPHEMERAL, predRefTerm.getTerm());
                                    if (predRefTerm.isTemplate()) {
                                        iRecorder.recordCallee(predRefTerm.getPredRef(), predRefTerm.getTerm(), calleeParent, getUnit());
                                    } else {
                                        iRecorder.recordReference(predRefTerm.getPredRef(), predRefTerm.getTerm(), calleeParent, getUnit());
                                    }
                                }
                                doNotAddToCallees = true;
                            } else {
                                DirectiveReference r = null;
                                // Conditional-compilation directives if/1, elif/1, else/0 and
                                // endif/0 become directive references and are kept out of the
                                // callees. Any other directive goal falls through and is recorded
                                // normally.
                                if (Term.isCallable(goalOrClauseHeadOrRuleHead, Name.IF, 1)) {
                                    r = DirectiveReference.IF_1_DIRECTIVE_REFERENCE;
                                } else if (Term.isCallable(goalOrClauseHeadOrRuleHead, Name.ELIF, 1)) {
                                    r = DirectiveReference.ELIF_1_DIRECTIVE_REFERENCE;
                                } else if (Term.isCallable(goalOrClauseHeadOrRuleHead, Name.ELSE, 0)) {
                                    r = DirectiveReference.ELSE_0_DIRECTIVE_REFERENCE;
                                } else if (Term.isCallable(goalOrClauseHeadOrRuleHead, Name.ENDIF, 0)) {
                                    r = DirectiveReference.ENDIF_0_DIRECTIVE_REFERENCE;
                                }
                                if (r != null) {
                                    iRecorder.recordOther(r, goalOrHead, goalOrHeadParent, getUnit());
                                    doNotAddToCallees = true;
                                }
                            }
                        }
                        // Branches below only evaluate assertions and change no state, whether or
                        // not the goal is a meta-closure or initialization goal.
                        if (!pc.hasContext(Context.CONTEXT_META_CLOSURE_GOAL)) {
                            if (pc.hasContext(Context.CONTEXT_INITIALIZATION)) {
                                assert Utils.noop();
                            } else {
                                assert Utils.happens();
                            }
                        } else {
                            // CONTEXT_META_CLOSURE_GOAL
                            if (pc.hasContext(Context.CONTEXT_INITIALIZATION)) {
                                assert Utils.noop();
                            }
                        }
                    }
                    // With no module and an unknown-module context, a goal is replaced by the
                    // builtin's key when the model knows one; otherwise the unqualified key is
                    // kept. Heads keep their key unchanged.
                    if (moduleContext == null && pc.hasContext(Context.CONTEXT_MODULE_UNKNOWN)) {
                        if (!isHead) {
                            IQualifiedFunctorReference bipsRef = getModel().getBuiltinReference(predRef);
                            if (bipsRef != null) {
                                predRef = bipsRef;
                            } else {
                                assert Utils.happens();
                            }
                        } else {
                            assert Utils.tellme();
                        }
                    } else if (!isHead && iOptions.contains(CalleesOption.RESOLVE_REFERENCES)) {
                        IQualifiedFunctorReference resolvedRef = getModel().resolveReference(predRef, null);
                        if (resolvedRef != null) {
                            predRef = resolvedRef;
                        }
                    }
                    Parent calleeParent;
                    // Head and goal get different ephemeral sub-contexts. That parent is passed to
                    // the recorder, the meta-argument step and the evaluable-argument step.
                    if (isHead) {
                        calleeParent = goalOrHeadParent.subContext(Context.CONTEXT_HEAD_EPHEMERAL, goalOrHead);
                        assert Utils.noop();
                    } else {
                        calleeParent = goalOrHeadParent.subContext(Context.CONTEXT_GOAL_EPHEMERAL, goalOrHead);
                        assert Utils.noop();
                    }
                    // Goals are recorded unless handled as a directive above; heads are recorded
                    // only when iCollectHeadTerm allows. DCG head terminals are recorded right
                    // after their head and only in this case, under a terminals sub-context of the
                    // head's parent.
                    if ((!isHead
                         || iCollectHeadTerm
                         )
                        && !doNotAddToCallees
                        ) {
                        iRecorder.recordCallee(predRef, goalOrHead, calleeParent, getUnit());
                        if (headTerminals != null) {
                            assert Utils.invariant(calleeParent.hasContext(Context.CONTEXT_HEAD|Context.CONTEXT_HEAD_EPHEMERAL));
                            assert Utils.invariant(calleeParent.hasContext(Context.CONTEXT_DCG));
                            iRecorder.recordDCGTerminals(headTerminals, calleeParent.subContext(Context.CONTEXT_DCG_TERMINALS));
                        }
                    }
                    // Meta-arguments are processed for every non-recovered head or goal, including
                    // ones not recorded as callees, using the possibly resolved key.
                    PrologLoadUnitModelManager.getMetaArgGoalParts(goalOrHead, getModel(), getElement(), calleeParent, predRef, iRecorder, iOptions);
                    // A foreign_resource/2 head in a known module, outside DCG rules, declares
                    // foreign symbols. For foreign_resource(r, [f, g]) each atom f and g gets an
                    // arity-0 key in the same module. Each is recorded as a foreign symbol and
                    // again as an external symbol reference with no parent. Non-atom list elements
                    // are skipped, and a second argument that is not a list records nothing.
                    if (isHead
                        && Name.FOREIGN_RESOURCE.equals(predRef.getName())
                        && predRef.getArity() == 2
                        && moduleContext != null
                        && !pc.hasContext(Context.CONTEXT_DCG)
                        ) {
                        assert Utils.expect(Term.isCompound(goalOrHead, Name.FOREIGN_RESOURCE, 2));
                        if (Term.isCompound(goalOrHead, Name.FOREIGN_RESOURCE, 2)) {
                            List<ITerm> foreignSymbols = Term.asList(goalOrHead.getArg(1));
                            if (foreignSymbols!=null) {
                                for (ITerm symbolTerm : foreignSymbols) {
                                    IName symbol = Term.getAtomName(symbolTerm);
                                    if (symbol != null) {
                                        IQualifiedFunctorReference symbolRef = PrologLoadUnitModelManager.makePredicateKey(symbol, 0, moduleContext);
                                        iRecorder.recordForeignSymbol(symbolRef,
                                                                      symbolTerm,
                                                                      goalOrHeadParent.subContext(Context.CONTEXT_FOREIGN_SYMBOL_EPHEMERAL),
                                                                      getUnit());
                                        if (true) {
                                            // Also record the symbol as an external symbol reference
                                            IPrologElement element = new ExternalSymbolReference(symbol);
                                            iRecorder.recordOther(element, symbolTerm, null, getModel().getUnit());
                                        }
                                    }
                                }
                            }
                            assert Utils.noop();
                        }
                    } else if (isHead
                               && Name.FOREIGN.equals(predRef.getName())
                               && (predRef.getArity() == 2
                                   || predRef.getArity() == 3
                                   )
                               && moduleContext != null
                               && !pc.hasContext(Context.CONTEXT_DCG)
                               ) {
                        // foreign/2 and foreign/3 heads declare one symbol, taken from the first
                        // argument, under the same module and DCG conditions as
                        // foreign_resource/2.
                        assert Utils.expect(Term.isCompound(goalOrHead, Name.FOREIGN, 2)
                                            || Term.isCompound(goalOrHead, Name.FOREIGN, 3)
                                            );
                            if (Term.isCompound(goalOrHead, Name.FOREIGN, 2)
                                || Term.isCompound(goalOrHead, Name.FOREIGN, 3)
                                ) {
                                ITerm symbolTerm = goalOrHead.getArg(0);
                                IName symbol = Term.getAtomName(symbolTerm);
                                if (symbol != null) {
                                    IQualifiedFunctorReference symbolRef = PrologLoadUnitModelManager.makePredicateKey(symbol, 0, moduleContext);
                                    iRecorder.recordForeignSymbol(symbolRef,
                                                                      symbolTerm,
                                                                      goalOrHeadParent.subContext(Context.CONTEXT_FOREIGN_SYMBOL_EPHEMERAL),
                                                                      getUnit());
                                    if (true) {
                                        // Also record the symbol, with its language if given, as an external symbol reference
                                        IName languageName = Term.getAtomName(goalOrHead.getArity() == 3 ? goalOrHead.getArg(1) : null);
                                        IPrologElement element = new ExternalSymbolReference(symbol, languageName);
                                        iRecorder.recordOther(element, symbolTerm, null, getModel().getUnit());
                                    }
                                }
                                assert Utils.noop();
                            }
                    } else if (isHead
                               && Name.DEFMULTIFILE.equals(predRef.getName())
                               && predRef.getArity() == 1
                               && moduleContext != null
                               && !pc.hasContext(Context.CONTEXT_DCG)
                               ) {
                        // A defmultifile/1 head is matched but adds nothing beyond the callee and
                        // meta-argument steps already done above.
                        assert Utils.noop();
                    }
                    // Evaluable-argument processing runs only for goals that were not handled as
                    // directive references; heads never reach it.
                    if (true
                        && !isHead
                        && !doNotAddToCallees
                        ) {
                        processEvaluableArgs(goalOrHead, calleeParent, predRef, getModel(), iRecorder);
                    }
                }
            }
            /**
             * Every recorder call in this class uses the unit of the model it was built with.
             */
            private IPrologLoadUnitHandle getUnit()
            {
                return getModel().getUnit();
            }

            @Override
            public void preHead(ITerm term, Parent p)
            {
                // Heads reach the same routine as goals; visitGoalOrHead tells them apart by
                // CONTEXT_HEAD in the parent context.
                assert Utils.invariant(p.getContext().hasContext(Context.CONTEXT_HEAD));
                visitGoalOrHead(term, p);
            }

            @Override
            public void preModule(ITerm term, Parent p)
            {
                // Modules are reported only if the recorder asks for them, and only when the term
                // is an atom; other module terms are ignored.
                if (iRecorder.isRecordingModules()) {
                    IName moduleName = Term.getAtomName(term);
                    if (moduleName != null) {
                        iRecorder.recordModule(moduleName, term, p, getUnit());
                    }
                }
            }
            @Override
            public void preClauseHelper(ITerm term, Parent p)
            {
                // Clauses, directives, conditionals and text-level colon terms are forwarded to
                // the recorder as they are. These hooks do not call super.
                iRecorder.recordClause(term, p);
            }
            @Override
            public void preDirective(ITerm term, Parent p)
            {
                iRecorder.recordDirective(term, p);
            }
            @Override
            public void preConditional(ITerm term, Parent p)
            {
                iRecorder.recordConditional(term, p);
            }
            @Override
            public void preTextColon(ITerm term, Parent p)
            {
                iRecorder.recordTextColon(term, p);
            }

            public PrologModelElement
            getElement()
            {
                return iElement;
            }

            public PrologLoadUnitModel
            getModel()
            {
                return iModel;
            }
            /**
             * Reorders the arguments for the manager's static method; the model and recorder are
             * passed in rather than read from fields.
             */
            private boolean
            processEvaluableArgs(ITerm goal, Parent p, IQualifiedFunctorReference predRef, PrologLoadUnitModel model, Recorder recorder)
            {
                return PrologLoadUnitModelManager.processEvaluableArgs(goal, predRef, p, model, recorder);
            }

            public Recorder
            getRecorder()
            {
                return iRecorder;
            }
        };

    /**
     * Convenience form that visits the element's own text term, so element and its text element
     * must be non-null.
     */
    public
    PrologTextGoalVisitor2(PrologLoadUnitModel model,
                           PrologModelElement element,
                           final Recorder recorder,
                           EnumSet<CalleesOption> options,
                           IProgressMonitor pm)
    {
        this(model, element, element.getTextElement().getTerm().getTerm(), recorder, options, pm);
    }

    public
    PrologTextGoalVisitor2(PrologLoadUnitModel model,
                           PrologModelElement element,
                           ITerm textTerm,
                           final Recorder recorder,
                           EnumSet<CalleesOption> options,
                           IProgressMonitor pm)
    {
        // The model is given both to the superclass and to the callback object, so both work
        // against the same load unit. The progress monitor is handed only to the callback object.
        super(model,
              textTerm,
              new PrePostOrderPrologTextTermVisitorExtension(model, element, recorder, options, pm)
              );
    }
}
