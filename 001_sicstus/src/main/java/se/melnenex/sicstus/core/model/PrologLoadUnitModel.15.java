/*
 * Builds the model of one Prolog load unit: addClause files each clause under its predicate
 * (finding it or defining it), warns about discontiguous clauses, and records foreign/2,3,
 * defmultifile/1 and goal_expansion/5 clauses as extra declarations. A family of conservative type
 * queries ("definitely" versus "can be") reasons about what a term may be at runtime, using
 * variable info and the head's meta-argument map. Each query becomes a type bitmask and ends in
 * isDefinitelyTypeAtRuntime, and "maybe T" is computed as "not definitely the complement of T".
 * Models created for an include share their parent's lock and include root, so a whole include
 * chain is guarded by one monitor.
 */
package se.melnenex.sicstus.core.model;
import java.util.Collections;
import java.util.HashMap;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IRegion;
import se.melnenex.sicstus.core.ErrorWithFormatArgs;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.IPrologModelParent;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.WarningDiscontiguousClauses;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.scanner.AbstractPrologTextTermVisitor;
import se.melnenex.sicstus.scanner.AtomTerm;
import se.melnenex.sicstus.scanner.CompoundTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.BitSetUtils;
import se.melnenex.sicstus.utils.Utils;

public final class PrologLoadUnitModel implements ISourceCharsProvider {

    /**
     * Every new model starts in this state, since the constructor sets it before anything else can
     * see the model.
     */
    public static final InitializationState UNINITIALIZED;

    /**
     * The unit handle; the constructor reads the preference store from it.
     */
    private final IPrologLoadUnitHandle unit_;

    // Shared with the parent model when this model is an include.
    private final Object iBigLock;

    /**
     * For a top-level model this is the model itself; for an include it is the parent's include
     * root, so any depth of includes points to the same outermost model.
     */
    private final PrologLoadUnitModel iIncludeRoot;

    private Object getBigLock() {
        return iBigLock;
    }

    /**
     * Reports whether the current thread holds the monitor of the (possibly shared) lock object,
     * for use in assertions.
     */
    public boolean holdsBigLock_DEBUG() {
        return Thread.holdsLock(getBigLock());
    }

    /**
     * Sentinel compared by identity with the last element; when the last element is this sentinel,
     * addClause does not treat the previous element as a clause of the same predicate.
     */
    private static PrologModelElement UNKNOWN_ELEMENT;

    private final IPreferenceStore iPreferenceStore;

    /**
     * Read once in the constructor; it is true unless the P_NO_HANDLE_TEMPLATE_DECLARATION
     * preference is set.
     */
    final boolean HANDLE_TEMPLATE_DECLARATION;
    
    /**
     * True unless P_NO_HANDLE_DEFMULTIFILE is set; it gates defmultifile inheritance, warning
     * suppression and directive filing in addClause.
     */
    final public boolean HANDLE_DEFMULTIFILE;
    
    private final boolean iAgressiveReachability;

    /**
     * Sink passed to every early or late error report made while adding clauses.
     */
    private IProblemRequestor earlyProblemRequestor;

