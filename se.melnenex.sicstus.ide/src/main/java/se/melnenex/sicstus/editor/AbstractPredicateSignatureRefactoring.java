/*
 * Base for Eclipse LTK refactorings that change a Prolog predicate across load units. It finds the
 * predicate's heads, calls and Name/Arity references, decides which predicates and files are
 * affected, and turns the text edits a subclass computes into one composite change. The calls must
 * come in order. First, checkFinalConditions(Set, status, monitor) searches with
 * ReferenceCollector2 into a TupleCollector, widens the affected predicates to a fixed point,
 * prunes the per-unit tuples and stores them in iUnitsTuples only when no fatal error arose. Next,
 * ensureUnitsEdits passes those tuples to the subclass's computeUnitsEdits and keeps the result in
 * iUnitsEdits. Last, createChange reads both maps to build one TextFileChange per writable unit;
 * all steps report into one shared RefactoringStatus, and a fatal entry stops the later steps.
 */
package se.melnenex.sicstus.editor;

import static se.melnenex.sicstus.utils.Utils.expect;
import static se.melnenex.sicstus.utils.Utils.happens;
import static se.melnenex.sicstus.utils.Utils.ignore;
import static se.melnenex.sicstus.utils.Utils.invariant;
import static se.melnenex.sicstus.utils.Utils.noop;
import static se.melnenex.sicstus.utils.Utils.tellme;
import static se.melnenex.sicstus.utils.Utils.unexpected;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;

import se.melnenex.sicstus.core.CallableTerm;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.NumberTerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.TermSelector;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.core.model.PrologModelClause;
import se.melnenex.sicstus.core.model.PrologModelDirective;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.core.model.PrologModelTerm;
import se.melnenex.sicstus.core.model.PrologModelTextElement;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.IReferenceVisitor2;
import se.melnenex.sicstus.scanner.ITextLocated;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.ReferenceCollector2;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Writer;
import se.melnenex.sicstus.ui.utils.RegionUtils;

/**
 * Subclasses supply getName, both public condition checks, checkAffected, computeUnitsEdits and
 * getChangeName; the protected overloads that take an explicit status do the shared work. Results
 * of a checkFinalConditions run stay in iUnitsTuples and iUnitsEdits until a later run replaces
 * them, and the search-scope preferences are read once in the constructor.
 */
public abstract class AbstractPredicateSignatureRefactoring extends RenameRefactoring {

    /**
     * Zero-length arrays used as the type argument of toArray, and returned by pruneTupleOverlaps
     * when the models of a unit disagree.
     */
    private static final Tuple[] NO_TUPLES_ARRAY = new Tuple[0];
    private static final IPrologLoadUnitHandle[] NO_UNITS_ARRAY = new IPrologLoadUnitHandle[0];
    
    /**
     * Visitor handed to ReferenceCollector2.visitReferences, once for each name/arity key. Across
     * all those runs it gathers every predicate reported as matching and every occurrence, so one
     * collector holds the union of the whole search.
     */
    protected static class TupleCollector implements IReferenceVisitor2 {
        
        @Override
        public void found(PrologModelPredicate matchingPredicate, IProgressMonitor monitor) {
            getAllMatchingPredicates().add(matchingPredicate);
        }

        /**
         * Template terms (heads and calls) become CallTuples and reference terms become RefTuples,
         * so later code can tell a clause head from a Name/Arity mention through isRefTuple.
         */
        @Override
        public void found(ElementTerm[] templateTerms, ElementTerm[] referenceTerms, IProgressMonitor monitor) {
            for (ElementTerm templateTerm : templateTerms) {
                getAllTuples().add(Tuple.createCallTuple(templateTerm));
            }
            for (ElementTerm referenceTerm : referenceTerms) {
                getAllTuples().add(Tuple.createRefTuple(referenceTerm));
            }
        }

        /**
         * A set, so a predicate reported by several searches is kept once.
         */
        private final Set<PrologModelPredicate> iAllMatchingPredicates = new HashSet<PrologModelPredicate>();
        
        /**
         * A list with no de-duplication; tuples stay in callback order, and computeAffected may
         * later remove the non-local ones in place.
         */
        private final List<Tuple> iAllTuples = new ArrayList<>();

        public Set<PrologModelPredicate> getAllMatchingPredicates() {
            return iAllMatchingPredicates;
        }

        public List<Tuple> getAllTuples() {
            return iAllTuples;
        }
        
    }
    
    /**
     * One found occurrence of the searched predicate, captured with everything needed later
     * without a new lookup: the term, its qualified reference, the enclosing clause or directive,
     * that element's model and unit, and the path from the element's root term down to the term.
     * Tuple does not override equals or hashCode, so the HashSets and removeAll calls below
     * compare tuples by identity.
     */
    protected static abstract class Tuple {
        
        /**
         * NOTE: These may originate from *any* load unit in a project
         * containing iLocalUnit...
         */
        
        private final ITerm iTerm;
        /**
         * Taken from the element's model, so tuples from different models of the same file share a
         * unit but differ in getModel.
         */
        private final IPrologLoadUnitHandle iUnit;
        private final IQualifiedFunctorReference iRef;
        private final PrologLoadUnitModel iModel;
        private final PrologModelTextElement iElement;
        /**
         * Built in the constructor with requireNonNull, so a term that cannot be found inside its
         * own element fails with NullPointerException before any field is set.
         */
        private final TermSelector iPathToTerm;
        
        /**
         * Factory for head or call occurrences; isRefTuple is false for these.
         */
        public static Tuple createCallTuple(IReferenceVisitor2.ElementTerm templateTerm) {
            return new CallTuple(templateTerm);
        }
        
        /**
         * Factory for occurrences written as Name/Arity; isRefTuple is true, and the constructor
         * checks the term's shape.
         */
        public static Tuple createRefTuple(IReferenceVisitor2.ElementTerm referenceTerm) {
            return new RefTuple(referenceTerm);
        }
        
        private static class CallTuple extends Tuple {
            public CallTuple(IReferenceVisitor2.ElementTerm templateTerm) {
                super(templateTerm);
            }

            @Override
            public boolean isRefTuple() {
                return false;
            }
        }
        
        private static class RefTuple extends Tuple {
            public RefTuple(IReferenceVisitor2.ElementTerm referenceTerm) {
                super(referenceTerm);
                // These checks run only with assertions enabled: the term must be a '/' with two
                // arguments, an atom name and an arity of at least zero. intValue falls back to
                // -1, so a non-integer arity such as foo/bar fails the third check.
                assert invariant(Term.isCallable(this.getTerm(), Name.SLASH, 2));
                assert invariant(Term.isAtom(this.getTerm().getArg(0)));
                assert invariant(Term.intValue(this.getTerm().getArg(1), -1) >= 0);
            }
            
            @Override
            public boolean isRefTuple() {
                return true;
            }
        }
        
        /**
         * The path is computed first, against the element's own root term, so the lookup fails
         * before the other fields are filled in.
         */
        protected Tuple(IReferenceVisitor2.ElementTerm elementTerm) {
            ITerm term = elementTerm.getTerm();
            final PrologModelTextElement element = elementTerm.getElement();
            iPathToTerm = Objects.requireNonNull(TermUtils.pathTo(element.getTerm().getTerm(), term));
            iTerm = term;
            iRef = elementTerm.getReference();
            iElement = element;
            iModel = iElement.getModel();
            iUnit = iModel.getUnit();
        }
        
        public abstract boolean isRefTuple();
        
        public ITerm getTerm() {
            return iTerm;
        }
        
        public IPrologLoadUnitHandle getUnit() {
            return iUnit;
        }
        
        public IQualifiedFunctorReference getRef() {
            return iRef;
        }
        
        public PrologLoadUnitModel getModel() {
            return iModel;
        }
        
        /**
         * The predicate is not cached: each call asks the model again, and toString pays for that
         * lookup too.
         */
        public PrologModelPredicate getPredicate() {
            return getPredicate(null);
        }
        
        /**
         * Resolves the stored reference in the tuple's own model, so the same reference can
         * resolve to different predicates in different models; null means it is undefined there.
         */
        public PrologModelPredicate getPredicate(IProgressMonitor nullable) {
            return getModel().getPredicate(getRef(), nullable);
        }
        
        public PrologModelTextElement getElement() {
            return iElement;
        }
        
        public TermSelector getPathToTerm() {
            return iPathToTerm;
        }
        
