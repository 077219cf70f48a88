/*
 * Helper types for a Prolog load-unit model: a walk over the graph of loaded units, records for
 * load-directive parts, a parameter object for visiting the goals of one clause or directive, and
 * a family of problem classes that can turn into quick-fix proposals. The iterator starts at a
 * root model and visits each load unit once, going depth first through each model's loaded models.
 * Every problem class builds its own proposals first and then appends whatever its superclass
 * collects. Several of them use a one-element TermAndUnit array, which they read only when
 * proposals are requested, to find the term and unit a fix applies to.
 */
package se.melnenex.sicstus.core.model;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.graphics.Point;

import se.melnenex.sicstus.core.AbstractWarningPredRef;
import se.melnenex.sicstus.core.CreateDocumentedAsRefactoring;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IError;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.ReplaceTextRefactoring;
import se.melnenex.sicstus.editor.PortraySyntax;
import se.melnenex.sicstus.editor.PrologIndenter;
import se.melnenex.sicstus.editor.PrologSourceViewerConfiguration;
import se.melnenex.sicstus.editor.RefactoringCommandUtil;
import se.melnenex.sicstus.editor.RefactoringCorrectionProposal;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.IVariableReference;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * Shown here with only its nested helper types; it also acts as an ISourceCharsProvider.
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider {
    /**
     * Immutable pair of a parsed term and the load unit it belongs to; the path quick fixes below
     * read it from slot 0 of a holder array.
     */
    private static class TermAndUnit {
        public final Term iTerm;
        public final IPrologLoadUnitHandle iUnit;
        private TermAndUnit(Term term, IPrologLoadUnitHandle unit) {
            iTerm = term;
            iUnit = unit;
        }
        static TermAndUnit create(Term term, IPrologLoadUnitHandle unit) {
            return new TermAndUnit(term, unit);
        }
    }
    /**
     * Visits a root model and every model reachable through loaded models, each load unit at most
     * once, in pre-order depth-first order; cycles among loaded units end because a unit already
     * in the enqueued set is never queued again.
     */
    private static final class LoadedModelsIterator implements Iterator<PrologLoadUnitModel> {
        /**
         * Work stack: the next model to return is always at the front, and newly found models are
         * pushed onto the front.
         */
        final ArrayDeque<PrologLoadUnitModel> todo 
            = new ArrayDeque<PrologLoadUnitModel>();
        /**
         * Units already queued or returned, keyed by unit handle rather than model, so two models
         * for the same unit count as one.
         */
        final HashSet<IPrologLoadUnitHandle> enqueued
            = new HashSet<IPrologLoadUnitHandle>();
        /**
         * When true the walk follows getCurrentLoadedModels, otherwise getLoadedModels.
         */
        private final boolean iCurrent;
        private LoadedModelsIterator(PrologLoadUnitModel root, boolean current) {
            iCurrent = current;
            todo.add(root);
            // The root is marked up front, so a loaded model that loads the root again does not
            // cause it to be returned twice.
            enqueued.add(root.getUnit());
        }

        public boolean hasNext() {
            return !todo.isEmpty();
        }

        /**
         * Pops the front model, queues its unseen loaded models, and returns the popped model;
         * calling it when hasNext is false makes removeFirst throw NoSuchElementException.
         */
        public PrologLoadUnitModel next() {
            PrologLoadUnitModel m = todo.removeFirst();
            PrologLoadUnitModel[] mLoaded = getLoadedModels(m);
            // The children are walked from last to first and each is pushed onto the front, which
            // leaves them in their original order; for loaded models [A, B, C] the pushes go C, B,
            // A, so A is returned next, then A's own children, then B.
            for (int i = mLoaded.length; i-- > 0; ) {
                PrologLoadUnitModel lm = mLoaded[i];
                
                if (enqueued.size() > 300) {
                    // unexpectedly many loaded units
                    assert Utils.noop();
                }
                // HashSet.add returns false for a unit already seen, so duplicates and back edges
                // are dropped here.
                if (enqueued.add(lm.getUnit()))
                    todo.addFirst(lm);
            }
            return m;
        }

        private PrologLoadUnitModel[] getLoadedModels(PrologLoadUnitModel m) {
            // Picks which list of loaded models the walk follows, fixed for the whole walk by the
            // constructor flag.
            if (iCurrent)
                return m.getCurrentLoadedModels();
            else
                return m.getLoadedModels();
        }

        /**
         * The walk is read-only; removing a model through the iterator is not supported.
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }
        
    /***************************************************************
     * Auxiliary classes and interfaces
     ***************************************************************/


    private static class LoadDirectiveParts {
        /**
         * Parts of one load directive, each kept as its own term: the name, the path term (which a
         * flag may allow to be a list), the import and option terms, the raw term and the module
         * context, plus flags for the kind of load.
         */
        final IName 	iName;
        final Term 	iSymbolicPathsTerm;
        final Term	iImportsTerm;
        final Term	iOptionsTerm;
        final Term	iRawTerm;
        final Set<LoadDirectiveFlag>	iFlags;
        final IName		iModContext;
        public LoadDirectiveParts(IName name,
                                  Term symbolicPathsTerm, Term importsTerm,
                                  Term optionsTerm,
                                  Term rawTerm,
                                  Set<LoadDirectiveFlag> flags, 
                                  IName modContext) {
            iName 	      = name;
            iSymbolicPathsTerm = symbolicPathsTerm;
            iImportsTerm = importsTerm;
            iOptionsTerm = optionsTerm;
            iRawTerm     = rawTerm;
            iFlags 	      = flags;
            iModContext = modContext;
        }
    }

    /**
     * Flags carried in LoadDirectiveParts.iFlags, one per kind of load directive or load property.
     */
    static enum LoadDirectiveFlag {
        USE_MODULE, ALLOW_LIST_OF_PATHS, LOAD_FILES, ENSURE_LOADED, INCLUDE, COMPILE, CONSULT, RECONSULT, FULL_STOP, PRELOAD, 
    }

    /**
     * A tab character in the markup of a comment.
     */
    private static final class InvalidTabCharacterInMarkupError extends ErrorWithFormatArgs {
        /**
         * Offset of the tab relative to the start of the comment, not to the document; the
         * absolute offset is the comment offset plus this.
         */
        private final int iTabOffsetInComment;
        private final PrologModelComment iComment;
        private InvalidTabCharacterInMarkupError(int tabOffsetInComment, PrologModelComment comment) {
            // The single format argument names the character that was found.
            super(IProblemRequestor.E_INVALID_CHARACTER_IN_MARKUP, 
                  new Object[] { "tab" });
            this.iTabOffsetInComment = tabOffsetInComment;
            this.iComment = comment;
        } 
        /**
         * Always offered as fixable, even though collectProposals may find no replacement and
         * return only the superclass proposals.
         */
        public boolean isQuickFixable() {
            return true;
        }
        @Override
        public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
            ArrayList<ICompletionProposal> proposals = new ArrayList<>();
            // Stays 0 unless the column can be computed, and 0 means no replacement proposal is
            // made.
            int remainingToNextTabColumn = 0;
            int elementOffset = this.iComment.getOffset();
            IDocument assistDocument = prologAssistContext.getDocument();
            PrologLoadUnitModel assistantModel = prologAssistContext.getModel();
            try {
                // The indenter comes from the comment's own model and contents, so tab width and
                // visual columns follow that model's syntax settings.
                PortraySyntax syntax = PortraySyntax.create(this.iComment.getModel(), this.iComment.getModel().getContentsDocument(), elementOffset);
                final PrologIndenter indenter = syntax.getIndenter();

                // For example, a comment at offset 100 with the tab 7 characters in gives
                // tabOffset 107; if that line starts at 104, the prefix before the tab is 3
                // characters long.
                int tabOffset = elementOffset + this.iTabOffsetInComment;
                IRegion tabLineInfo = assistDocument.getLineInformationOfOffset(tabOffset);
                final int lineOffset = tabLineInfo.getOffset();
                final int linePrefixLength = tabOffset - lineOffset;
                String linePrefix = assistDocument.get(lineOffset, linePrefixLength);
                // The visual column is measured on the text before the tab, so earlier tabs in the
                // same line are expanded by the indenter.
                int visualColumn = indenter.visualColumn(linePrefix, linePrefix.length());
                // The column is used only when the assist context shows the same model and the
                // document text equals the model contents; otherwise the offsets cannot be trusted
                // to point at the tab, and remaining stays 0.
                if (assistantModel == this.iComment.getModel() && this.iComment.getModel().getContents().equals(assistDocument.get())) {
                    remainingToNextTabColumn = PrologLoadUnitModel.remainingToNextTabColumn(visualColumn, indenter.getTabWidth());
                } else {
                    assert Utils.happens();
                }
            } catch (BadLocationException|CoreException e) {
                PluginLog.logError(e);
            }
            // If remainingToNextTabColumn returned 3, the tab would be replaced by three spaces.
            if (remainingToNextTabColumn > 0) {
                // The region is one character long, covering just the tab at its absolute offset.
                final ReplaceTextRefactoring refactoring = new ReplaceTextRefactoring("Replace with spaces", new Region(elementOffset + this.iTabOffsetInComment, 1), " ".repeat(remainingToNextTabColumn), assistantModel, prologAssistContext.getEditor(), assistDocument);
                proposals.add(new RefactoringCorrectionProposal("Replace with spaces", refactoring));
            }
        
            // Superclass proposals come after the tab fix, so the fix is listed first.
            Collections.addAll(proposals, super.collectProposals(prologAssistContext));
            return proposals.toArray(NO_PROPOSALS);
        }        
    }

    /**
     * Debug nicety
     */
    private static final class InitializationState {
        /**
         * Label returned by toString, which is what a debugger shows for the state.
         */
        private final String name;

        public InitializationState(String name) {
            this.name = name;
        }
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Minimal IVariableReference that only carries the variable name it points at.
     */
    private static final class IVariableReferenceImplementation implements
            IVariableReference {
        private final IName iTargetVariableName;
        public IVariableReferenceImplementation(IName variableName) {
            iTargetVariableName = variableName;
        }

        public IName getName() {
            return iTargetVariableName;
        }

    }

    /**
     * Abstraction for referring to model elements.
     */
    public static interface IModelElementIdentifier {
    }

    /**
     * Boolean answers about a term; the boxed return type allows null as a third answer besides
     * true and false.
     */
    private interface IExpressionDescription {
        Boolean isFloat(ITerm x);
        Boolean isInteger(ITerm x);
        Boolean isNumber(ITerm x);
    }

    /**
     * A WeakReference that also keeps a strong reference in its own field, so while this object is
     * reachable and not cleared, the referent is strongly reachable and the garbage collector will
     * not clear it; it can still go wherever a WeakReference is expected.
     */
    private static class HardReference<T> extends WeakReference<T> {
        /**
         * Volatile so that a clear on one thread is seen by get on another.
         */
        private volatile T iReferent;

        public HardReference(T referent) {
            super(referent);
            this.iReferent = referent;
        }

        public HardReference(T referent, ReferenceQueue<? super T> q) {
            super(referent, q);
            this.iReferent = referent;
        }

        @Override
        public T get() {
            // Reads the strong field, not the weak referent, so the result is null only after
            // clear or when constructed with null.
            return iReferent;
        }

        @Override
        public void clear() {
            // Clears both the weak referent and the strong field; clearing only one would let get
            // keep returning the referent.
            super.clear();
            this.iReferent = null;
        }

    }

    /**
     * Carries state to avoid long parameter lists.
     */
    private static final class GoalVisitorParameters {

        /**
         * Progress monitor handed in by the caller, with the sets and problem requestor below; the
         * two predicate sets are the caller's objects, shared and updated across visits, so
         * entries added here stay visible after the visit.
         */
        private final IProgressMonitor pm_;
        private final Set<IQualifiedFunctorReference> undefinedPredicates;
        private final Set<IQualifiedFunctorReference> warnedAboutNondynamicPredicates;
        /**
         * Null until first read; the getter creates an empty BitSet on demand, and bit i set means
         * a warning was already given for argument position i.
         */
        private BitSet iWarnedAboutOutputArgumentPositions; // one bit per argument position

        private final IProblemRequestor problemRequestor;

        /**
         * Starts false and is set only through setHasNonlocalCut.
         */
        private boolean hasNonlocalCut = false;

        // used for modeling first-class goals (meta-arguments) and evaluable functionals
        private HashMap<IName,MetaInfo> headMetaArgs;

        private final PrologModelTextElement modelElement;

        private final ITermVarInfoExtension iTermVarInfo; 

        private final PrologLoadUnitModel iModel;

		private Term iHead;

		// a map for collecting miscellaneous data 
		private HashMap<Object, Object> iMiscMap;

        /**
         * modelElement must not be null; getClause, getDirective and getPredicate depend on it.
         */
        public GoalVisitorParameters(PrologLoadUnitModel model, PrologModelTextElement modelElement, ITermVarInfoExtension termVarInfo, IProgressMonitor pm, Set<IQualifiedFunctorReference> undefinedPredicates, Set<IQualifiedFunctorReference> warnedAboutNondynamicPredicates, IProblemRequestor problemRequestor) {
            iModel = model;
            assert Utils.invariant(modelElement != null);
            this.modelElement = modelElement;
            this.pm_ = pm;
            this.undefinedPredicates = undefinedPredicates;
            this.warnedAboutNondynamicPredicates = warnedAboutNondynamicPredicates;
            this.problemRequestor = problemRequestor;
            // Head meta-args start null and are only present while a clause head is being tested.
            setHeadMetaArgs(null);
            // termVarInfo is expected to be non-null, but a null value is still stored.
            assert Utils.expect(termVarInfo != null);
            iTermVarInfo = termVarInfo;
            // lazy initialization
            iWarnedAboutOutputArgumentPositions = null;
        }

        /**
         * @return The progress monitor to use.
         */
        public IProgressMonitor getProgressMonitor() {
            return pm_;
        }

        /**
         * @return The set of undefined predicates which have been referenced somewhere.
         * 
         */
        public Set<IQualifiedFunctorReference> getUndefinedPredicates() {
            return undefinedPredicates;
        }

        /**
         * Predicates for which we have already warned about a
         * non-dynamic reference, i.e. it is not a good idea to
         * warn again, since the problem which already exists in
         * some loaded unit would be reported for all files. 
         */
        public Set<IQualifiedFunctorReference> getWarnedAboutNondynamicPredicates() {
            return warnedAboutNondynamicPredicates;
        }

        /** Get positions for which an output argument warning has already been emitted
         */
        public BitSet getWarnedAboutOutputArgumentPositions() {
            // Lazy creation means a caller that never asks for it allocates no BitSet; after the
            // first call the same instance is returned and mutated.
            if (iWarnedAboutOutputArgumentPositions == null)
                iWarnedAboutOutputArgumentPositions = new BitSet();
            return iWarnedAboutOutputArgumentPositions;
        }
        /**
         * Replaces the set, including with null, which makes the next get start again from an
         * empty BitSet.
         */
        public void setWarnedAboutOutputArgumentPositions(
                BitSet iWarnedAboutOutputArgumentPositions) {
            this.iWarnedAboutOutputArgumentPositions = iWarnedAboutOutputArgumentPositions;
        }
        /**
         * @return The problem requestor to report problems to.
         */
        public IProblemRequestor getProblemRequestor() {
            return problemRequestor;
        }

        /**
         * 
         * @return True iff parsed a clause or directive that contained a nonlocal cut, i.e. a cut
         * that cut above the local limit of the clause.
         */
        public boolean getHasNonlocalCut() {
            return hasNonlocalCut;
        }

        public void setHasNonlocalCut(boolean hasNonlocalCut) {
            this.hasNonlocalCut = hasNonlocalCut;
        }

        /**
         * Term MetaArgs indexed by var name, during testing a
         * clause head. Allows us to model first-class
         * goals (meta-arguments) and evaluable functionals.
         */
        public HashMap<IName,MetaInfo> getHeadMetaArgs() {
            return headMetaArgs;
        }

        public void setHeadMetaArgs(HashMap<IName,MetaInfo> headMetaArgs) {
            this.headMetaArgs = headMetaArgs;
        }

        /**
         * To get the currently tested clause.
         */
        public PrologModelTextElement getModelElement() {
            return modelElement;
        }

        /** The current term variable info.
         */
        public ITermVarInfoExtension getTermVarInfo() {
            return iTermVarInfo;
        }

        /** If this parameter object is initialized with a PrologModelClause,
         * then return that. Otherwise, return null.
         * 
         * @return The PrologModelClause which has been parsed, or null if this
         * is a parse for a directive.
         */
        public PrologModelClause getClause() {
            // Clause and directive are told apart only by the runtime type of the model element;
            // any other element type makes both getters return null.
            if (getModelElement() instanceof PrologModelClause) {
                return (PrologModelClause) getModelElement();
            } else {
                return null;
            }
        }

        public PrologModelDirective getDirective() {
            if (getModelElement() instanceof PrologModelDirective) {
                return (PrologModelDirective) getModelElement();
            } else {
                return null;
            }
        }
        
        /**
         * @return The predicate this clause belongs to, or null if there is none.
         * 
         */
        public PrologModelPredicate getPredicate() {
            // A directive gives a null clause and so a null predicate.
            PrologModelClause clause = getClause();
            if (clause != null) {
                return clause.getPredicate();
            } else {
                return null;
            }
        }

        /**
         * @return The model which this clause or directive belongs to.
         */
        public PrologLoadUnitModel getModel() {
            return iModel;
        }

        /** Sets the current head term being inspected.
         */
        public void setHead(Term head) {
            this.iHead = head;
        }
        
        public Term getHead() {
            return iHead;
        }

        public HashMap<Object, Object> getMiscMap() {
            // Created on first use and kept, so keys put by one step are seen by later steps of
            // the same visit.
            HashMap<Object, Object> miscMap = this.iMiscMap;
            if (miscMap == null) {
                miscMap = new HashMap<Object, Object>();
                this.iMiscMap = miscMap;
            }
            return miscMap;
        }
    }

    /**
     * Kinds of parameter a format directive can expect.
     */
    enum FormatParamKind {
        FLOAT, INTEGER, PARAM;
    }

    /**
     * Outcomes of evaluating a goal; besides TRUE and FALSE it can be UNKNOWN or ERROR, and the
     * CUT_TRUE and IF_TRUE values name two further true outcomes.
     */
    static enum EvaluationResult {
        TRUE, FALSE, UNKNOWN, ERROR, CUT_TRUE, IF_TRUE
    }
    /**
     * Heuristic path problem that also knows the path term and the candidate units, so it can
     * offer path replacements as well as the define-symbolic-path proposal.
     */
    private static final class Error_E_HEURISTIC_RESOLVE_PATHExtension
    	extends Error_E_HEURISTIC_RESOLVE_PATH {
        private final Term iSymbolicPathTerm;
        private final List<IPrologLoadUnitHandle> iHeuristicElements;
        /**
         * One-element holder whose slot 0 is read only when proposals are collected, so the term
         * and unit can be stored in it after this error has been created.
         */
        private final TermAndUnit[] iTermAndUnitHolder;

        private Error_E_HEURISTIC_RESOLVE_PATHExtension(IError parent,
                                                        Object[] formatArgs,
                                                        String symbolicName,
                                                        String symbolicValue,
                                                        Term symbolicPathTerm,
                                                        List<IPrologLoadUnitHandle> heuristicElements,
                                                        TermAndUnit[] termAndUnitHolder) {
            super(parent, formatArgs, symbolicName, symbolicValue);
            iSymbolicPathTerm = symbolicPathTerm;
            iHeuristicElements = heuristicElements;
            iTermAndUnitHolder = termAndUnitHolder;
        }
        @Override
        public boolean isQuickFixable() {
            // Fixable when there are candidate units, or when the superclass is fixable because
            // both symbolic name and value are set.
            if (iHeuristicElements.isEmpty() && !super.isQuickFixable())
                return false;
            return true;
        }
        
        @Override
        public ICompletionProposal[] collectProposals(final PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
            // Null in slot 0 means no term is known, and then only the superclass proposals are
            // returned.
            TermAndUnit termAndUnit = iTermAndUnitHolder[0];
            List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
            // Path replacements come first, followed by the define-symbolic-path proposal from the
            // superclass.
            if (termAndUnit != null)
                proposals.addAll(pathReplacementProposals(this.iSymbolicPathTerm, 
                                                          this.iHeuristicElements,
                                                          prologAssistContext,
                                                          termAndUnit.iTerm, 
                                                          termAndUnit.iUnit));
            Collections.addAll(proposals, super.collectProposals(prologAssistContext));
            return proposals.toArray(NO_PROPOSALS);
        }        
    }
    
    /**
     * Quick-fix suggestion: Add symbolic path.
     */
    static class Error_E_HEURISTIC_RESOLVE_PATH extends ErrorWithFormatArgs {

        /**
         * When non-null, the quick fix offers a proposal that inserts this name.
         */
        private final String iSymbolicName;
        final String iSymbolicValue;

        private Error_E_HEURISTIC_RESOLVE_PATH(IError parent,
                                               Object[] formatArgs,
                                               String symbolicName,
                                               String symbolicValue) {
            super(parent, formatArgs);
            iSymbolicName = symbolicName;
            iSymbolicValue = symbolicValue;
        }

        @Override
        public boolean isQuickFixable() {
            // Both parts must be set to be fixable here; otherwise the decision goes to
            // ErrorWithFormatArgs.
            if (iSymbolicName != null && iSymbolicValue != null)
                return true;
            else
                return super.isQuickFixable();
        }
        @Override
        public ICompletionProposal[] collectProposals(final PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
            List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
            final String symbolicName = this.iSymbolicName;
            // Without a symbolic name, or without a model in the assist context, no proposal is
            // added here.
            if (symbolicName != null) {
                PrologLoadUnitModel model = prologAssistContext.getModel();
                if (model != null) {
                    // Command proposal that inserts the symbolic name, then selects the path part
                    // of the line so it can be typed over.
                    proposals.add(new AbstractCommandCompletionProposal("Define the symbolic path") {
                            @Override
                            protected void doInsert(IDocument document, int documentOffset, Command command, String commandString) throws BadLocationException {
                                // Pure insertion at the proposal offset; no existing text is
                                // replaced.
                                document.replace(documentOffset, 0, commandString);
                            }

                            @Override
                            protected void postInsert(ISourceViewer viewer,
                                                      IDocument document, int start) {
                                // The selection after insertion is taken as the place the symbolic
                                // name ended up.
                                Point beginningOfSymbolicName = viewer.getSelectedRange();
                                
                                int startOfSymbolicName = beginningOfSymbolicName.x;
                                // The length is taken as y minus x of the selected range.
                                int lengthOfSymbolicName = beginningOfSymbolicName.y - beginningOfSymbolicName.x;
                                try {
                                    IRegion line = document.getLineInformation(document.getLineOfOffset(beginningOfSymbolicName.x));
                                    int startOfLine = line.getOffset();
                                    String lineText =  document.get(startOfLine, line.getOffset() + line.getLength() - startOfLine);
                                    // The line is cut at its first ')' so the path selection stops
                                    // before it; without a ')' the whole line is kept.
                                    int indexOfClosingParen = lineText.indexOf(')');
                                    if (indexOfClosingParen >= 0 && indexOfClosingParen < lineText.length())
                                        lineText = lineText.substring(0, indexOfClosingParen);
                                    // For example, with x 10 and y 15 the length is 5 and the path
                                    // starts at 17, two characters past the name; if the line
                                    // starts at 0 and ')' is at index 20, the path selection has
                                    // length 3.
                                    int startOfSymbolicPath = startOfSymbolicName + lengthOfSymbolicName + 2;
                                    int lengthOfSymbolicPath = startOfLine + lineText.length() - startOfSymbolicPath;
                                    
                                    viewer.setSelectedRange(startOfSymbolicPath, lengthOfSymbolicPath);
                                    viewer.revealRange(startOfSymbolicPath, lengthOfSymbolicPath);
                                } catch (BadLocationException e) {
                                    PluginLog.logError(e);
                                }
                                                              
                            }

                            @Override
                            public Command calculateCommand() {
                                // The command text is just the symbolic name, with arity 0 and no
                                // further data.
                                String symbolicPath = symbolicName;
                                return new Command(symbolicPath, /*arity=*/ 0, null);
                            }
                        });
                }
            }
            // The superclass is expected to offer nothing more; whatever it returns is still
            // appended.
            ICompletionProposal[] superProposals = super.collectProposals(prologAssistContext);
            assert Utils.expect(superProposals != null && superProposals.length == 0);
            Collections.addAll(proposals, superProposals);
            return proposals.toArray(NO_PROPOSALS);
        }

    }
    private static final class ErrorRedefiningMultifilePredicate extends
            AbstractWarningPredRef {

        /**
         * The resolved predicate reference in the other unit, which the multifile declaration
         * proposal is built from.
         */
        private final IQualifiedFunctorReference iResolvedNonLocalPredRef;

        private ErrorRedefiningMultifilePredicate(IError parent,
                                                  IQualifiedFunctorReference predRef, 
                                                  Object[] formatArgs,
                                                  IQualifiedFunctorReference resolvedNonLocalPredRef) {
            super(parent, predRef, formatArgs);
            iResolvedNonLocalPredRef = resolvedNonLocalPredRef;
        }
        @Override
        public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
            List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
            // The helper returns the list to use from here on, so the result is assigned back
            // rather than relying on the old list being changed.
            proposals = addDeclareMultifileProposal(iResolvedNonLocalPredRef, prologAssistContext, proposals);
            Collections.addAll(proposals, super.collectProposals(prologAssistContext));
            return proposals.toArray(NO_PROPOSALS);
        }
    }
    
    private static final class ErrorRedefiningDynamicPredicate extends
            AbstractWarningPredRef {
        private final IQualifiedFunctorReference iResolvedNonLocalPredRef;
        private ErrorRedefiningDynamicPredicate(IError parent,
                                                IQualifiedFunctorReference predRef, 
                                                Object[] formatArgs,
                                                IQualifiedFunctorReference resolvedNonLocalPredRef) {
            super(parent, predRef, formatArgs);
            iResolvedNonLocalPredRef = resolvedNonLocalPredRef;
        }
        @Override
        public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
            List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
            // Same pattern as the multifile case, but the proposal declares the predicate dynamic.
            proposals = addDeclareDynamicProposal(iResolvedNonLocalPredRef, prologAssistContext, proposals);
            
            Collections.addAll(proposals, super.collectProposals(prologAssistContext));
            return proposals.toArray(NO_PROPOSALS);
        }
    }
    
    /**
     * Warning for preload file
     */
    static final class ErrorPreloadPath extends ErrorWithFormatArgs {
        /**
         * Display name used in the proposal label.
         */
        private final String iPrettyName;
        /**
         * Unit opened when the proposal is applied.
         */
        final IPrologLoadUnitHandle iPreloadedUnit;
        
        private ErrorPreloadPath(IError parent, Object[] formatArgs, String prettyName, IPrologLoadUnitHandle preloadedUnit) {
            super(parent, formatArgs);
            iPrettyName = prettyName;
            iPreloadedUnit = preloadedUnit;
        }
    
        @Override
        public boolean isQuickFixable() {
            return true;
        }
        @Override
        public ICompletionProposal[] collectProposals(PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
            List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
            PrologLoadUnitModel model = prologAssistContext.getModel();
            if (model != null) {
                // Applying this proposal opens the preloaded unit in an editor and changes no
                // text, because doInsert is empty; it is offered only when the assist context has
                // a model.
                proposals.add(new AbstractCompletionProposal("Open the preloaded file " + iPrettyName) {
                    @Override
                    protected void doInsert(IDocument document, int documentOffset, Command command, String commandString) throws BadLocationException {
                    }
                    @Override
                    protected void doApply(IDocument document) {
                        // Runs from doApply, so it happens when the user picks the proposal, not
                        // when proposals are listed.
                        PrologModelElement.openInEditor(iPreloadedUnit);
                    }
                });
            }
            ICompletionProposal[] superProposals = super.collectProposals(prologAssistContext);
            assert Utils.expect(superProposals != null && superProposals.length == 0);
            Collections.addAll(proposals, superProposals);
            return proposals.toArray(NO_PROPOSALS);
        }
    }

    /**
     * An undocumented Prolog predicate.
     * We want a quick-fix to add a directive declaring it
     * documented_as/3
     */
    private static final class ErrorMissingDocumentation extends ErrorWithFormatArgs {
        /**
         * Predicate suggested as the one this predicate is documented as; null means no
         * refactoring proposal is made.
         */
        private final IQualifiedFunctorReference iHeuristicDocumenterPredRefOrNull;
        /**
         * Fixed at construction and returned as-is by isQuickFixable, whatever proposals end up
         * being offered.
         */
        private final boolean iQuickFixable;
        private final IQualifiedFunctorReference iPredRef;

        /**
         * predRef is the undocumented predicate; the documenter reference is the candidate it
         * would be declared documented as.
         */
        private ErrorMissingDocumentation(IError parent, Object[] formatArgs, IQualifiedFunctorReference heuristicDocumenterPredRefOrNull, boolean quickFixable, IQualifiedFunctorReference predRef) {
            super(parent, formatArgs);
            iHeuristicDocumenterPredRefOrNull = heuristicDocumenterPredRefOrNull;
            iQuickFixable = quickFixable;
            iPredRef = predRef;
        }

        @Override
        public boolean isQuickFixable() {
            return iQuickFixable;
        }

        @Override
        public ICompletionProposal[] collectProposals(final PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
            List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
            // The refactoring needs both a suggested documenter and a model in the assist context.
            if (iHeuristicDocumenterPredRefOrNull != null) {
                PrologLoadUnitModel model = prologAssistContext.getModel();
                if (model != null) {
                    final IQualifiedFunctorReference documenterPredRef = iHeuristicDocumenterPredRefOrNull;
                    if (documenterPredRef != null) {
                        // The refactoring adds a declaration that iPredRef is documented as the
                        // documenter predicate, in the assist context's editor and document.
                        final CreateDocumentedAsRefactoring refactoring = new CreateDocumentedAsRefactoring(iPredRef, documenterPredRef, model, prologAssistContext.getEditor(), prologAssistContext.getDocument());
                        proposals.add(new RefactoringCorrectionProposal("Declare it documented as " + RefactoringCommandUtil.writeqPredRef(documenterPredRef), refactoring));
                    }
                }
            }
            ICompletionProposal[] superProposals = super.collectProposals(prologAssistContext);
            assert Utils.expect(superProposals != null && superProposals.length == 0);
            Collections.addAll(proposals, superProposals);
            return proposals.toArray(NO_PROPOSALS);
        }

    }

    private static final class ErrorHeuristicResolvePath extends ErrorWithFormatArgs {
        /**
         * Candidate units offered as replacements for the path term; an empty list leaves
         * fixability to the superclass.
         */
        private final List<IPrologLoadUnitHandle> iHeuristicElements;
        private final Term iSymbolicPathTerm;
        private final TermAndUnit[] iTermAndUnitHolder;
        
        
        private ErrorHeuristicResolvePath(IError parent, 
                                          Object[] formatArgs, 
                                          List<IPrologLoadUnitHandle> heuristicElements, 
                                          Term symbolicPathTerm,
                                          TermAndUnit[] termAndUnitHolder) {
            super(parent, formatArgs);
            this.iHeuristicElements = heuristicElements;
            this.iSymbolicPathTerm = symbolicPathTerm;
            this.iTermAndUnitHolder = termAndUnitHolder;

        }

        @Override
        public boolean isQuickFixable() {
            // Same rule as in the symbolic-path extension: fixable with at least one candidate,
            // otherwise only if the superclass says so.
            if (this.iHeuristicElements.isEmpty() && !super.isQuickFixable())
                return false;
            return true;
        }
        
        @Override
        public ICompletionProposal[] collectProposals(final PrologSourceViewerConfiguration.PrologAssistContext prologAssistContext) {
            // Unlike the extension class, slot 0 is passed as-is, possibly null, to the overload
            // that takes the whole TermAndUnit.
            List<ICompletionProposal> proposals = pathReplacementProposals(iTermAndUnitHolder[0], this.iSymbolicPathTerm, this.iHeuristicElements, prologAssistContext);
            ICompletionProposal[] superProposals = super.collectProposals(prologAssistContext);
            assert Utils.expect(superProposals != null && superProposals.length == 0);
            Collections.addAll(proposals, superProposals);
            return proposals.toArray(NO_PROPOSALS);
        }
    }
}
