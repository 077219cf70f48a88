package se.melnenex.sicstus.core.model;
import com.github.krukow.clj_lang.PersistentHashMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.IVariableTerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.scanner.AbstractPrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.CSTNodeDoubleQuotedList;
import se.melnenex.sicstus.scanner.CSTNodeQuotedAtom;
import se.melnenex.sicstus.scanner.CSTNodeSimpleAtom;
import se.melnenex.sicstus.scanner.CSTNodeTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PrePostOrderPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.Problem;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider {

    enum LoadDirectiveFlag {
        USE_MODULE,
        ALLOW_LIST_OF_PATHS,
        LOAD_FILES,
        ENSURE_LOADED,
        INCLUDE,
        COMPILE,
        CONSULT,
        RECONSULT,
        FULL_STOP,
        PRELOAD,
    }

    /**
     * Non-static so that it can pass the enclosing model as the source of the problems it creates;
     * every bare error type it receives is turned into a problem located at one culprit node.
     */
    private final class WrappingProblemReqestorWithDefaultCulprit extends WrappingProblemReqestor {

        private final CSTNodeTerm culprit;

        private WrappingProblemReqestorWithDefaultCulprit(IProblemRequestor parent, Term innerTerm, Term outerTerm) {
            super(parent);
            // The culprit is computed once from the inner and outer terms, so every error reported
            // through this wrapper gets the same anchor.
            this.culprit = culpritCST(innerTerm, outerTerm);
        }

        @Override
        public void acceptProblem(IError errorType) {
            // Errors are silently dropped when there is no culprit or the culprit node came from
            // parser recovery. The assertion requires argument-less error types, since only the
            // type and the location are passed on.
            if (this.culprit != null && ! this.culprit.isRecovered()) {
                assert Utils.invariant(errorType.getNumberOfMessageArguments() == 0);
                acceptProblem(IError.createProblem(errorType, PrologLoadUnitModel.this, this.culprit));
            }
        }

    }

    /**
     * Pure delegate that forwards every call unchanged to the parent; subclasses override only the
     * calls they need to change.
     */
    private static class WrappingProblemReqestor implements IProblemRequestor {

        private final IProblemRequestor parent;

        WrappingProblemReqestor(IProblemRequestor parent) {
            assert Utils.invariant(parent != null) : "The parent must be non-null" ;
            this.parent = parent;
        }

        @Override
        public void beginReporting() {
            this.parent.beginReporting();
        }

        @Override
        public void endReporting() {
            this.parent.endReporting();
        }

        @Override
        public void acceptProblem(Problem problem) {
            this.parent.acceptProblem(problem);
        }

        @Override
        public void acceptProblem(IError error) {
            this.parent.acceptProblem(error);
        }

    }

    /**
     * A utility for mapping character indices in a {@link Term} to the corresponding regions of the source text.
     * For quoted terms, the indices refer to the quoted text, skipping the surrounding quotes.
     */
    public static class TokenCodeSequenceRanges {
        /**
         * Has a null term, so both getRegion methods always return null for it.
         */
        public static final TokenCodeSequenceRanges DUMMY = new TokenCodeSequenceRanges();

        private final Term iTerm;

        private final int iSkipBefore;
        private final int iSkipAfter;

        /** Create a (possibly dummy) TokenCodeSequenceRanges.
         */
        public static TokenCodeSequenceRanges create(Term term) {
            // Null terms and terms produced by parser recovery cannot be mapped, so they get the
            // dummy.
            if (term == null || term.isRecovered())
                return DUMMY;
            CSTNodeTerm cst = term.getCST();
            IRegion r = cst.getRegion();
            final int skipBefore;
            final int skipAfter;
            final IName text;
            // A simple atom has no delimiters. A quoted atom and a double-quoted list skip one
            // character at each end for the quotes; the list takes its text from its first token.
            if (cst instanceof CSTNodeSimpleAtom) {
                skipBefore = 0;
                skipAfter = 0;
                text = cst.getName();
            } else if (cst instanceof CSTNodeQuotedAtom) {
                skipBefore = 1;
                skipAfter = 1;
                text = cst.getName();
            } else if (cst instanceof CSTNodeDoubleQuotedList) {
                skipBefore = 1;
                skipAfter = 1;
                text = cst.getTokens()[0].getName();
            } else
                return DUMMY;
            // Index i maps to source character i only when the text plus delimiters exactly fills
            // the region. For example, a quoted atom of 2 code points needs 1 + 2 + 1 = 4 source
            // characters. Any mismatch yields the dummy, and the assertion expects the source
            // region never to be shorter than the text.
            if (skipBefore + text.codePointCount() + skipAfter != r.getLength()) {
                assert Utils.expect(skipBefore + text.codePointCount() + skipAfter < r.getLength());
                return DUMMY;
            }
            return new TokenCodeSequenceRanges(term, skipBefore, skipAfter);
        }

        /**
         * Constructor.
         *
         * @param outerTerm outer term to translate char indices to, must be non-null
         *
         */
        public TokenCodeSequenceRanges(Term outerTerm, int skipBefore, int skipAfter) {
            // Precondition: a real term and non-negative skip counts; the dummy is the only
            // instance with a null term.
            assert (outerTerm != null && skipBefore >= 0 && skipAfter >= 0);
            this.iTerm = outerTerm;
            this.iSkipBefore = skipBefore;
            this.iSkipAfter = skipAfter;
        }

        /**
         * Constructor for a dummy {@link TokenCodeSequenceRanges}.
         */
        private TokenCodeSequenceRanges() {
            this.iTerm = null;
            this.iSkipBefore = 0;
            this.iSkipAfter = 0;
        }

        /**
         * Retrieve the region of text corresponding to the given index within this instance's underlying {@link Term}.
         *
         * @param  i  the {@code char} index within the underlying {@link Term}
         * @return the region corresponding to the given index, of length 1, or {@code null} if there is none
         */
        public IRegion getRegion(int i) {
            if (iTerm == null)
                return null;
            // The usable span runs from the term offset plus iSkipBefore to its exclusive end
            // minus iSkipAfter. For a quoted atom at offsets 10 to 14 (exclusive), the span is 11
            // to 13: index 0 gives Region(11,1), index 1 gives Region(12,1), and index 2 gives
            // null. Negative indices are not checked.
            final int i0 = iSkipBefore + iTerm.getOffset();
            final int exclusiveEnd = iTerm.getExclusiveEnd() - iSkipAfter;
            if (exclusiveEnd <= i0 + i)
                return null;
            return new Region(i0 + i, 1);
        }

        /**
         * Retrieve the region of text covering the given index range within this instance's underlying {@link Term}.
         *
         * @param  i  the first {@code char} index within the underlying {@link Term}
         * @param  iLast  the exclusive end index
         * @return the region covering the given range, or {@code null} if the range is empty or not mappable
         */
        public IRegion getRegion(int i, int iLast) {
            // Every index in the range must map, or the whole result is null. The region runs from
            // the first index's offset to the exclusive end of the last one. With the 10 to 14
            // atom above, (0,2) gives Region(11,2) and (0,3) gives null.
            if (i >= iLast)
                return null;
            if (iTerm == null)
                return null;
            IRegion tmp;
            tmp = getRegion(i);
            if (tmp == null)
                return null;
            final int offset = tmp.getOffset();
            int rEnd = RegionUtils.exclusiveEnd(tmp);
            for (i = i+1; i < iLast; i++) {
                tmp = getRegion(i);
                if (tmp == null)
                    return null;
                rEnd = RegionUtils.exclusiveEnd(tmp);
            }
            return new Region(offset, rEnd - offset);
        }
    }

    /**
     * One pending unit of work: a load-files directive together with the index of one of its
     * import infos.
     */
    static final class Todo {
        final AbstractPrologModelLoadFilesDirective iLoadingDirective;
        final int iLoadedPathIndex;

        Todo(AbstractPrologModelLoadFilesDirective loadingDirective, int loadedPathIndex) {
            this.iLoadingDirective = Objects.requireNonNull(loadingDirective);
            this.iLoadedPathIndex = loadedPathIndex;
        }

        /**
         * Pushes onto the front of the deque, walking directives and their imports backwards.
         * Afterwards the head of the deque holds the first directive's first import, in source
         * order, ahead of entries already queued. For example, D1 with two imports and D2 with one
         * give D1#0, D1#1, D2#0, followed by the older entries.
         */
        static void enqueueModel(Deque<Todo> todo, PrologLoadUnitModel loadingModel) {
            List<AbstractPrologModelLoadFilesDirective> loadFilesDirectives
                = Arrays.asList(loadingModel.getTextElements()).stream()
                .collect(ArrayList::new,
                         (l,e) -> {
                             // Keeps only load-files directives, preserving text order. The addAll
                             // combiner is used only if the stream is run in parallel.
                             if (e instanceof AbstractPrologModelLoadFilesDirective)
                                 l.add((AbstractPrologModelLoadFilesDirective)e);
                         },
                         ArrayList::addAll);

            for (int j = loadFilesDirectives.size() - 1; j >= 0; j--) {
                AbstractPrologModelLoadFilesDirective loadingDirective = loadFilesDirectives.get(j);
                ImportInfo[] dirInfos = loadingDirective.getImportInfos();
                for (int i = dirInfos.length - 1; i >= 0; i--) {
                    todo.addFirst(new Todo(loadingDirective, i));
                }
            }
        }
    }

    private static final  class TermExpansion {

        /**
         * Variable bindings produced by a successful match of an expander's pattern against a
         * term.
         */
        private final PersistentHashMap<IName,ITerm> iBindings;

        public TermExpansion(PersistentHashMap<IName,ITerm> bindings) {
            this.iBindings = bindings;
        }

    }

    private static final class TermExpander {

        private final ITerm iPattern;
        private final ITerm iExpansion;

        TermExpander(ITerm pattern, ITerm expansion) {
            this.iPattern = pattern;
            this.iExpansion = expansion;
        }

        /**
         * Cheap functor check first: a term whose name or arity differs from the pattern is
         * rejected without attempting a full match. Returns null when either the functor check or
         * TermUtils.match fails; otherwise returns the bindings wrapped in a TermExpansion.
         */
        public TermExpansion expand(Term term, IName module) {
            IName patternName = this.iPattern.getName();
            int patternArity = this.iPattern.getArity();
            if (Term.isCallable(term, patternName, patternArity)) {
                PersistentHashMap<IName,ITerm> bindings = TermUtils.match(this.iPattern, term);
                if (bindings != null) {
                    return new TermExpansion(bindings);
                }
            }
            return null;
        }

        public ITerm getPattern() {
            return this.iPattern;
        }

        public ITerm getExpansion() {
            return this.iExpansion;
        }

    }

    /**
     * Immutable pair of a term and the load unit handle it belongs to; built through create.
     */
    private static class TermAndUnit {
        public final Term iTerm;
        public final IPrologLoadUnitHandle iUnit;

        private TermAndUnit(Term term, IPrologLoadUnitHandle unit) {
            this.iTerm = term;
            this.iUnit = unit;
        }
        static TermAndUnit create(Term term, IPrologLoadUnitHandle unit) {
            return new TermAndUnit(term, unit);
        }
    }

    /**
     * ALL includes both locally and non-locally defined predicates. LOCAL_ONLY excludes non-local
     * ones, and NON_LOCAL_ONLY excludes local ones. Each include method is the negation of the
     * matching exclude method.
     */
    private enum ResolveScope {
        ALL,
        LOCAL_ONLY,
        NON_LOCAL_ONLY,
        ;

        /** Checks wether the scope indicates that predicates defined only locally should be excluded from the resolving.
         *
         * @return {@code true} if this scope indicates that locally defined predicates should be excluded
         */
        public boolean excludeLocal() {
            if (this == NON_LOCAL_ONLY)
                return true;
            return false;
        }

        /** Checks wether the scope indicates that locally defined predicates should be included in the resolving.
         *
         * @return {@code true} if this scope indicates that locally defined predicates should be included
         */
        public boolean includeLocal() {
            return ! excludeLocal();
        }

        /** Checks wether the scope indicates that predicates defined only non-locally should (or rather, can) be excluded from the resolving.
         *
         * @return {@code true} if this scope indicates that non-locally defined predicates should be excluded
         */
        public boolean excludeNonlocal() {
            if (this == LOCAL_ONLY)
                return true;
            return false;
        }

        boolean includeNonlocal() {
            return ! excludeNonlocal();
        }
    }

    enum ReferenceKind {
        HARD,
        WEAK,
        SOFT,
    }

    /**
     * A helper-class for visiting elements of the model in a pre- and post-order fashion.
     * Can be used for analyzing all goals and body-terms without caring for what terms are control-constructs
     * and what terms are goals.
     */
    private final class PrePostGoalVisitor extends PrePostOrderPrologTextTermVisitor implements Runnable {

        private final IProgressMonitor iProgressMonitor;

        private final IName iModuleContext;

        public PrePostGoalVisitor(PrologModelClause clause,
                                  ITermVarInfoExtension termVarInfo,
                                  IProgressMonitor pm,
                                  Set<IQualifiedFunctorReference> undefinedPredicates,
                                  Set<IQualifiedFunctorReference> warnedAboutNondynamicPredicates,
                                  IProblemRequestor problemRequestor)
        {
            // Both public constructors only upcast their argument and delegate, so only clauses
            // and directives can be visited.
            this((PrologModelTextElement)clause, termVarInfo, pm, undefinedPredicates, warnedAboutNondynamicPredicates, problemRequestor);
        }

        public PrePostGoalVisitor(PrologModelDirective directive,
                                  ITermVarInfoExtension termVarInfo,
                                  IProgressMonitor pm,
                                  Set<IQualifiedFunctorReference> undefinedPredicates,
                                  Set<IQualifiedFunctorReference> warnedAboutNondynamicPredicates,
                                  IProblemRequestor problemRequestor)
        {
            this((PrologModelTextElement)directive, termVarInfo, pm, undefinedPredicates, warnedAboutNondynamicPredicates, problemRequestor);
        }

        private PrePostGoalVisitor(PrologModelTextElement modelElement,
                                   ITermVarInfoExtension termVarInfo,
                                   IProgressMonitor pm,
                                   Set<IQualifiedFunctorReference> undefinedPredicates,
                                   Set<IQualifiedFunctorReference> warnedAboutNondynamicPredicates,
                                   IProblemRequestor problemRequestor)
        {
            // The model is the character source, the element's underlying term is what gets
            // walked, and a fresh PrePostGoalTextTermVisitor receives the callbacks. That visitor
            // owns the GoalVisitorParameters that all reports share.
            super(PrologLoadUnitModel.this,
                  modelElement.getTerm().getTerm(),
                  new PrePostGoalTextTermVisitor(modelElement, termVarInfo, pm, undefinedPredicates, warnedAboutNondynamicPredicates, problemRequestor));
            this.iProgressMonitor = pm;
            // Captured once here, so run() always processes the term in the module context the
            // element had at construction.
            this.iModuleContext = modelElement.getModuleContext();
        }

        public GoalVisitorParameters getGoalVisitorParameters() {
            // The cast always holds, because the private constructor always installs a
            // PrePostGoalTextTermVisitor.
            return ((PrePostGoalTextTermVisitor)this.getVisitor()).getGoalVisitorParameters();
        }

        @Override
        protected IProgressMonitor getProgressMonitor() {
            return this.iProgressMonitor;
        }

        @Override
        public void run() {
            // Lets the walk be handed to code that expects a Runnable; it reports problems through
            // the shared parameters and returns nothing.
            process(getModuleContext());
        }

        public IName getModuleContext() {
            return this.iModuleContext;
        }

    }

    /**
     * Turns each pre-order callback into a call on the enclosing model's report methods, passing
     * the walker's context and one shared GoalVisitorParameters. Most callbacks ignore terms that
     * are ITerm but not Term.
     */
    private final class PrePostGoalTextTermVisitor extends se.melnenex.sicstus.scanner.AbstractPrePostOrderPrologTextTermVisitor {

        private final GoalVisitorParameters iGoalVisitorParamers;

        private PrePostGoalTextTermVisitor(PrologModelTextElement modelElement,
                                            ITermVarInfoExtension termVarInfo,
                                            IProgressMonitor pm,
                                            Set<IQualifiedFunctorReference> undefinedPredicates,
                                            Set<IQualifiedFunctorReference> warnedAboutNondynamicPredicates,
                                            IProblemRequestor problemRequestor
                                            )
        {

            // The sets of undefined and already-warned predicates are passed in by reference, so
            // reports made here update state the caller also holds.
            this.iGoalVisitorParamers = new GoalVisitorParameters(PrologLoadUnitModel.this, modelElement, termVarInfo, pm, undefinedPredicates, warnedAboutNondynamicPredicates, problemRequestor);
        }

        public GoalVisitorParameters getGoalVisitorParameters() {
            return this.iGoalVisitorParamers;
        }

        @Override
        public void preDoIterator(ITerm iTerm, PrePostOrderPrologTextTermVisitor.Parent p) {
            if (iTerm instanceof Term) {
                Term term = (Term)iTerm;
                // Each single iterator, as distinct from the whole iterator specification handled
                // below, gets its own warnings in the current context.
                PrologLoadUnitModel.this.reportIteratorWarnings(term, p.getContext(), getGoalVisitorParameters());
            }
        }

        @Override
        public void preDoIteratorsRaw(ITerm term, PrePostOrderPrologTextTermVisitor.Parent p) {
            // Checks the whole iterator specification after the superclass step. The check is
            // skipped for non-callable terms, for terms that are not Term, and inside a meta
            // context.
            super.preDoIteratorsRaw(term, p);
            final boolean inMeta = p.hasContext(AbstractPrologTextTermVisitor.Context.CONTEXT_META);
            if ( ! Term.isCallable(term)) {
                return;
            }
            if ( ! (term instanceof Term) ) {
                return;
            }
            if (inMeta) {
                return;
            }
            final Term iterators = (Term)term;
            List<Term> iteratorsList = new ArrayList<>();
            Deque<Term> todo = new ArrayDeque<>();
            // Right operands are pushed onto the deque while descending left, and pollLast resumes
            // with the most recently deferred one. Both (A,(B,C)) and ((A,B),C) flatten to [A, B,
            // C].
            Term next = iterators;
            // Flatten the comma-separated iterators, left to right
            for (;;) {
                if (! Term.isCompound(next, Name.COMMA, 2)) {
                    iteratorsList.add(next);
                    if ((next = todo.pollLast()) == null)
                        break;
                    continue;
                }
                todo.add(next.getArg(1));
                next = next.getArg(0);
            }
            boolean invalid = false;
            Set<Term> sharedIterators = new LinkedHashSet<>();
            Set<IName> sharedVariableNames = new LinkedHashSet<>();
            for (Term iterator: iteratorsList) {
                final int arity = iterator.getArity();
                final IName iteratorName = iterator.getName();
                // A first scope value below -1 marks the specification invalid and stops all
                // further checks. A value of exactly -1 makes the iterator shared, and its named
                // variables are collected.
                final int[] scope = PrologCore.getDoIteratorScope(iteratorName, arity);
                if (scope[0] < -1) {
                    // XXX Invalid iterator
                    invalid = true;
                    break;
                }
                if (scope[0] == -1) {
                    sharedIterators.add(iterator);
                    // FIXME: use scope indices
                    for (IVariableTerm sharedVariable: Term.namedVariables(iterator)) {
                        // A variable name already collected from a shared iterator, whether the
                        // same one or another, is reported as redundant. Names whose string is
                        // null are not reported.
                        if (!sharedVariableNames.add(sharedVariable.getName())) {
                            if (sharedVariable.getName().getString() != null) {
                                PrologLoadUnitModel.this.reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_REDUNDANT_ITERATOR_PARAMETER, sharedVariable.getName().getString()), sharedVariable, this.getGoalVisitorParameters().getProblemRequestor());
                            }

                        }
                    }
                }
            }
            if (invalid) {
                // XXX Invalid iterators
                return;
            }
            // Second pass over all iterators, run only when every iterator was valid. The map
            // remembers the first iterator that introduced each input-local variable name.
            Map<IName, ITerm> inputLocalVariableNames = new LinkedHashMap<>();
            for (Term iterator: iteratorsList) {
                for (Term inputArg: addIteratorInputLocals(iterator, new ArrayList<Term>())) {
                    ITerm oldIterator;
                    if (Term.isNonAnonymousVariable(inputArg)) {
                        // An iteration-specific input variable may not also appear among the
                        // shared variables. A null name string is reported as the empty string.
                        if (sharedVariableNames.contains(inputArg.getName()))
                            PrologLoadUnitModel.this.reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_SHARED_ITERATION_SPECIFIC_PARAMETER, Utils.expectNonNull(inputArg.getName().getString()) != null ? inputArg.getName().getString() : ""), inputArg, this.getGoalVisitorParameters().getProblemRequestor());
                        // putIfAbsent returns the earlier iterator when another iterator already
                        // introduced the same input-local name. The later occurrence is then
                        // reported as reused, and the first one keeps its entry.
                        if ((oldIterator = inputLocalVariableNames.putIfAbsent(inputArg.getName(), iterator)) != null) {
                            // XXX Needs multiple anchors for all occurrences of this variable
                            PrologLoadUnitModel.this.reportLateError(new ErrorWithFormatArgs(IProblemRequestor.E_REUSED_ITERATION_SPECIFIC_PARAMETER, Utils.expectNonNull(inputArg.getName().getString()) != null ? inputArg.getName().getString() : ""), inputArg, this.getGoalVisitorParameters().getProblemRequestor());
                        }

                    }
                }
            }
        }

        @Override
        public void preGeneralGoal(ITerm term, PrePostOrderPrologTextTermVisitor.Parent p) {
            // Null goals are skipped; every other goal, control construct or not, is checked in
            // its context.
            if (term != null)
                PrologLoadUnitModel.this.reportGoalWarnings(term, p.getContext(), getGoalVisitorParameters());
        }

        @Override
        public void preDCGTerminals(ITerm term, PrePostOrderPrologTextTermVisitor.Parent p) {
            // DCG terminals receive the same goal checks as ordinary goals; a null term is
            // expected never to arrive, and is skipped if it does.
            assert Utils.expect(term != null);
            if (term != null)
                PrologLoadUnitModel.this.reportGoalWarnings(term, p.getContext(), getGoalVisitorParameters());
        }

        @Override
        public void preModule(ITerm term, PrePostOrderPrologTextTermVisitor.Parent p) {
            // Module-qualifier terms are checked only when they are Term instances.
            if (term instanceof Term)
                PrologLoadUnitModel.this.reportModuleWarnings((Term)term, p.getContext(), getGoalVisitorParameters());
        }

        @Override
        public void preHead(ITerm iTerm, PrePostOrderPrologTextTermVisitor.Parent p) {
            // Clause heads are checked only when they are Term instances; the context tells the
            // report method where the head occurs.
            if (iTerm instanceof Term) {
                Term term = (Term)iTerm;
                PrologLoadUnitModel.this.reportHeadWarnings(term, p.getContext(), getGoalVisitorParameters());
            }
        }

    }
}