        /**
         * Skips null parts and ends with the predicate without a trailing separator; building the
         * string runs a predicate lookup.
         */
        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("Tuple [");
            if (getTerm() != null)
                builder.append("getTerm()=").append(getTerm()).append(", ");
            if (getUnit() != null)
                builder.append("getUnit()=").append(getUnit()).append(", ");
            if (getRef() != null)
                builder.append("getRef()=").append(getRef()).append(", ");
            if (getModel() != null)
                builder.append("getModel()=").append(getModel()).append(", ");
            if (getPredicate() != null)
                builder.append("getPredicate()=").append(getPredicate());
            builder.append("]");
            return builder.toString();
        }
        
    }

    /**
     * This is the load unit that we refactor from
     */
    private final PrologLoadUnitModel iLocalModel;

    /**
     * The clause or directive the refactoring was started from; isRecovered checks whether its
     * term was recovered from a syntax error.
     */
    private final PrologModelTextElement iLocalTextElement;
    
    /**
     * Copied from iLocalModel in the constructor. In local-only mode it is the one unit that
     * tuples, affected units and changed files are limited to.
     */
    private final IPrologLoadUnitHandle iLocalUnit;
    
    /**
     * The predicate being refactored, used to look up the local definition and as the default
     * single reference to refactor.
     */
    private final IQualifiedFunctorReference iPredRef;
    
    /**
     * When true, the project search is not widened, tuples from other units are dropped, and only
     * the local unit is changed.
     */
    private boolean iLocalOnly;
    
    private boolean iFormatAffectedCode;

    /**
     * Null until a checkFinalConditions run ends without a fatal error; it then maps each affected
     * unit to its sorted, de-duplicated tuples. ensureUnitsEdits, createChange and getUnits all
     * require it to be set.
     */
    private Map<IPrologLoadUnitHandle, Tuple[]> iUnitsTuples;
    
    /**
     * @param localModel
     * @param localTextElement
     * @param localTerm
     * @param predRef
     */
    public AbstractPredicateSignatureRefactoring(PrologLoadUnitModel localModel, PrologModelTextElement localTextElement,
                                                 PrologModelTerm localTerm /* indexTerm */, IQualifiedFunctorReference predRef) {
        // localTerm is only checked for null and in asserts: it must belong to localTextElement,
        // which in turn must belong to localModel.
        super();
        iLocalModel = Objects.requireNonNull(localModel);
        iLocalTextElement = Objects.requireNonNull(localTextElement);
        iLocalUnit = localModel.getUnit();
        iPredRef = Objects.requireNonNull(predRef);
        Objects.requireNonNull(localTerm);
        assert ignore(localTerm);
        assert invariant(localTerm.getParentClause() == localTextElement || localTerm.getParentDirective() == localTextElement);
        assert invariant(localModel == localTextElement.getModel());
        // getOriginalName reads iPredRef, so this check must come after the field is set.
        assert !(getPredRef() == null || getPredRef().getName() == null || getOriginalName() == null);
        // Both result maps start empty, so createChange cannot run before the condition checks
        // fill them.
        iUnitsEdits = null;
        iUnitsTuples = null;
        setLocalOnly(false);
        // Preferences are read once here; later preference changes do not affect this instance.
        // iSearchAllProjects must be set first because the next statement reads it.
        iSearchAllProjects = Plugin.getDefault().getPreferenceStore().getBoolean("P_REFACTOR_SEARCH_IN_ALL_PROJECTS");
        // Searching reference projects is forced on when the search covers all projects or when
        // changes in reference projects are allowed, so units that may be changed are also
        // searched.
        iSearchInReferenceProjects = isSearchAllProjects()
                ||
                getPerformChangeInReferenceProject()
                ||
                Plugin.getDefault().getPreferenceStore().getBoolean("P_REFACTOR_SEARCH_IN_REFERENCE_PROJECT");
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.ltk.core.refactoring.Refactoring#getName()
     */
    @Override
    public abstract String getName();

    /* (non-Javadoc)
     * @see org.eclipse.ltk.core.refactoring.Refactoring#checkInitialConditions(org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public abstract RefactoringStatus checkInitialConditions(IProgressMonitor pm) throws CoreException;
    
    /**
     * Adds a non-fatal error only if the status has no error yet, so the syntax-error notice
     * appears at most once. getForcePreview uses the same test to force the preview.
     */
    protected RefactoringStatus checkInitialConditions(final RefactoringStatus status,
                                                       IProgressMonitor monitor
                                                       ) {
        if (isRecovered()) {
            mergeNewError(status, "The refactoring may be incomplete or incorrect due to syntax errors. Please preview the changes.");
        }
        return status;
    }
    
    /**
     * Returns true so it can be used inside expressions or asserts. When the condition fails, the
     * exception actually comes from Eclipse's Assert.isTrue inside internalError, despite the
     * CoreException in the signature.
     */
    protected static boolean mustHold(boolean cond, String msg) throws CoreException {
        if (!cond) {
            throw internalError(msg);
        }
        return true;
    }

    /**
     * Same check with the generic "Internal error" message.
     */
    protected static boolean mustHold(boolean cond) throws RuntimeException {
        if (!cond) {
            throw internalError();
        }
        return true;
    }

    protected static RuntimeException internalError() {
        return internalError("Internal error");
    }

    /**
     * Assert.isTrue(false, msg) throws Eclipse's AssertionFailedException, so callers who write
     * throw internalError(...) get that exception and the null return is not reached normally.
     */
    protected static RuntimeException internalError(String msg) {
        assert unexpected();
        Assert.isTrue(false, msg);
        return null;
    }

    /**
     * Null-safe: a missing predicate counts as undefined, and otherwise the model's
     * isDefined(false) decides.
     */
    protected boolean isDefined(PrologModelPredicate pred) {
        if (pred == null || !pred.isDefined(false)) {
            return false;
        }
        return true;
    }

    /**
     * May be null for units that belong to no workspace file.
     */
    protected IFile getLocalFile() {
        return getLocalUnit().getFile();
    }
    
    /**
     * Builds the term Name/Arity and writes it with writeq quoting. A predicate foo of arity 2
     * becomes the text foo/2, with the name quoted when it needs quotes, for use in user-facing
     * messages.
     */
    private String writeqToString(IQualifiedFunctorReference predRef) {
        CallableTerm refTerm = CallableTerm.create(Name.SLASH,
                                                      CallableTerm.create(predRef.getName()),
                                                      NumberTerm.create(predRef.getArity()));
        String refAsString = new Writer().writeq(refTerm);
        return refAsString;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.ltk.core.refactoring.Refactoring#checkFinalConditions(org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public abstract RefactoringStatus checkFinalConditions(IProgressMonitor monitor) throws CoreException;
    
    /**
     * Shared final check. A null referencesToRefactor falls back to getReferencesToRefactor. On
     * success it leaves iUnitsTuples set; on a fatal error it leaves it null.
     */
    protected RefactoringStatus checkFinalConditions(Set<IQualifiedFunctorReference> referencesToRefactor, //  nullable
                                                     final RefactoringStatus status,
                                                     IProgressMonitor monitor
                                                     ) throws CoreException {
        
        // Starts with 100 work units; after the first lookup the remaining work is set to one unit
        // per reference plus 100, and later to 100 again.
        SubMonitor pm = SubMonitor.convert(monitor, 100);
        
        // The predicate being refactored must be defined in the local model; otherwise mustHold
        // throws instead of returning a status.
        PrologModelPredicate localPred = getLocalModel().getPredicate(getPredRef(), pm.split(1));
            
        mustHold(isDefined(localPred));
        
        // The default is a singleton of iPredRef, or an empty set if the status is already fatal.
        if (null == referencesToRefactor) {
            referencesToRefactor = getReferencesToRefactor(status);
        }

        // In local-only mode the predicate must have a clause or directive in the local unit;
        // otherwise the refactoring stops with a fatal status naming it as Name/Arity.
        if (isLocalOnly() && !predicateUnits(localPred).contains(getLocalUnit())) { // paranoia
            assert tellme();
            return mergeFatal(status, new StringBuilder()
                    .append("the predicate ")
                    .append(writeqToString(getPredRef()))
                    .append(" is not defined in this file.")
                    .toString());
        }
        
        // Builtin: stop
        
        for (IQualifiedFunctorReference ref : referencesToRefactor) {
            // A single builtin among the references stops everything before any search, since
            // builtins cannot be edited.
            if (getBuiltinReference(ref) != null) {
                return mergeFatal(status, new StringBuilder()
                        .append("Cannot modify builtin predicate ")
                        .append(writeqToString(ref))
                        .append(".")
                        .toString());
            }
        }
        
        // Local definitions: iPredRef + alternate arities
        
        final IProject localProject = PrologCore.getUnitWorkspaceProject(getLocalUnit());
        
        // For each reference defined locally, this collects the reference, its predicate, and a
        // search key built from the predicate's name and arity with a null module, so the later
        // search is by name/arity and ignores modules.
        final Set<IQualifiedFunctorReference> matchingDefinedRefs = new HashSet<>();
        final Set<PrologModelPredicate> localDefinitions = new HashSet<>();
        final Set<IQualifiedFunctorReference> matchingNameArities = new HashSet<>();
        
        pm.setWorkRemaining(100 + referencesToRefactor.size());
        
        for (IQualifiedFunctorReference referenceToRefactor : referencesToRefactor) {
            PrologModelPredicate localRefPred = getLocalModel().getPredicate(referenceToRefactor, pm.split(1));
            if (localRefPred != null) {
                localDefinitions.add(localRefPred);
                matchingDefinedRefs.add(referenceToRefactor);
                matchingNameArities.add(PrologLoadUnitModelManager.makePredicateKey(localRefPred.getName(), localRefPred.getArity(), null));
            } else {
                // References not defined locally are expected to be builtins; they get no search
                // key and are not searched.
                assert expect(getBuiltinReference(referenceToRefactor) != null);
            }
        }
        
        // The starting predicate must be among the local definitions, so referencesToRefactor has
        // to include iPredRef or a reference that resolves to the same predicate.
        mustHold(localDefinitions.contains(localPred)); 
        
        pm.setWorkRemaining(100);
        
        // The local unit's project is always searched if it has one; units outside any project add
        // nothing here.
        Set<IProject> searchedProjects = new HashSet<>();
        if (null != localProject) {
            searchedProjects.add(localProject);
        }
        
        // Outside local-only mode the scope grows to each local definition's projects plus either
        // every accessible project or their related projects, depending on the preferences.
        if (!status.hasFatalError() && !isLocalOnly()) {
            searchedProjects.addAll(searchedProjects(localDefinitions, status));
        }
        
        if (status.hasFatalError()) {
            return status;
        }
        
        // Runs the search and the affected-set analysis with one work unit; warnings and errors go
        // into status.
        final Affected affected = computeAffected(localDefinitions,
                                                  matchingNameArities,
                                                  searchedProjects,
                                                  status,
                                                  pm.split(1)
                                                  );
        
        final Map<IPrologLoadUnitHandle, Tuple[]> unitsTuples = affected.getUnitsTuples();

        // Checks that every clause and directive of the starting predicate was seen by the search;
        // only that predicate is verified.
        if (!status.hasFatalError()) {
            status.merge(verifyPredicateHasBeenUpdated(localPred, unitsTuples, pm.split(1)));
        }
        
        // The field is cleared first, so a fatal result from this run can never leave tuples from
        // an earlier run in place.
        iUnitsTuples = null; // paranoia
        if (!status.hasFatalError()) {
            assert invariant(unitsTuples != null);
            iUnitsTuples = unitsTuples;
        }
        // Afterwards the field is null exactly when the status is fatal, which ensureUnitsEdits
        // and createChange rely on.
        assert invariant(status.hasFatalError() == (iUnitsTuples == null));
        
        return status;
        
    }
    
    /**
     * Null until ensureUnitsEdits succeeds; createChange and getUnitEdits read edits from here by
     * unit.
     */
    private Map<IPrologLoadUnitHandle, List<TextEdit>> iUnitsEdits;

    // Computes the text edits of each affected load unit from the collected tuples.
    protected RefactoringStatus ensureUnitsEdits(final RefactoringStatus status,
                        IProgressMonitor monitor
                        ) throws CoreException
    {

        // Requires a prior successful checkFinalConditions, since mustHold throws if no tuples are
        // stored.
        SubMonitor pm = SubMonitor.convert(monitor, 1);
        
        Map<IPrologLoadUnitHandle, List<TextEdit>> unitsEdits;
        
        if (!status.hasFatalError()) {
            Map<IPrologLoadUnitHandle, Tuple[]> unitsTuples = getUnitsTuples();
            mustHold(unitsTuples != null);
            unitsEdits = computeUnitsEdits(unitsTuples, status, pm.split(1));
        } else {
            unitsEdits = null;
        }

        // A fatal status raised by computeUnitsEdits itself also discards the edits, so
        // iUnitsEdits is non-null only after a clean run.
        if (status.hasFatalError()) {
            unitsEdits = null;
        }
        
        iUnitsEdits = unitsEdits;
        
        return status;
        
    }

    /**
     * Returns at the first rejected name, so at most one fatal entry is added. Rejected names are
     * null, the empty name, [], {} and the colon.
     */
    protected RefactoringStatus checkPredicateName(IName iNewName, RefactoringStatus status) {
        if (iNewName == null)
            return mergeFatal(status, "The name cannot be used as a predicate name.");
        if (iNewName.equals(Name.EMPTY))
            return mergeFatal(status, "The empty name is unsuitable as a predicate name.");
        if (iNewName.equals(Name.EMPTY_LIST))
            return mergeFatal(status, "The empty list ([]) is unsuitable as a predicate name.");
        if (iNewName.equals(Name.EMPTY_CURLY))
            return mergeFatal(status, "The empty curly ({}) is unsuitable as a predicate name.");
        if (iNewName.equals(Name.COLON))
            return mergeFatal(status, "The colon (:) is unsuitable as a predicate name.");
        return status;
    }

    /**
     * Subclass hook, called as the last step of the instance computeAffected after the shared
     * checks, with the same status, name/arity keys and searched projects.
     */
    protected abstract RefactoringStatus checkAffected(Affected affected,
            Set<IQualifiedFunctorReference> matchingNameArities, Set<IProject> searchedProjects, final RefactoringStatus status,
            IProgressMonitor monitor);

    /**
     * Subclass hook that turns each unit's sorted tuples into text edits. createChange puts each
     * unit's list under one MultiTextEdit, so the edits of one unit must not overlap.
     */
    protected abstract Map<IPrologLoadUnitHandle, List<TextEdit>> computeUnitsEdits(Map<IPrologLoadUnitHandle, Tuple[]> unitsTuples,
            final RefactoringStatus status, IProgressMonitor monitor)
            throws CoreException;

    /**
     * Takes the union over all predicates, and stops adding as soon as the status is fatal.
     */
    protected Set<IProject> searchedProjects(Set<PrologModelPredicate> predicates, final RefactoringStatus status) {
        Set<IProject> searchedProjects = new HashSet<>();
        for (PrologModelPredicate p : predicates) {
            if (!status.hasFatalError()) {
                status.merge(addSearchedProjects(predicateProjects(p), searchedProjects));
            }
        }
        return searchedProjects;
    }

    /**
     * A non-null result marks ref as a builtin, as resolved by the local model.
     */
    protected IQualifiedFunctorReference getBuiltinReference(IQualifiedFunctorReference ref) {
        return getLocalModel().getBuiltinReference(ref);
    }

    /**
     * Make sure all clauses were found, also verifies that the refactored
     * predicate is the same (currently by terms being identical). this is
     * actually only checked for the predicate we start the search from.
     */
    protected static RefactoringStatus verifyPredicateHasBeenUpdated(PrologModelPredicate predicate,
            Map<IPrologLoadUnitHandle, Tuple[]> unitsTuples, boolean localOnly, boolean searchInReferenceProjects,
            IPrologLoadUnitHandle localUnit, IProgressMonitor monitor) {
        
        // Each unit's tuples become a set of terms. A clause counts as found if its head is in
        // that set, or if a term at the same offset and length is (another model of the same
        // file). Otherwise a fatal entry is added, unless the clause lies in a reference project
        // that was not searched.
        Map<IPrologLoadUnitHandle, Set<ITerm>> unitsTerms = unitsTerms(unitsTuples);
        
        PrologModelClause[] clauses = predicate.getClauses();
        PrologModelDirective[] directives = predicate.getDirectives();
        // One work unit for each clause and each directive.
        SubMonitor pm = SubMonitor.convert(monitor, clauses.length + directives.length);
        final RefactoringStatus status = new RefactoringStatus();
        
        for (PrologModelClause c : clauses) {
            pm.split(1);
            IPrologLoadUnitHandle clauseUnit = c.getModel().getUnit();
            // In local-only mode, clauses in other units are skipped because the search was
            // limited to the local unit.
            if (localOnly && !localUnit.equals(clauseUnit)) {
                assert happens(); // ok
                continue;
            }
            assert invariant(unitsTuples.containsKey(clauseUnit));
            Term head = c.getHead();
            if (null == head) {
                assert unexpected();
                mergeNewFatal(status, "Could not locate all clauses of the predicate.");
                break;
            }
            // Units with no tuples have no entry in unitsTerms, so an empty set stands in and the
            // lookups below simply miss.
            Set<ITerm> unitTerms = unitsTerms.getOrDefault(clauseUnit, Collections.emptySet());
            if (unitTerms.contains(head)) {                
                assert expect(!clauseUnit.equals(localUnit));
                continue;
            }
            // Fallback for a head parsed by a different model of the same unit: equal offset and
            // length count as the same clause.
            if (contains(unitTerms, head)) {
                Tuple[] unitTuples = unitsTuples.get(clauseUnit);
                assert invariant(unitTuples != null && c.getModel() != unitTuples[0].getModel());
                continue;
            }
            // A missing clause is fatal when its unit should have been searched: either reference
            // projects were searched, or the unit is not in one.
            if (searchInReferenceProjects
                    ||
                    !PrologModelManager.getPrologModelManager().isInReferenceProject(clauseUnit)) {
                assert unexpected();
                mergeNewFatal(status, "Not all clauses of the predicate was encountered during search.");
                continue;
            }
            assert expect(!unitsTerms.containsKey(clauseUnit));
            continue;
        }
        
        // NOTE: Anything matching has the potential to be altered.
        // So checking that a matching directive is affected is meaningless.
        // However, making sure any matching directives are affected
        // may catch some bugs.
        
        for (PrologModelDirective d : directives) {
            pm.split(1);
            PrologModelTerm dModelTerm = d.getTerm();
            Term dTerm = dModelTerm.getTerm();
            IPrologLoadUnitHandle directiveUnit = d.getModel().getUnit();
            assert invariant(d.getModel() == d.getTerm().getModel());
            if (localOnly && !localUnit.equals(directiveUnit)) {
                assert tellme(); // cf. iterator above
                continue;
            }
            assert invariant(unitsTuples.containsKey(directiveUnit));
            boolean found = false;
            // A directive without a region is passed over without adding any status.
            final IRegion dRegion = dTerm.getRegion();
            if (dRegion == null) {
                assert unexpected(); // for now
                // a directive without a region? no can do.
            } else {
                final Set<ITerm> unitTerms = unitsTerms.getOrDefault(directiveUnit, Collections.emptySet());
                // First test: does any subterm of the directive appear among the unit's tuple
                // terms, by set membership.
                final Set<Term> directiveTerms = Term.subTermsSet(d.getTerm().getTerm());
                if (!Collections.disjoint(directiveTerms, unitTerms)) {
                    found = true;
                } else {
                    // Second test: any tuple term that starts inside the directive's half-open
                    // region counts. With offset 100 and length 30, a term at 115 matches but one
                    // at 130 does not.
                    final int dStart = dRegion.getOffset();
                    final int dEnd = dStart + dRegion.getLength();
                    for (ITerm t : unitTerms) {
                        assert expect(t instanceof ITextLocated);
                        if (!(t instanceof ITextLocated)) {
                            continue;
                        }
                        IRegion tRegion = ((ITextLocated)t).getRegion();
                        assert expect(tRegion != null);
                        if (tRegion != null && dStart <= tRegion.getOffset() && tRegion.getOffset() < dEnd) {
                            // this is too lenient but good enough:
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        Tuple[] unitTuples = unitsTuples.get(directiveUnit);
                        assert invariant(unitTuples != null && d.getModel() != unitTuples[0].getModel());
                    } else if (searchInReferenceProjects
                            ||
                            !PrologModelManager.getPrologModelManager().isInReferenceProject(directiveUnit)) {
                        // The first directive left unmatched adds one non-fatal error and ends the
                        // directive loop, so later directives are not examined.
                        assert unexpected();
                        mergeError(status, "Could not change the name in all affected directives. The refactoring may be incomplete or incorrect.");
                        break;
                    } else {
                        // 3rd-party code, too bad for us?
                        assert tellme();
                        // Unmatched directives in an unsearched reference project end the loop
                        // without any status.
                        break;
                    }
                }
            }
        }
        
        // Adds an error for each project holding part of the predicate that is neither a reference
        // project nor the local project, nor referenced by the local project. If the referenced
        // projects cannot be read, the failure is logged and that project is not reported.
        if (!localOnly) {
            // Project consistency check (!)
            final IProject unitProject = PrologCore.getUnitWorkspaceProject(localUnit);
            for (IProject p : predicateProjects(predicate)) {
                if (PrologModelManager.getPrologModelManager().isInReferenceProject(p)) {
                    assert noop(); // whatever...
                } else if (null == unitProject) {
                    assert noop();
                } else if (unitProject.equals(p)) {
                    assert noop(); // same project
                } else {
                    IProject[] referencedProjects = null;
                    try {
                        referencedProjects = unitProject.getReferencedProjects();
                    } catch (CoreException e) {
                        assert unexpected();
                        PluginLog.log(e);
                    }
                    if (null == referencedProjects) {
                        assert noop();
                    } else {
                        if (Arrays.asList(referencedProjects).contains(p)) {
                            assert noop(); // ok
                        } else {
                            mergeError(status, new StringBuilder()
                                            .append("The predicate is defined in the unreferenced project '")
                                            .append(p.getName())
                                            .append("'. The refactoring may be incomplete or incorrect.").toString());                            
                        }
                    }
                }
            }
        }
        
        return status;
        
    }
    
    /**
     * Flattens the tuple arrays into term sets per unit. A unit whose array is empty gets no
     * entry, because the set is created only when a tuple is added.
     */
    protected static Map<IPrologLoadUnitHandle, Set<ITerm>> unitsTerms(final Map<IPrologLoadUnitHandle, Tuple[]> unitsTuples) {
        final Map<IPrologLoadUnitHandle, Set<ITerm>> unitsTerms = new HashMap<>();
        for (Map.Entry<IPrologLoadUnitHandle, Tuple[]> e : unitsTuples.entrySet()) {
            for (Tuple tuple : e.getValue()) {
                unitsTerms.computeIfAbsent(e.getKey(), k -> new HashSet<>()).add(tuple.getTerm());
            }					
        }
        return unitsTerms;
    }
    
    /**
     * The set of predicates that are affected by the refactoring, that is,
     * predicates that define at least one reference to referencesToRefactor (=
     * matchingRefPreds) or is (clause-) overlapping any of the predicates that
     * defines such a reference.
     */
    private Affected computeAffected(final Set<PrologModelPredicate> matchingRefPreds,
            final Set<IQualifiedFunctorReference> matchingNameArities, final Set<IProject> searchedProjects,
            final RefactoringStatus status, IProgressMonitor monitor) throws CoreException {
        
        // Twenty base work units plus one per name/arity key, one for each reference search.
        final SubMonitor pm = SubMonitor.convert(monitor, 20+matchingNameArities.size());
        
        final TupleCollector tupleCollector = new TupleCollector();
        
        for (IQualifiedFunctorReference nameArityRef : matchingNameArities) {
            assert invariant(nameArityRef.getModule() == null);
            // Each search covers the local unit and the searched projects, and all of them report
            // into the same collector.
            new ReferenceCollector2(nameArityRef, getLocalUnit(), searchedProjects).visitReferences(tupleCollector, pm.split(1));
        }
            
        final Set<PrologModelPredicate> allIndexPredicates = tupleCollector.getAllMatchingPredicates();
        final List<Tuple> allIndexTuples = tupleCollector.getAllTuples();
        
        // In local-only mode, tuples from other units are removed here, before the analysis, so
        // the static computeAffected sees only local tuples.
        if (isLocalOnly()) {
            allIndexTuples.removeIf(tuple -> { return !getLocalUnit().equals(tuple.getUnit()); });
        }
        
        Affected affected = computeAffected(matchingRefPreds,
                allIndexTuples,
                allIndexPredicates,
                matchingNameArities,
                isLocalOnly(),
                getLocalUnit(),
                status,
                pm.split(1));
        
        Set<PrologModelPredicate> affectedPreds = affected.getAffectedPreds();
        Collection<Tuple> affectedTuples = affected.getAffectedTuples();
        Set<IPrologLoadUnitHandle> affectedUnits = affected.getAffectedUnits();
        
        // Whether multifile predicate is affected or not. We could
        // consider this during search but affectedPreds needs to
        // be computed in full before finding it makes sense to
        // analyze multifile semantics so we do it here.
        
        boolean affectsMultifile = false;
        // Each affected predicate sets one of the two flags. If both are set, the mixed warning is
        // used; if only multifile predicates are affected, the plain multifile warning; otherwise
        // none.
        boolean affectsNonMultifile = false;
        
        for (PrologModelPredicate p: affectedPreds) {
            if (p.isDeclaredMultifile()) {
                affectsMultifile = true;
            } else {
                affectsNonMultifile = true;
            }
        }
        
        if (affectsMultifile && affectsNonMultifile) {
            assert tellme();
            mergeWarning(status, "The refactoring affects both multifile and non-multifile predicates. Please preview the changes.");
        } else if (affectsMultifile) {
            mergeWarning(status, "The refactoring affects multifile predicates. Please preview the changes.");
        }
        
        // Assert-only check: for each affected predicate, every model holding one of its clauses
        // or directives must be among the models of the affected tuples.
        assert invariant(affectedPreds.stream().allMatch(p -> { return
                new HashSet<>(affectedTuples.stream()
                        .map(t -> { return t.getModel(); })
                        .collect(Collectors.toList()))
                .containsAll(predicateModels(p));  }));
        
        // All models of the same unit must agree on legacy char classification
        
        Map<IPrologLoadUnitHandle, Set<PrologLoadUnitModel>> unitModels = new HashMap<>();
        
        // A unit can be represented by several models; this groups the affected models by unit.
        for (Tuple tuple : affectedTuples) {
            unitModels.computeIfAbsent(tuple.getUnit(), u -> new HashSet<>()).add(tuple.getModel());
        }

        if (!status.hasFatalError()) {
            unitModelsLoop:
            for (Set<PrologLoadUnitModel> models : unitModels.values()) {
                // Each model is compared with the first one of its unit. The first disagreement
                // adds a single error and leaves both loops.
                if (models.size() > 1) {
                    List<PrologLoadUnitModel> orderedModels = new ArrayList<>(models);
                    boolean legacyCharClassification = orderedModels.get(0).getLegacyCharClassification();
                    for (PrologLoadUnitModel model : orderedModels) {
                        if (model.getLegacyCharClassification() != legacyCharClassification) {
                            mergeError(status, 
                                       "Some files are used both with and without legacy char classification. The refactoring may be incomplete or incorrect.");
                            break unitModelsLoop;
                        }
                    }
                }
            }
        }

        // If any affected unit lies in a reference project, the result is fatal unless changes
        // there are allowed, in which case it is only a warning.
        if (!status.hasFatalError()) {
            boolean changesReferenceProject = false;
            for (IPrologLoadUnitHandle unit : affectedUnits) {
                if (PrologModelManager.getPrologModelManager().isInReferenceProject(unit)) {
                    changesReferenceProject = true;
                    break;
                }
            }
            if (changesReferenceProject) {
                if (getPerformChangeInReferenceProject()) {
                    mergeWarning(status, "Some changes affects a reference project.");
                } else {
                    mergeFatal(status, "Some changes affects a reference project.");
                }
            }
        }
        
        if (!status.hasFatalError()) {
            boolean changesURIUnits = false;
            for (IPrologLoadUnitHandle unit : affectedUnits) {
                // A unit without a file cannot be edited; getUnitsToChange leaves such units out,
                // so this error only tells the user the result will be incomplete.
                if (unit.getFile() == null) {
                    changesURIUnits = true;
                    break;
                } else {
                    assert noop();
                }
            }
            if (changesURIUnits) {
                assert expect(!isLocalOnly()); // For 'current' load unit not in any project
                mergeError(status, "Some changes affects files that do not belong to a project. These will not be performed so the refactoring may be incomplete or incorrect.");
            }
        }
        
        // Assert-only check: outside the skipped non-local units, every clause of every affected
        // predicate must have a non-reference tuple whose term is that very clause's head object.
        assert invariant(affectedPreds.stream()
                .allMatch(p -> { return Arrays.asList(p.getClauses()).stream().allMatch(
                                                c -> {
                                                    return
                                                            affectedTuples.stream().anyMatch(
                                                                    tuple -> {
                                                                        return
                                                                                (isLocalOnly() && !getLocalUnit().equals(c.getModel().getUnit()))
                                                                                ||
                                                                                ( // matching 'head'
                                                                                        c.getHead() == tuple.getTerm() && !tuple.isRefTuple());
                                                                    });                                                                
                                                });                    
                                        }));
        
        // The subclass check runs even after a fatal status; it receives the status and decides
        // for itself.
        checkAffected(affected, matchingNameArities, searchedProjects, status, pm.split(1));
        
        return affected;
        
    }

    /**
     * Groups the tuples by unit in identity HashSets, which also drops the repeats left by the
     * fixed-point loop, then sorts and prunes each group. The loop stops at the first fatal
     * result, and the caller throws away the partial map because the status is fatal.
     */
    private static Map<IPrologLoadUnitHandle, Tuple[]> unitsTuples(final Collection<Tuple> affectedTuples,
            final RefactoringStatus status, final IProgressMonitor monitor) throws CoreException {
        
        Map<IPrologLoadUnitHandle, Set<Tuple>> tuples = new HashMap<>();

        for (Tuple tuple : affectedTuples) {
            tuples.computeIfAbsent(tuple.getUnit(), ignore -> new HashSet<>()).add(tuple);
        }

        Map<IPrologLoadUnitHandle, Tuple[]> unitTuples = new HashMap<>();
        for (Map.Entry<IPrologLoadUnitHandle, Set<Tuple>> e : tuples.entrySet()) {
            final Set<Tuple> tupleSet = e.getValue();
            final Tuple[] sortedTuples = pruneTupleOverlaps(tupleSet, status);
            if (status.hasFatalError()) {
                break;
            }
            IPrologLoadUnitHandle key = e.getKey();
            unitTuples.put(key, sortedTuples);
        }
        
        return unitTuples;
        
    }

    /**
     * Overridable. The default refactors iPredRef alone, and returns an empty set if the status is
     * already fatal.
     */
    protected Set<IQualifiedFunctorReference> getReferencesToRefactor(RefactoringStatus status) throws CoreException {
        if (status.hasFatalError()) {
            return Collections.emptySet();
        }
        return Collections.singleton(getPredRef());
    }
    
    /**
     * Immutable result of the analysis. The collections are wrapped as read-only views, not
     * copies, so they must not be changed through the original references after construction.
     */
    protected static class Affected {
        private final Set<PrologModelPredicate> iAffectedPreds;
        private final Collection<Tuple> iAffectedTuples;
        private final Set<IPrologLoadUnitHandle> iAffectedUnits;
        private final Map<IPrologLoadUnitHandle, Tuple[]> iUnitsTuples;
        protected Affected(
                final Set<PrologModelPredicate> affectedPreds,
                final Collection<Tuple> affectedTuples,
                final Set<IPrologLoadUnitHandle> affectedUnits,
                final Map<IPrologLoadUnitHandle, Tuple[]> unitsTuples
                ) {
            super();
            iAffectedPreds = Collections.unmodifiableSet(affectedPreds);
            iAffectedTuples = Collections.unmodifiableCollection(affectedTuples);
            iAffectedUnits = Collections.unmodifiableSet(affectedUnits);
            iUnitsTuples = Collections.unmodifiableMap(unitsTuples);
        }
        public Set<PrologModelPredicate> getAffectedPreds() {
            return iAffectedPreds;
        }
        public Collection<Tuple> getAffectedTuples() {
            return iAffectedTuples;
        }
        public Set<IPrologLoadUnitHandle> getAffectedUnits() {
            return iAffectedUnits;
        }
        public Map<IPrologLoadUnitHandle, Tuple[]> getUnitsTuples() {
            return iUnitsTuples;
        }
    }

    /**
     * Fixed-point search. Affected predicates are seeded from the local definitions. Each round
     * then adds the tuples whose reference resolves to an affected predicate, and promotes the
     * predicates of same-unit tuples that overlap those tuples. Rounds repeat until no predicate
     * is added.
     */
    private static Affected computeAffected(final Set<PrologModelPredicate> matchingLocalPredicates,
            final List<Tuple> allTuples, final Set<PrologModelPredicate> allIndexPredicates,
            final Set<IQualifiedFunctorReference> matchingNameArities, final boolean localOnly,
            final IPrologLoadUnitHandle localUnit, final RefactoringStatus status, IProgressMonitor monitor)
            throws CoreException {

        SubMonitor pm = SubMonitor.convert(monitor, 3);

        final Set<PrologModelPredicate> affectedPreds = new HashSet<>();
        final Collection<Tuple> affectedTuples = new ArrayList<>();
        final Set<IPrologLoadUnitHandle> affectedUnits = new HashSet<>();

        // References that resolve to no predicate in their tuple's model; these decide the
        // undefined-predicate messages at the end.
        final Set<IQualifiedFunctorReference> warnUndefined = new HashSet<>();

        // Resolves the predicate of each tuple once, into a throwaway set.
        collectPreds(allTuples, new HashSet<>(), pm.split(1));

        // Search convergent, see comment below.
        for (PrologModelPredicate matchingPred : matchingLocalPredicates) {
            // Seeds affectedPreds with every found predicate that shares a unit with a local
            // definition, and then adds, transitively, predicates whose clauses overlap textually
            // or that are multifile.
            addClauseOverlappingPreds(matchingPred, allIndexPredicates, affectedPreds);
        }

        boolean affectedPredsChanged;
        // affectedPreds only grows, so the loop ends after a round that adds nothing new.
        do {
            affectedPredsChanged = false;

            // Each round needs one work unit per tuple for the lookups, plus two spare units.
            pm.setWorkRemaining(allTuples.size() + 2);

            // Every tuple is checked again each round, so a tuple already affected is appended
            // again; the per-unit HashSet in unitsTuples removes these repeats.
            Collection<Tuple> newAffectedTuples = new ArrayList<>();
            for (Tuple tuple : allTuples) {
                assert invariant(!localOnly || localUnit.equals(tuple.getUnit()));
                IQualifiedFunctorReference predRef = tuple.getRef();
                PrologLoadUnitModel model = tuple.getModel();
                PrologModelPredicate refPred = model.getPredicate(predRef, pm.split(1));
                if (null == refPred) {
                    assert expect(!localOnly);
                    warnUndefined.add(predRef);
                } else {
                    // The predicates in the set are distinct, so a tuple is added at most once per
                    // round.
                    for (PrologModelPredicate p : affectedPreds) {
                        if (p.equals(refPred)) {
                            newAffectedTuples.add(tuple);
                        } else {
                            assert happens(); // too common for this kind of assertion...
                        }
                    }
                }
            }
            affectedTuples.addAll(newAffectedTuples);

            // A remaining tuple that overlaps an affected tuple in the same unit
            // makes its predicate affected as well, so iterate until
            // affectedPreds no longer changes.

            Collection<Tuple> candidateTerms = new HashSet<>(allTuples);
            // Candidates are the tuples not yet affected, compared by identity since Tuple keeps
            // Object's equals.
            candidateTerms.removeAll(affectedTuples);
            if (!candidateTerms.isEmpty()) {
                for (Tuple candidate : candidateTerms) {
                    ITerm candidateITerm = candidate.getTerm();
                    assert expect(candidateITerm instanceof ITextLocated);
                    if (!(candidateITerm instanceof ITextLocated)) {
                        assert tellme();
                        continue;
                    }
                    Term candidateTerm = (Term) candidateITerm;
                    IPrologLoadUnitHandle candidateUnit = candidate.getUnit();
                    // Offsets are half-open ranges [offset, offset + length).
                    int candidateOffset = candidateTerm.getOffset();
                    int candidateEnd = candidateOffset + candidateTerm.getLength();
                    for (Tuple affected : affectedTuples) {
                        ITerm affectedITerm = affected.getTerm();
                        assert expect(affectedITerm instanceof ITextLocated);
                        if (!(affectedITerm instanceof ITextLocated)) {
                            assert tellme();
                            continue;
                        }
                        Term affectedTerm = (Term) affectedITerm;
                        IPrologLoadUnitHandle affectedUnit = affected.getUnit();
                        // Only tuples in the same unit can overlap; offsets from different files
                        // mean nothing to each other.
                        if (!candidateUnit.equals(affectedUnit)) {
                            continue;
                        }
                        int affectedOffset = affectedTerm.getOffset();
                        int affectedEnd = affectedOffset + affectedTerm.getLength();
                        // Two ranges overlap when either one starts inside the other. A candidate
                        // at [10,20) overlaps an affected tuple at [15,25), but not one at
                        // [20,25).
                        if (!(candidateOffset <= affectedOffset && affectedOffset < candidateEnd
                                        ||
                                        affectedOffset <= candidateOffset && candidateOffset < affectedEnd)) {
                            continue;
                        }
                        
                        assert expect(candidateOffset == affectedOffset && candidateEnd == affectedEnd);
                        
                        // The lookup runs for each overlapping pair, even when the candidate
                        // predicate is already in the set.
                        PrologModelPredicate candidatePredicate = candidate.getPredicate(pm.split(1));
                        if (null != candidatePredicate) {
                            // A newly affected predicate also pulls in its overlapping neighbours
                            // at once and marks the round as changed, which forces one more round.
                            if (affectedPreds.add(candidatePredicate)) {
                                affectedPredsChanged = true;
                                // expect convergence
                                addClauseOverlappingPreds(candidatePredicate, allIndexPredicates, affectedPreds);
                                continue;
                            } else {
                                assert happens(); // too common to assert
                            }
                        } else {
                            assert tellme();
                            // should have a rename reference
                            warnUndefined.add(candidate.getRef());
                        }
                    }
                }
            }
        } while (affectedPredsChanged);

        // In local-only mode, affected predicates with no clause or directive in the local unit
        // are dropped.
        if (localOnly) {
            Collection<PrologModelPredicate> localPreds = new HashSet<>();
            for (PrologModelPredicate p : affectedPreds) {
                if (predicateUnits(p).contains(localUnit)) {
                    localPreds.add(p);
                }
            }
            if (localPreds.size() != affectedPreds.size()) {
                assert tellme();
                assert localPreds.size() < affectedPreds.size();
                affectedPreds.clear();
                affectedPreds.addAll(localPreds);
            }
        }

        // Outside local-only mode, every unit holding a clause or directive of an affected
        // predicate is affected, even if it has no tuple; in local-only mode only the local unit
        // can be added here.
        for (PrologModelPredicate p : affectedPreds) {
            HashSet<IPrologLoadUnitHandle> predicateUnits = predicateUnits(p);
            if (localOnly) {
                if (predicateUnits.contains(localUnit)) {
                    if (!affectedUnits.contains(localUnit)) {
                        assert tellme();
                        // localOnly implies no contexts
                        affectedUnits.add(localUnit);
                    }
                } else {
                    assert tellme();
                }
            } else {
                affectedUnits.addAll(predicateUnits);
            }
        }

        // Units of affected tuples are added too; in local-only mode these are all the local unit.
        for (Tuple tuple : affectedTuples) {
            IPrologLoadUnitHandle unit = tuple.getUnit();
            affectedUnits.add(unit);
        }

        // Local-only mode reduces the affected units to the local unit, or to none if it never
        // appeared.
        if (localOnly) {
            boolean foundUnit = affectedUnits.contains(localUnit);
            assert expect(affectedUnits.size() == 1);
            affectedUnits.clear();
            if (foundUnit) {
                affectedUnits.add(localUnit);
            } else {
                // no harm
                assert tellme();
            }
        }

        // Undefined references only produce non-fatal errors outside local-only mode. The wording
        // depends on whether more than one name/arity key was searched.
        if (!warnUndefined.isEmpty()) {
            assert expect(!localOnly);
            if (localOnly) {
                if (matchingNameArities.size() > 1) {
                    mergeError(status, "The predicate is undefined for some arities. Such references will not be changed. The refactoring may be incomplete or incorrect.");
                } else {
                    assert unexpected();
                    mergeFatal(status, "The predicate is undefined. The refactoring may be incomplete or incorrect.");
                }
            } else {
                mergeError(status, matchingNameArities.size() > 1 ? 
                        "The predicate is undefined for some arities in some files. Such references will not be changed. The refactoring may be incomplete or incorrect."
                        :
                        "The predicate is undefined in some files. These files will not be changed. The refactoring may be incomplete or incorrect.");
            }
        }

        // The last work unit goes to grouping and pruning; a fatal status from there reaches the
        // caller through status.
        Map<IPrologLoadUnitHandle, Tuple[]> unitsTuples = unitsTuples(affectedTuples, status, pm.split(1));

        return new Affected(affectedPreds, affectedTuples, affectedUnits, unitsTuples);

    }

    /**
     * Sorts the tuples of one load unit by position, checks that all models of
     * the unit yield the same regions and drops tuples whose term has the same
     * region as an earlier one.
     * 
     * @param tupleSet
     * @param status
     * @throws CoreException
     */
    private static Tuple[] pruneTupleOverlaps(final Set<Tuple> tupleSet, final RefactoringStatus status) throws CoreException {
        // Only tuples whose term is a Term carry offsets, so the rest are left out before sorting.
        Tuple[] tmp = new Tuple[tupleSet.size()];
        int i = 0;
        for (Tuple t : tupleSet) {
            if (t.getTerm() instanceof Term) {
                tmp[i++] = t;
            } else {
                assert unexpected();
            }
        }
        if (i < tmp.length) {
            tmp = Arrays.copyOfRange(tmp, 0, i);
        }
        Tuple[] termTuples = tmp;
        // Sorted by start offset; ties put the longer term first. So [5,20) comes before [5,9),
        // and a term that contains another precedes it.
        Arrays.sort(termTuples, (o1, o2) ->
                {
                    Term t1 = (Term) o1.getTerm();
                    Term t2 = (Term) o2.getTerm();
                    int cmp = Integer.compare(t1.getOffset(), t2.getOffset());
                    if (0 == cmp) {
                        cmp = Integer.compare(t2.getExclusiveEnd(), t1.getExclusiveEnd());
                    }
                    return cmp;
                });
        // Tuples from several models of the same file must agree term by term. They are grouped by
        // model in sorted order; differing counts or regions are fatal and give an empty array.
        if (Arrays.asList(termTuples).stream().map(t -> { return t.getModel(); }).distinct().count() != 1) {
            Map<PrologLoadUnitModel, List<Tuple>> modelTuples = new HashMap<>();
            for (Tuple tuple : termTuples) {
                modelTuples.computeIfAbsent(tuple.getModel(), ignore -> new ArrayList<>()).add(tuple);
            }
            List<List<Tuple>> all = new ArrayList<>(modelTuples.values());
            // The first group is taken in HashMap order, so which model's tuples are kept is
            // unspecified. Their regions equal those of the others, but getModel and the terms
            // come from that model.
            List<Tuple> firstTuples = all.get(0);
            for (List<Tuple> otherTuples: all.subList(1, all.size())) {
                if (firstTuples.size() != otherTuples.size()) {
                    assert happens();
                    mergeNewFatal(status, "The same file is loaded in incompatible ways, e.g. using differing meta declarations");
                    return NO_TUPLES_ARRAY;
                } else {
                    int n = firstTuples.size();
                    for (int idx=0; idx<n; ++idx) {
                        Tuple tuple1 = firstTuples.get(idx);
                        Tuple tuple2 = otherTuples.get(idx);
                        ITerm t1 = tuple1.getTerm();
                        ITerm t2 = tuple2.getTerm();
                        mustHold(t1 instanceof Term && t2 instanceof Term);
                        Term tt1 = (Term)t1;
                        Term tt2 = (Term)t2;
                        if (!Objects.equals(tt1.getRegion(), tt2.getRegion())) {
                            assert happens();
                            mergeNewFatal(status, "The same file is loaded in incompatible ways, e.g. using differing meta declarations");
                            return NO_TUPLES_ARRAY;
                        }
                    }
                }
            }
            termTuples = firstTuples.toArray(NO_TUPLES_ARRAY);
        }
        assert invariant(Arrays.asList(termTuples).stream().map(t -> {
            return t.getModel();
        }).distinct().count() == 1);
        Tuple[] termTuples1 = termTuples;
        IntStream.range(0,termTuples.length).allMatch(
                i1 -> {
                    return i1 == 0
                            ||
                            (
                                    termTuples1[i1-1].getTerm() instanceof Term
                                    &&
                                    termTuples1[i1].getTerm() instanceof Term
                                    &&
                                    !Objects.equals(((Term)termTuples1[i1-1].getTerm()).getRegion(), ((Term)termTuples1[i1].getTerm()).getRegion())
                                    )
                            ;
                }                
                );
        
        // Compaction in place. The scan keeps a tuple, then nulls later tuples with the same
        // offset and the same end, and stops at the first larger offset. Sorted
        // (5,20),(5,20),(5,9),(12,14) keeps (5,20),(5,9),(12,14), giving j = 3.
        int j = 0;
        int n = termTuples.length;
        for (int i1 = 0; i1 < n; ++i1) {
            Tuple tuple1 = termTuples[i1];
            if (null == tuple1) {
                continue;
            }
            Term term1 = (Term) tuple1.getTerm();
            termTuples[j++] = tuple1;
            int offset1 = term1.getOffset();
            // Writing to index j never touches a slot above i1, because j is never greater than
            // i1, so the scan ahead still reads unmodified entries.
            for (int k = i1+1; k < n; ++k) {
                Tuple tuple2 = termTuples[k];
                if (null == tuple2) {
                    continue;
                }                
                Term term2 = (Term) tuple2.getTerm();
                final int offset2 = term2.getOffset();
                assert invariant(offset1 <= offset2);
                if (offset1 != offset2) {
                    break;
                }
                // Same start but different end means two nested terms, and both are kept.
                if (term1.getExclusiveEnd() != term2.getExclusiveEnd()) {
                    continue;
                }
                assert unexpected();
                assert expect(Objects.equals(tuple1.getUnit(),tuple2.getUnit()));
                assert expect(!Objects.equals(tuple1.getModel(), tuple2.getModel()));
                termTuples[k] = null;
            }
        }
        // The array is trimmed only when tuples were removed.
        return j < termTuples.length ? Arrays.copyOf(termTuples, j) : termTuples;
    }
    
    /**
     * Supplies the instance settings (local-only mode, reference-project search, local unit) to
     * the static check.
     */
    private RefactoringStatus verifyPredicateHasBeenUpdated(final PrologModelPredicate predicate,
            final Map<IPrologLoadUnitHandle, Tuple[]> unitsTuples, final IProgressMonitor monitor) {
        
        boolean localOnly = isLocalOnly();
        boolean searchInReferenceProjects = isSearchInReferenceProjects();
        IPrologLoadUnitHandle localUnit = getLocalUnit();
        
        return verifyPredicateHasBeenUpdated(predicate, unitsTuples, localOnly, searchInReferenceProjects, localUnit, monitor);
        
    }
    
    /**
     * Keeps only the first fatal message, so one problem does not report a fatal entry per clause.
     */
    private static RefactoringStatus mergeNewFatal(final RefactoringStatus status, final String msg) {
        if (!status.hasFatalError()) {
            mergeFatal(status, msg);
        }
        return status;
    }
    
    /**
     * RefactoringStatus.hasError is also true for a fatal status, so no error is added once an
     * error or fatal entry exists.
     */
    protected static RefactoringStatus mergeNewError(final RefactoringStatus status, final String msg) {
        if (!status.hasError()) {
            mergeError(status, msg);
        }
        return status;
    }
    
    protected static RefactoringStatus mergeFatal(final RefactoringStatus status, final String msg) {
        return merge(status, RefactoringStatus.createFatalErrorStatus(msg));
    }
    
    protected static RefactoringStatus mergeError(final RefactoringStatus status, final String msg) {
        return merge(status, RefactoringStatus.createErrorStatus(msg));
    }

    protected static RefactoringStatus mergeWarning(final RefactoringStatus status, final String msg) {
        return merge(status, RefactoringStatus.createWarningStatus(msg));
    }

    /**
     * Merging keeps the highest severity and appends the entries; it returns the same status so
     * calls can be chained or returned.
     */
    protected static RefactoringStatus merge(final RefactoringStatus status, final RefactoringStatus newStatus) {
        status.merge(newStatus);
        return status;
    }
    
    /**
     * Whether the terms contain the given term, either the same term
     * (== identity comparison) or one with the same offset and length.
     */
    private static boolean contains(final Collection<ITerm> terms, final Term term) {
        // A null collection contains nothing. Elements that are not Terms are skipped.
        if (terms == null) {
            return false;
        }
        for (ITerm t : terms) {
            if (t == term) {
                return true;
            }
            if (t instanceof Term) {
                Term tt = (Term)t;
                if (tt.getOffset() == term.getOffset()) {
                    assert happens(); 
                    if (tt.getLength() == term.getLength()) {
                        assert happens();
                        assert expect(TermUtils.equivalent(term, tt));
                        return true;
                    }
                }
            } else {
                assert unexpected();
            }
        }
        return false;
    }

    /**
     * The first wave is every matching predicate sharing a unit with pred. Later waves add
     * candidates that overlap a newly added predicate textually, or, once any multifile predicate
     * is involved, every multifile candidate. Each wave removes its members from candidatePreds,
     * so the loop ends.
     */
    private static void addClauseOverlappingPreds(final PrologModelPredicate pred,
                                                  final Set<PrologModelPredicate> allMatching,
                                                  final Set<PrologModelPredicate> affectedPreds) {

        final HashSet<IPrologLoadUnitHandle> predUnits = predicateUnits(pred);
        
        boolean affectsMultifile = pred.isDeclaredMultifile();
        // Multifile mode is on from the start if pred, or any predicate already affected, is
        // declared multifile.
        affectsMultifile = affectsMultifile || affectedPreds.stream().anyMatch(PrologModelPredicate::isDeclaredMultifile);

        Set<PrologModelPredicate> newRelatedPreds = new HashSet<>();
        for (PrologModelPredicate p : allMatching) {
            HashSet<IPrologLoadUnitHandle> pUnits = predicateUnits(p);
            if (!Collections.disjoint(predUnits, pUnits)) { // cheaper
                newRelatedPreds.add(p);
            }
        }
        Set<PrologModelPredicate> candidatePreds = new HashSet<>(allMatching);
        candidatePreds.removeAll(affectedPreds);
        while (!newRelatedPreds.isEmpty()) {
            Set<PrologModelPredicate> nextNewRelatedPreds = new HashSet<>();
            affectedPreds.addAll(newRelatedPreds);
            candidatePreds.removeAll(newRelatedPreds);
            for (PrologModelPredicate rp : newRelatedPreds) {
                for (PrologModelPredicate cp : candidatePreds) {
                    if (affectsMultifile && cp.isDeclaredMultifile()) {
                        nextNewRelatedPreds.add(cp);
                    } else if (clausesTextuallyOverlaps(rp,cp)) {
                        nextNewRelatedPreds.add(cp);
                        affectsMultifile |= cp.isDeclaredMultifile();
                    }
                }
            }
            newRelatedPreds = nextNewRelatedPreds;
        }
        assert invariant((affectedPreds.stream().anyMatch(PrologModelPredicate::isDeclaredMultifile))
                ?
                allMatching.stream().allMatch(p -> { return (!p.isDeclaredMultifile() || (affectedPreds.contains(p)) ); })                
                        :
                        true
                );
                
    }

    /**
     * Adds the non-null predicate of each tuple to allPreds and returns that same set; one work
     * unit per tuple.
     */
    private static Set<PrologModelPredicate> collectPreds(Collection<Tuple> tuples, Set<PrologModelPredicate> allPreds, IProgressMonitor monitor) {
        SubMonitor pm = SubMonitor.convert(monitor, tuples.size());
        for (Tuple tuple : tuples) {
            PrologModelPredicate refPred = tuple.getPredicate(pm.split(1));
            if (null != refPred) {
                allPreds.add(refPred);
            }
        }
        return allPreds;
    }

    /**
     * Whether some clauses of the two predicates are in the same load unit
     * and overlap textually.
     */
    private static boolean clausesTextuallyOverlaps(PrologModelPredicate p1, PrologModelPredicate p2) {
        // Comparing a predicate with itself counts as overlap whenever it has clauses.
        if (p1 == p2) {
            assert unexpected();
            if (p1.getClausesCount() > 0) {
                return true;
            } else {
                return false;
            }
        }
        // Comparing unit sets first avoids the clause-by-clause pairing, which grows with the
        // product of the two clause counts.
        Set<IPrologLoadUnitHandle> units1 = predicateUnits(p1);
        Set<IPrologLoadUnitHandle> units2 = predicateUnits(p2);
        if (Collections.disjoint(units1, units2)) {
            // very common
            assert happens();
            return false;
        }
        for (PrologModelClause c1 : p1.getClauses()) {
            IPrologLoadUnitHandle unit1 = c1.getModel().getUnit();
            for (PrologModelClause c2 : p2.getClauses()) {
                IPrologLoadUnitHandle unit2 = c2.getModel().getUnit();
                if (!unit1.equals(unit2)) {
                    assert happens(); // ok
                    continue;
                }
                // Only clauses in the same unit are compared, using RegionUtils.overlaps on their
                // regions.
                if (RegionUtils.overlaps(c1.getRegion(), c2.getRegion())) {
                    assert expect(c1.getOffset() ==  c2.getOffset() && c1.getExclusiveEnd() == c2.getExclusiveEnd());
                    assert happens();
                    return true;
                }
            }
        }
        assert unexpected();
        return false;
    }

    /**
     * Adds the given projects and, depending on the preferences, either all
     * accessible projects or the projects related to them to the searched
     * projects.
     */
    private RefactoringStatus addSearchedProjects(Set<IProject> predProjects, Set<IProject> searchedProjects) {
        // Called only outside local-only mode; the given projects are always searched.
        assert !isLocalOnly();
        final RefactoringStatus status = new RefactoringStatus();
        searchedProjects.addAll(predProjects);
        if (isSearchAllProjects()) {
            searchedProjects.addAll(getAccessibleProjectsInWorkspace());
        } else {
            searchedProjects.addAll(relatedProjects(predProjects, isSearchInReferenceProjects()));
        }
        return status;
    }

    /**
     * Workspace projects of the units holding the predicate's clauses and directives, plus the
     * project of its own model's unit. Units outside any project are skipped, so the set may be
     * empty.
     */
    private static Set<IProject> predicateProjects(PrologModelPredicate pred) {
        HashSet<IProject> predProjects = new HashSet<>();
        Set<IPrologLoadUnitHandle> predUnits = predicateUnits(pred);
        for (IPrologLoadUnitHandle unit : predUnits) {
            IProject project = PrologCore.getUnitWorkspaceProject(unit);
            if (project != null) {
                predProjects.add(project);
            }
        }
        IProject predProj = PrologCore.getUnitWorkspaceProject(pred.getModel().getUnit());
        if (null != predProj) {
            assert expect(predProjects.contains(predProj));
            predProjects.add(predProj);
        }
        assert expect(predProjects.size() == 1);
        return predProjects;
    }

    /**
     * Units come from the clause and directive terms' models. A predicate with neither gives an
     * empty set, which is disjoint from everything in the overlap tests.
     */
    private static HashSet<IPrologLoadUnitHandle> predicateUnits(PrologModelPredicate pred) {
        HashSet<IPrologLoadUnitHandle> units = new HashSet<>();
        for (PrologModelClause clause : pred.getClauses()) {
            units.add(clause.getTerm().getModel().getUnit());
        }
        for (PrologModelDirective directive : pred.getDirectives()) {
            units.add(directive.getTerm().getModel().getUnit());
        }
        return units;
    }

    /**
     * Same as predicateUnits but keeps models, so several models of one file stay distinct; only
     * the assertion in computeAffected uses it.
     */
    private HashSet<PrologLoadUnitModel> predicateModels(PrologModelPredicate pred) {
        HashSet<PrologLoadUnitModel> models = new HashSet<>();
        for (PrologModelClause clause : pred.getClauses()) {
            models.add(clause.getTerm().getModel());
        }
        for (PrologModelDirective directive : pred.getDirectives()) {
            models.add(directive.getTerm().getModel());
        }
        return models;
    }

    /**
     * If any input project is a reference project, every accessible project is added. With
     * addImplicitlyReferenced, all reference projects are added too. The accessible projects
     * directly referenced by or referencing the inputs are added, one level deep and not
     * transitively. The inputs themselves are not added here.
     */
    private Set<IProject> relatedProjects(final Collection<IProject> projects, final boolean addImplicitlyReferenced) {

        HashSet<IProject> relatedProjects = new HashSet<>();
        
        boolean someAccessibleProject = false;
        boolean someReferenceProject = false;
        
        // This pass only finds out whether any input project is accessible.
        for (IProject p : projects) {
            assert invariant(p.isAccessible()); // we are searching accessible models
            if (p.isAccessible()) {
                someAccessibleProject = true;
                break;
            }
        }
        assert expect(someAccessibleProject);
        for (IProject p : projects) {
            assert invariant(p.isAccessible()); // we are searching accessible models
            if (p.isAccessible()) {
                if (PrologModelManager.getPrologModelManager().isInReferenceProject(p)) {
                    someReferenceProject = true;
                    break;
                }
            }
        }
        
        if (someReferenceProject) {
            assert tellme();
            relatedProjects.addAll(getAccessibleProjectsInWorkspace());
        }
        
        if (addImplicitlyReferenced && someAccessibleProject) {
            relatedProjects.addAll(getReferenceProjectsInWorkspace());
        }

        // If one project's references cannot be read, the failure is logged and the other projects
        // are still processed.
        for (IProject p : projects) {
            try {
                for (IProject referenced : p.getReferencedProjects()) {
                    if (referenced.isAccessible()) {
                        relatedProjects.add(referenced);
                    } else {
                        assert tellme();
                    }
                }
            } catch (CoreException e) {
                PluginLog.log(e);
            }
        }
        for (IProject p : projects) {
            for (IProject referencing : p.getReferencingProjects()) {
                if (referencing.isAccessible()) {
                    relatedProjects.add(referencing);
                } else {
                    assert tellme();
                }
            }
        }
        return relatedProjects;
    }

    /**
     * Filters the accessible workspace projects down to reference projects.
     */
    private Collection<IProject> getReferenceProjectsInWorkspace() {
        Collection<IProject> projects = new ArrayList<>();
        for (IProject project : getAccessibleProjectsInWorkspace()) {
            if (PrologModelManager.getPrologModelManager().isInReferenceProject(project)) {
                projects.add(project);
            }
        }
        return projects;
    }
    
    /**
     * Closed or missing projects are left out.
     */
    private Collection<IProject> getAccessibleProjectsInWorkspace() {
        Collection<IProject> projects = new ArrayList<>();
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            if (project.isAccessible()) {
                projects.add(project);
            }   
        }
        return projects;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ltk.core.refactoring.Refactoring#createChange(org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public Change createChange(IProgressMonitor monitor) throws CoreException {
        
        // Requires checkFinalConditions and ensureUnitsEdits to have succeeded. Each unit with at
        // least one edit gets one TextFileChange, with its edits added under a MultiTextEdit root;
        // units without edits give no change.
        assert invariant(iUnitsEdits != null);
        assert invariant(iUnitsTuples != null);

        IPrologLoadUnitHandle[] units = getUnitsToChange();
        
        SubMonitor pm = SubMonitor.convert(monitor, "Creating change...", units.length);
        
        // Only units passing getUnitsToChange are turned into changes; outside local-only mode
        // every unit with edits is expected among them.
        assert expect(iUnitsEdits.keySet().containsAll(Arrays.asList(units)));
        assert expect(isLocalOnly() || Arrays.asList(units).containsAll(iUnitsEdits.keySet()));
        
        CompositeChange compositeChange = new CompositeChange(getChangeName());
        compositeChange.markAsSynthetic();
        
        for (IPrologLoadUnitHandle unit : units) {
            List<TextEdit> unitEdits = getUnitEdits(unit, pm.split(1));
            if (unitEdits == null || unitEdits.isEmpty()) {
                // nothing to change in this unit
                assert tellme();
            } else {
                TextFileChange change = new TextFileChange(getChangeName(), unit.getFile());
                change.setEdit(new MultiTextEdit());
                for (TextEdit e : unitEdits) {
                    change.addEdit(e);
                }
                compositeChange.add(change);
            }
        }
        
        return compositeChange;
        
    }

    /**
     * Overridable lookup of the edits stored for a unit; null when computeUnitsEdits returned no
     * list for it.
     */
    protected List<TextEdit> getUnitEdits(IPrologLoadUnitHandle unit, IProgressMonitor monitor) {
        // NOTE: Callback.
        return iUnitsEdits.get(unit);
    }
    
    protected abstract String getChangeName();

    /**
     * Starts from the units with stored tuples. It leaves out non-local units in local-only mode,
     * reference-project units unless changes there are allowed, and units whose file is missing or
     * inaccessible. The order comes from a HashSet, so it is unspecified.
     */
    private IPrologLoadUnitHandle[] getUnitsToChange() {
        
        assert invariant(iUnitsTuples != null);
        Set<IPrologLoadUnitHandle> units = new HashSet<>();
        
        assert expect(
                isLocalOnly()
                ?
                Collections.singleton(getLocalUnit()).equals(new HashSet<>(Arrays.asList(getUnits())))
                :
                true
                );

        for (IPrologLoadUnitHandle unit : getUnits()) {
            if (isLocalOnly() && !getLocalUnit().equals(unit)) {
                assert unexpected();
            } else if (PrologModelManager.getPrologModelManager().isInReferenceProject(unit)
                    &&
                    !getPerformChangeInReferenceProject()
                    ) {
                // reference project changes are not allowed
            } else {
                assert invariant(!isLocalOnly() || getLocalUnit().equals(unit));
                IFile file = unit.getFile();
                if (file != null) {
                    if (file.isAccessible()) {
                        assert invariant(file != null);
                        assert expect(file != null && file.isAccessible());
                        units.add(unit);
                    } else {
                        assert tellme();
                    }
                } else {
                    // e.g. 'current' unit
                    assert tellme();
                }
            }
        }
        return units.toArray(NO_UNITS_ARRAY);
    }

    /**
     * Every unit that has stored tuples; requires a successful checkFinalConditions.
     */
    private IPrologLoadUnitHandle[] getUnits() {
        return getUnitsTuples().keySet().toArray(NO_UNITS_ARRAY);
    }
    
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName()).append(" [");
        if (iLocalModel != null)
            builder.append("iLocalModel=").append(iLocalModel).append(", ");
        builder.append("]");
        return builder.toString();
    }

    protected PrologLoadUnitModel getLocalModel() {
        return iLocalModel;
    }
    
    protected PrologModelTextElement getLocalTextElement() {
        return iLocalTextElement;
    }
    
    protected IName getOriginalName() {
        return getPredRef().getName();
    }
    
    @Override
    public boolean getForcePreview() {
        return isRecovered();
    }
    
    /**
     * True when the starting element's term, or the whole local model, was recovered from syntax
     * errors.
     */
    protected boolean isRecovered() {
        if (getLocalTextElement().getTerm().getTerm().isRecovered()) {
            assert invariant(getLocalModel() != null && getLocalModel().isRecovered());
            return true;
        }
        if (getLocalModel().isRecovered()) {
            return true;
        }
        return false;
    }
    
    public IQualifiedFunctorReference getPredRef() {
        return iPredRef;
    }

    protected boolean isLocalOnly() {
        return iLocalOnly;
    }

    /**
     * Must be set before checkFinalConditions to have effect, since both the search scope and the
     * stored tuples depend on it.
     */
    protected void setLocalOnly(boolean localOnly) {
        iLocalOnly = localOnly;
    }
    
    protected boolean isFormatAffectedCode() {
        return iFormatAffectedCode;
    }

    protected void setFormatAffectedCode(boolean formatAffectedCode) {
        iFormatAffectedCode = formatAffectedCode;
    }

    protected IPrologLoadUnitHandle getLocalUnit() {
        return iLocalUnit;
    }

    /**
     * Fixed at construction from the preferences, the search-all setting and
     * getPerformChangeInReferenceProject.
     */
    private final boolean iSearchInReferenceProjects;
    
    protected boolean isSearchInReferenceProjects() {
        return iSearchInReferenceProjects;
    }

    /**
     * Read once from the preference store; when true, every accessible project is searched instead
     * of only related ones.
     */
    private final boolean iSearchAllProjects;
    
    protected boolean isSearchAllProjects() {
        return iSearchAllProjects;
    }
    
    /**
     * Null before a successful checkFinalConditions and after a fatal one.
     */
    protected Map<IPrologLoadUnitHandle, Tuple[]> getUnitsTuples() {
        return iUnitsTuples;
    }
    
}