    private boolean isDefinitelyAtomAtRuntime(Term term, AbstractPrologTextTermVisitor.Context context, ITermVarInfoExtension termVarInfo, 
            HashMap<IName,MetaInfo> headMetaMap) {
        return isDefinitelyTypeAtRuntime(term, context, ITerm.Type.ATOM, termVarInfo, headMetaMap);
    }
    /**
     * Conservative: the answer is true unless the term is proven non-variable.
     */
    private boolean canBeVariableAtRuntime(Term term, AbstractPrologTextTermVisitor.Context context, ITermVarInfoExtension termVarInfo, 
            HashMap<IName,MetaInfo> headMetaMap) {
        return !isDefinitelyNonVariableAtRuntime(term, context, termVarInfo, headMetaMap);
    }
    private boolean canBeCallableAtRuntime(Term term, AbstractPrologTextTermVisitor.Context context, ITermVarInfoExtension termVarInfo, 
            HashMap<IName,MetaInfo> headMetaMap) {
        return isMaybeTypeAtRuntime(term, context, ITerm.Type.CALLABLE, termVarInfo, headMetaMap); 
    }
    /**
     * For example, an atom term is callable but definitely an atom, so it gives false, while a
     * variable of unknown type gives true.
     */
    private boolean canBeCompoundAtRuntime(Term term, AbstractPrologTextTermVisitor.Context context, ITermVarInfoExtension termVarInfo, 
            HashMap<IName,MetaInfo> headMetaMap) {
        // Callable and not definitely an atom.
        if (isMaybeTypeAtRuntime(term, context, ITerm.Type.CALLABLE, termVarInfo, headMetaMap)) {
            if (isDefinitelyAtomAtRuntime(term, context, termVarInfo, headMetaMap)) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }    

    /**
     * Arity-specific callable test: a negative arity accepts any arity. A term already callable
     * with this name and arity gives true at once, and any other non-variable gives false, so only
     * variables reach the later checks.
     */
    private boolean canBeCallableAtRuntime(Term term, AbstractPrologTextTermVisitor.Context context, IName name, int arity, ITermVarInfoExtension termVarInfo, 
            HashMap<IName,MetaInfo> headMetaMap) {
        if (Term.isCallable(term, name, arity)) return true;
        if (!Term.isVariable(term)) return false;
        // A variable known to be unbound can never be called.
        if (isDefinitelyUnboundVariableAtRuntime(term, context, termVarInfo)) {
            return false;
        }
        // A meta argument variable of the head does not count, except for :/2.
        if (headMetaMap != null && (!Name.COLON.equals(name) || arity != 2)) {
            MetaInfo metaInfo;
            metaInfo = headMetaMap.get(term.getName());
            if (metaInfo != null && metaInfo.isMeta()) {
                return false;
            }
        }
        // Arity 0 needs an atom at runtime, a positive arity needs a compound, and a negative
        // arity needs anything callable.
        if (arity == 0) {
            if (!canBeAtomAtRuntime(term, context, termVarInfo, headMetaMap)) {
                return false;
            }
        } else if (arity > 0) {
            if (!canBeCompoundAtRuntime(term, context, termVarInfo, headMetaMap)) {
                return false;
            }
        } else if (!canBeCallableAtRuntime(term, context, termVarInfo, headMetaMap)) {
            return false;
        }
        return true;
    }

    private boolean isMaybeTypeAtRuntime(Term term, AbstractPrologTextTermVisitor.Context context, ITerm.Type either, 
            ITermVarInfoExtension termVarInfo, 
            HashMap<IName,MetaInfo> headMetaMap) {
        return isMaybeTypeAtRuntime(term, context, either.bits(), termVarInfo, headMetaMap);
    }

    /**
     * @param either
     *            a bitmask of expected data types.
     */
    @SuppressWarnings("synthetic-access")
    private boolean isMaybeTypeAtRuntime(Term term, AbstractPrologTextTermVisitor.Context context, long either, 
            ITermVarInfoExtension termVarInfo, 
            HashMap<IName,MetaInfo> headMetaMap) {
        // For the VAR mask, a term proven non-variable is rejected before the bitmask test is
        // made.
        if (either==ITerm.Type.VAR.bits()) {
            if (isDefinitelyNonVariableAtRuntime(term, context, termVarInfo, headMetaMap)) return false;
        }
        long neither = BitSetUtils.complement(either);
        return !isDefinitelyTypeAtRuntime(term, context, neither, termVarInfo, headMetaMap);
    }

    private boolean isDefinitelyTypeAtRuntime(ITerm term, AbstractPrologTextTermVisitor.Context context, ITerm.Type either, 
            ITermVarInfoExtension termVarInfo, 
            HashMap<IName,MetaInfo> headMetaMap) {
        return isDefinitelyTypeAtRuntime(term, context, either.bits(), termVarInfo, headMetaMap);
    }

    /**
     * @param either
     *            a bitmask of expected data types.
     */
    private boolean isDefinitelyTypeAtRuntime(ITerm term, AbstractPrologTextTermVisitor.Context context, long either, 
            ITermVarInfoExtension termVarInfo, 
            HashMap<IName,MetaInfo> headMetaMap) {
        long runtimeTypeEither;
        assert termVarInfo != null;

        // Variables are classified by what is known at runtime: a proven-unbound variable is VAR,
        // a head meta-argument variable is COMPOUND, and anything else is UNKNOWN.
        if (term.isVariable()) {
            if (isDefinitelyUnboundVariableAtRuntime(term, context, termVarInfo)) {
                runtimeTypeEither = ITerm.Type.VAR.bits();
            } else if (!BitSetUtils.isSubset(ITerm.Type.COMPOUND.bits(),either)) {
                // Compound is not among the asked types, so the meta check is not needed.
                runtimeTypeEither = ITerm.Type.UNKNOWN.bits();
            } else if (MetaInfo.isMetaArgumentVariable(term, headMetaMap)) {
                runtimeTypeEither = ITerm.Type.COMPOUND.bits();
            } else {
                runtimeTypeEither = ITerm.Type.UNKNOWN.bits();
            }
        } else {
            // Non-variables have a fixed type, taken directly from the term.
            runtimeTypeEither = term.getType().bits();
        } 

        // For example, an integer literal asked against ATOMIC is definite when the INTEGER bits
        // lie inside the ATOMIC bits.
        if (BitSetUtils.isSubset(runtimeTypeEither,either)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean canBeAtomAtRuntime(Term term, AbstractPrologTextTermVisitor.Context context, ITermVarInfoExtension termVarInfo, 
            HashMap<IName,MetaInfo> headMetaMap) {
        return isMaybeTypeAtRuntime(term, context, ITerm.Type.ATOM, termVarInfo, headMetaMap);
    }

    private boolean canBeAtomicAtRuntime(Term term, AbstractPrologTextTermVisitor.Context context, ITermVarInfoExtension termVarInfo, 
            HashMap<IName,MetaInfo> headMetaMap) {
        return isMaybeTypeAtRuntime(term, context, ITerm.Type.ATOMIC, termVarInfo, headMetaMap); 
    }

    private boolean canBeIntegerAtRuntime(Term term, AbstractPrologTextTermVisitor.Context context, ITermVarInfoExtension termVarInfo, 
            HashMap<IName,MetaInfo> headMetaMap) {
        return isMaybeTypeAtRuntime(term, context, ITerm.Type.INTEGER, termVarInfo, headMetaMap); 
    }

    /**
     * A proper list must end in [] or a variable that may be bound; a definitely unbound tail is
     * rejected.
     */
    private boolean canBeProperListAtRuntime(Term term, AbstractPrologTextTermVisitor.Context context, ITermVarInfoExtension termVarInfo, 
            HashMap<IName,MetaInfo> headMetaMap) {
        boolean allowVariableTail = false;
        return canBeListAtRuntime(term,context,  termVarInfo, headMetaMap, allowVariableTail);
    }

    /**
     * Partial lists are accepted too, so a definitely unbound tail counts.
     */
    private boolean canBePartialListAtRuntime(Term term, AbstractPrologTextTermVisitor.Context context, ITermVarInfoExtension termVarInfo, 
            HashMap<IName,MetaInfo> headMetaMap) {
        boolean allowVariableTail = true;
        return canBeListAtRuntime(term,context,  termVarInfo, headMetaMap, allowVariableTail);
    }

    /**
     * @param allowVariableTail - whether a tail that is definitely unbound at runtime is accepted,
     *                            i.e. whether partial lists count.
     */
    @SuppressWarnings("synthetic-access")
    private boolean canBeListAtRuntime(Term term, AbstractPrologTextTermVisitor.Context context, 
            ITermVarInfoExtension termVarInfo, 
            HashMap<IName,MetaInfo> headMetaMap, boolean allowVariableTail) {
        assert termVarInfo != null;
        // Follows the second argument of each '.'/2 cell to the list's end. For [a,b|T], the walk
        // stops at T, and for [a,b] it stops at [].
        Term tail = term;
        while (tail!=null && tail.isCompound(Name.FULL_STOP,2)) {
            tail = tail.getArg(1);
        }
        assert !(tail != null && tail.isCompound(Name.FULL_STOP, 2));
        
        // A null tail is unexpected; the answer stays permissive (true) because this is a "can be"
        // query.
        if (tail == null) {
            assert Utils.unexpected();
            return true;
        }

        if (tail.isAtom(Name.EMPTY_LIST)) {
            return true;
        } else if (tail.isVariable()) 
        {
            if (isDefinitelyUnboundVariableAtRuntime(tail, context, termVarInfo)) {
                return allowVariableTail;
            } else if (MetaInfo.isMetaArgumentVariable(tail, headMetaMap)) {
                return false;
            } else {
                return true;
            }
        } 

        // Any other tail, such as an atom other than [] or a number, makes the term not a list.
        return false;
    }

    /**
     * Without a load context, or when the parent is not an include, the model owns its lock and is
     * its own include root.
     */
    public PrologLoadUnitModel( IPrologLoadUnitHandle unit, LoadContext loadContext) { 
        assert unit != null;
        unit_ = unit;
        IPreferenceStore preferenceStore = unit.getPreferenceStore();
        iPreferenceStore = preferenceStore;

        IPrologModelParent parent;
        if (loadContext != null) {
            parent = loadContext.getParent();
        } else {
            parent = null;
        }

        if (parent != null && parent.isInclude()) {
            // An include inherits the lock and the root from its parent model, so all models in
            // one include chain are synchronised on the same monitor.
            PrologLoadUnitModel parentModel = loadContext.getParentModel();
            iBigLock = parentModel.getBigLock();
            iIncludeRoot = parentModel.getIncludeRootModel();
        } else {
            // A fresh String gives each top-level model a distinct monitor object; its text only
            // labels it.
            iBigLock = new String("BigLock for "+toString()); //$NON-NLS-1$
            iIncludeRoot = this;            
        }

        setInitializationState(UNINITIALIZED);
        // The thread running the constructor is recorded as the building thread.
        setBuildingThread(Thread.currentThread());

        // These settings are fixed for the model's lifetime; changing the preferences later does
        // not affect an existing model.
        HANDLE_TEMPLATE_DECLARATION = !preferenceStore.getBoolean(PreferenceConstants.P_NO_HANDLE_TEMPLATE_DECLARATION);
        HANDLE_DEFMULTIFILE = !preferenceStore.getBoolean(PreferenceConstants.P_NO_HANDLE_DEFMULTIFILE);

        iAgressiveReachability = preferenceStore.getBoolean(PreferenceConstants.P_AGRESSIVE_REACHABILITY);

    }

    /**
     * Plain clauses use ClauseType.CLAUSE.
     */
    private void addClause(Term head, IName explicitHeadModule, Term body, IName explicitbBodyModule, Term rawTerm, IName module) {
        addClause(head, explicitHeadModule, body, explicitbBodyModule, rawTerm, module, ClauseType.CLAUSE);
    }
    private void addClause(Term head, IName explicitHeadModule, Term body, IName explicitBodyModule,
                           Term rawTerm, IName module, ClauseType clauseType)
    {
        assert head != null;

        boolean isClauseOrDCG = clauseType == ClauseType.CLAUSE || clauseType == ClauseType.DCG;

        // An explicit head module (for example from M:Head) overrides the load module.
        IName headModule = explicitHeadModule != null ? explicitHeadModule : module;

        IName name;
        int arity;

        AtomTerm atomHead = null;
        CompoundTerm compoundHead = null;

        // Only compound and atom heads are accepted. A variable or number head reports
        // E_INVALID_CLAUSE and nothing is recorded.
        if (head instanceof CompoundTerm) {
            compoundHead = (CompoundTerm)head;
            name = compoundHead.getName();
            arity = compoundHead.getArity();
        } else if (head instanceof AtomTerm) {
            atomHead = (AtomTerm) head;
            name = atomHead.getName();
            arity = 0;
        } else {
            reportEarlyError(IProblemRequestor.E_INVALID_CLAUSE, rawTerm, earlyProblemRequestor);
            return;
        }

        // A DCG rule head gets two extra arguments
        if (clauseType == ClauseType.DCG && arity >= 0) {
            arity += 2;
        }
        assert name != null;

        if (arity<0) {
            assert Utils.tellme();
            reportEarlyError(IProblemRequestor.E_INVALID_CLAUSE, rawTerm, earlyProblemRequestor);
            return;
        }

        // isFirstClause is also true when the predicate already exists, for example from a
        // declaration, but has no clauses yet.
        PrologModelPredicate predicate = getCurrentLocalPredicate(name, arity, headModule);

        boolean isFirstClause = false;
        if (predicate == null) {
            isFirstClause = true;
            predicate = definePredicate(name, arity, headModule, head, rawTerm, null);
        } else {
            isFirstClause = !predicate.hasClauses();

            //
            // the predicate may belong to another model
            //
            if (predicate.getModel() != this) {
                assert Utils.invariant(true);
                adjoinNonModelPredicate(predicate);
            }
        }

        // On the first clause, the predicate looks for a currently loaded definition declared
        // defmultifile and copies its defmultifile directive. If there are several, the loop keeps
        // the last one.
        if (isFirstClause && HANDLE_DEFMULTIFILE && !predicate.isDeclaredDefmultifile()) {
            PrologModelPredicate earlierDefinition = findCurrentLoadedPredicate(predicate.getPredRef(),
                    Collections.singleton(getUnit()));
            if (earlierDefinition != null && earlierDefinition.isDeclaredDefmultifile()) {
                PrologModelDefmultifileDirective dmDirective = null;
                for (PrologModelDirective d : earlierDefinition.getDirectives()) {
                    if (d instanceof PrologModelDefmultifileDirective) {
                        dmDirective = (PrologModelDefmultifileDirective)d;
                    }
                }
                if (dmDirective != null) {
                    predicate.addDefmultifileDirective(dmDirective);
                }
            }
        }

        assert arity >= 0;
        assert predicate != null;
        PrologModelClause clause = new PrologModelClause(name, arity, explicitHeadModule, head, explicitBodyModule, body,
                rawTerm, module, predicate, this, clauseType);
        // Both values are read before the new clause is registered, so they describe the element
        // that precedes it.
        PrologModelElement lastElement = getLastElement();
        PrologModelTextElement lastTextElement = getLastTextElement();
        boolean lastElementWasUnknown = lastElement == UNKNOWN_ELEMENT;
        boolean lastElementWasDefinitelyClauseOfThisPredicate =
                !lastElementWasUnknown && lastElement instanceof PrologModelClause
                        && ((PrologModelClause)lastElement).getPredicate() == predicate;
        // Check for a discontiguous clause.
        // A directive in between counts.
        boolean definitelyDiscontiguous;
        // For example, in p(1). q(1). p(2). the clause p(2) follows a clause of q, so it is
        // discontiguous; in p(1). :- dynamic(r/1). p(2). the directive between them also makes it
        // discontiguous.
        if (isFirstClause) {
            definitelyDiscontiguous = false;  // first clause is never discontiguous by itself
        } else {
            if (lastTextElement instanceof PrologModelClause) {
                PrologModelClause lastClause = (PrologModelClause) lastTextElement;
                definitelyDiscontiguous = lastClause.getPredicate() != predicate;
            } else if (lastTextElement instanceof PrologModelDirective) {
                definitelyDiscontiguous = true;
            } else {
                assert Utils.expect(lastTextElement == null);
                definitelyDiscontiguous = false;
            }
        }
        // discontiguous check
        if (definitelyDiscontiguous && !predicate.isDeclaredDiscontiguous()) {
            boolean suppressWarning = false;
            // no warning for foreign/2,3, plunit test/1,2 and defmultifile/1
            if (Name.FOREIGN.equals(name) && (arity == 2 || arity == 3) && isClauseOrDCG) {
                suppressWarning = true;
            } else if (Name.TEST.equals(name) && (arity == 1 || arity == 2) && isClauseOrDCG) {
                // test/1,2 is exempt only when some module of this unit is named plunit.
                for (IModuleInfo moduleInfo : getModuleInfos()) {
                    if (Name.PLUNIT.equals(moduleInfo.getName())) {
                        suppressWarning = true;
                        break;
                    }
                }
            } else if (Name.DEFMULTIFILE.equals(name) && arity == 1 && isClauseOrDCG && HANDLE_DEFMULTIFILE) {
                // defmultifile(Predicate)
                suppressWarning = true;
            }
            
            if (!suppressWarning) {
                // The warning points at the head's name region when the head is not recovered;
                // otherwise it falls back to the head and raw term.
                IRegion region = null;
                if (head != null && !head.isRecovered()) {
                    region = head.getNameRegion();
                }
                if (region != null) {
                    reportEarlyError(
                            new WarningDiscontiguousClauses(IProblemRequestor.E_DISCONTIGUOUS_CLAUSE, clause, clause.getPredRef()),
                            region.getOffset(), region.getLength(), earlyProblemRequestor);
                } else {
                    reportEarlyError(
                            new WarningDiscontiguousClauses(IProblemRequestor.E_DISCONTIGUOUS_CLAUSE, clause, clause.getPredRef()),
                            head, rawTerm, earlyProblemRequestor);
                }
            }
        }

        ClauseType type = ClauseType.FD;
        // The clause is registered before setNextLastElement runs, so the next addClause sees this
        // clause as the last element when it checks for discontiguity.
        predicate.addClause(clause, lastElementWasDefinitelyClauseOfThisPredicate);
        setNextLastElement(clause, rawTerm.isRecovered());

        assert Utils.expect(!getTextElementsList().contains(clause));
        // The text element list keeps clauses in source order, each at most once.
        getTextElementsList().add(clause);

        // file the foreign declaration
        if ((arity == 2 || arity == 3) && Name.FOREIGN.equals(name) && compoundHead != null && compoundHead.getArity() == arity && isClauseOrDCG) {
            Term foreignLangTerm = null;
            IName foreignLang = null;
            if (arity == 3) {
                // the second argument is the language
                foreignLangTerm = compoundHead.getArg(1);
                if (foreignLangTerm != null) {
                    if (foreignLangTerm.isAtom()) {
                        foreignLang = foreignLangTerm.getName();
                    }
                    // A language that is not an atom leaves foreignLang null, which does not equal
                    // C, so it is reported as invalid.
                    if (!Name.C.equals(foreignLang)) {
                        if (Name.JAVA.equals(foreignLang)) {
                            reportEarlyError(
                                    new ErrorWithFormatArgs(IProblemRequestor.E_INVALID_FOREIGN_LANGUAGE, foreignLangTerm),
                                    foreignLangTerm, rawTerm, earlyProblemRequestor);
                        } else {
                            reportEarlyError(
                                    new ErrorWithFormatArgs(IProblemRequestor.E_INVALID_FOREIGN_LANGUAGE, foreignLangTerm),
                                    foreignLangTerm, rawTerm, earlyProblemRequestor);
                        }
                    }
                }
            }
            Term foreignHead = compoundHead.getArg(arity - 1);
            IName foreignModule = headModule;
            // The returned parts supply the term and module used for the rest of this block; a
            // null result is unexpected.
            PrologLoadUnitModelManager.Parts parts = getModule(foreignHead, foreignModule);
            if (parts != null) {
                foreignHead = parts.getTerm();
                foreignModule = parts.getModule();
                if (foreignHead.isCallable()) {
                    IName foreignName = foreignHead.getName();
                    int foreignArity = foreignHead.getArity();
                    if (foreignName != null && foreignArity >= 0) {
                        PrologModelPredicate foreignPredicate = getCurrentLocalPredicate(foreignName, foreignArity, foreignModule);
                        
                        // If the foreign predicate is missing, it is defined with the foreign head
                        // and uses compoundHead as its raw term.
                        if (foreignPredicate == null) {
                            foreignPredicate = definePredicate(foreignName, foreignArity,
                                                               foreignModule,
                                                               foreignHead,
                                                               compoundHead, null);
                        } else {
                            // ensure that the predicate contains no clauses yet
                            assert Utils.expect(foreignPredicate.getClauses().length == 0);

                            // ensure that there is no foreign directive yet
                            
                            if (foreignPredicate.isDefined(false)) {
	                            Term firstIndicator = null;
	                            for (PrologModelDirective d : foreignPredicate.getDirectives()) {
	                                if (d instanceof PrologModelForeignDirective) {
	                                    PrologModelForeignDirective foreignDirective = (PrologModelForeignDirective)d;
	                                    assert Utils.invariant(foreignDirective.getIndicators().length == 1);
                                        firstIndicator = foreignDirective.getIndicators()[0];
	                                    break;
	                                }
	                            }
	                            if (firstIndicator != null && !firstIndicator.isRecovered()) {
	                                if (TermUtils.equivalent(foreignHead, firstIndicator)) {
	                                    reportLateError(
	                                            new ErrorWithFormatArgs(IProblemRequestor.E_FOREIGN_DECLARATION_ALREADY_SEEN, foreignName),
	                                            rawTerm, foreignHead, earlyProblemRequestor);
	                                } else {
	                                    reportLateError(
	                                            new ErrorWithFormatArgs(IProblemRequestor.E_FOREIGN_DECLARATION_ALREADY_SEEN_DIFFERENT, foreignName),
	                                            rawTerm, foreignHead, earlyProblemRequestor);
	                                }
	                            }
                            } else {
                            	// a foreign declaration is expected only after a public or mode declaration
	                            assert foreignPredicate.isDeclaredPublic() || foreignPredicate.isDeclaredMode()
	                                    || Utils.tellme();
                            }
                        }
                        // The directive is attached to the predicate and also added as a model
                        // element.
                        PrologModelForeignDirective foreignDirective = 
                            new PrologModelForeignDirective(foreignPredicate.getPredRef(),
                                                            foreignHead, rawTerm,
                                                            foreignModule, this);
                        foreignPredicate.addForeignDirective(foreignDirective);

                        addModelElement(foreignDirective, false, rawTerm.isRecovered());
                    } else {
                        assert Utils.unexpected();
                    }
                } else {
                    assert Utils.unexpected();
                }
            } else {
                assert Utils.unexpected();
            }
        }
        
        // Only a defmultifile/1 fact (one with no body), handled when the preference allows, files
        // its argument as a defmultifile directive in the head module.
        if (arity == 1 && Name.DEFMULTIFILE.equals(name) && compoundHead != null && compoundHead.getArity() == arity && isClauseOrDCG && body == null && HANDLE_DEFMULTIFILE) {
            Term arg = compoundHead.getArg(0);
            IName modContext = headModule;
            addDefmultifileDirective(arg, rawTerm, modContext);
        }

        // The arity check excludes a DCG head goal_expansion/3, whose adjusted arity is also 5.
        if (Term.isCompound(compoundHead, Name.GOAL_EXPANSION, 5) && arity == 5) {
            // a goal_expansion/5 clause
            handleGoalExpansionClause(clause);
        }
    }

}
