/*
 * Builds the model of one Prolog source unit by sorting each term read from it and passing it to
 * the matching handler. addTerm first handles conditional directives (:- if/elif/else/endif)
 * through a stack of ConditionalState entries and drops terms in skipped branches. It then strips
 * module qualification with getModule and sends the term to the directive, clause, fact, DCG,
 * finite-domain or CHR handler. The finite-domain and CHR forms are only recognised when lazily
 * cached per-unit flags allow them. Load directives are parsed into LoadDirectiveParts with a flag
 * set, and use_module imports are recorded in the include root model's list, which is guarded by
 * its big lock and turned into a cached set of predicate infos. addTerm must run on the
 * include-tree-building thread while holding the big lock.
 */
package se.melnenex.sicstus.core.model;
import com.github.krukow.clj_lang.PersistentHashMap;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.scanner.CompoundTerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Operator;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

/**
 * Represents the contents of a Prolog loadable unit. It is a model element:
 * the data structure reflects (part of) the corresponding Prolog source text.
 */
public final
class PrologLoadUnitModel implements ISourceCharsProvider {

    /**
     * Lazily built set of imported predicate infos, null until getImportInfosSlowPath first stores
     * one. It is volatile so that the fast path in getImportInfos can read it without taking the
     * lock.
     */
    private volatile Set<IPredicateInfo> iImportInfos;
    // Tracks state related to the Prolog language in the present file.
    LoadContext loadContext;

    // The problem requestor to use for problems detected _during_ construction.
    private IProblemRequestor earlyProblemRequestor;

    // Cached flags: 0 means not yet computed, otherwise 4 with bit 0 set when enabled.
    private volatile byte iIndexicalsEnabledHolder = 0;
    /**
     * Uses the same encoding as iIndexicalsEnabledHolder and is written without a lock, so two
     * threads may both compute and store it on first use.
     */
    private volatile byte iCHREnabledHolder = 0;

    // The imports collected in the include root model (guarded by the big lock).
    private final ArrayList<ImportInfo> iImports = new ArrayList<ImportInfo>();

    /**
     * The flag sets below belong to each directive form; tryParseLoadDirective picks one and
     * carries it in LoadDirectiveParts.iFlags.
     */
    private static final Set<LoadDirectiveFlag> USE_MODULE_1_FLAGS;
    private static final Set<LoadDirectiveFlag> USE_MODULE_2_FLAGS;
    private static final Set<LoadDirectiveFlag> USE_MODULE_3_FLAGS;
    private static final EnumSet<LoadDirectiveFlag> ENSURE_LOADED_FLAGS;
    private static final EnumSet<LoadDirectiveFlag> COMPILE_FLAGS;
    private static final EnumSet<LoadDirectiveFlag> CONSULT_FLAGS;
    private static final EnumSet<LoadDirectiveFlag> RECONSULT_FLAGS;
    private static final EnumSet<LoadDirectiveFlag> FULL_STOP_FLAGS;
    private static final EnumSet<LoadDirectiveFlag> LOAD_FILES_FLAGS;
    // Flags of an include/1 directive.
    static final EnumSet<LoadDirectiveFlag> INCLUDE_FLAGS;

    /**
     * Holds the variable bindings produced when a term matches a TermExpander pattern.
     */
    private static final class TermExpansion {

        /**
         * Persistent map from variable name to bound term, taken as-is from TermUtils.match.
         */
        private final PersistentHashMap<IName, ITerm> iBindings;

        public TermExpansion(PersistentHashMap<IName, ITerm> bindings) {
            iBindings = bindings;
        }

    }

    /**
     * Pairs a pattern term with the term it expands to; both are fixed at construction.
     */
    private static final class TermExpander {

        private final ITerm iPattern;
        private final ITerm iExpansion;

        TermExpander(ITerm pattern, ITerm expansion) {
            iPattern = pattern;
            iExpansion = expansion;
        }

        /**
         * Runs a cheap name/arity test against the pattern's principal functor first, and only
         * then the full TermUtils.match. It returns null when the functor differs or the match
         * gives null. For example, pattern foo(X,bar) is only matched against terms of foo/2. Only
         * the bindings are returned; iExpansion is not applied here.
         */
        public TermExpansion expand(Term term, IName module) {
            IName patternName = iPattern.getName();
            int patternArity = iPattern.getArity();
            if (Term.isCallable(term, patternName, patternArity)) {
                PersistentHashMap<IName, ITerm> bindings = TermUtils.match(iPattern, term);
                if (bindings != null) {
                    return new TermExpansion(bindings);
                }
            }
            return null;
        }

        public ITerm getPattern() {
            return iPattern;
        }

        public ITerm getExpansion() {
            return iExpansion;
        }

    }

    /**
     * Decomposition of one load directive, built by tryParseLoadDirective and unpacked by
     * addLoadDirective(LoadDirectiveParts); argument slots the directive form lacks stay null.
     */
    private static class LoadDirectiveParts {
        final IName iName;
        /**
         * The argument naming the file or files; for use_module/3 this is the second argument, not
         * the first.
         */
        final Term iSymbolicPathsTerm;
        /**
         * Null for use_module/1, include/1, ensure_loaded/1 and similar, and for load_files/2
         * without an imports/1 option.
         */
        final Term iImportsTerm;
        /**
         * Set only for load_files/2, where it is the whole options argument.
         */
        final Term iOptionsTerm;
        final Term iRawTerm;
        final Set<LoadDirectiveFlag> iFlags;
        /**
         * Module found by getModule while stripping the directive's qualification.
         */
        final IName iModContext;

        public LoadDirectiveParts(IName name,
                                  Term symbolicPathsTerm,
                                  Term importsTerm,
                                  Term optionsTerm,
                                  Term rawTerm,
                                  Set<LoadDirectiveFlag> flags,
                                  IName modContext) {
            super();
            iName = name;
            iSymbolicPathsTerm = symbolicPathsTerm;
            iImportsTerm = importsTerm;
            iOptionsTerm = optionsTerm;
            iRawTerm = rawTerm;
            iFlags = flags;
            iModContext = modContext;
        }

    }

    /**
     * Flags telling which directive form caused a load; the static sets above combine them per
     * form.
     */
    enum LoadDirectiveFlag {
        // A use_module/1-3 directive
        USE_MODULE,
        ALLOW_LIST_OF_PATHS,
        // load_files/1-2
        LOAD_FILES,
        // ensure_loaded/1
        ENSURE_LOADED,
        // include/1
        INCLUDE,
        COMPILE,
        CONSULT,
        RECONSULT,
        FULL_STOP,
         PRELOAD,
         ;
    }

    /**
     * One immutable level of conditional compilation, kept in the LinkedList passed through
     * addTerm. Because all four values are final, a change of state means pushing or replacing a
     * new instance. It is a non-static inner class, so each instance also refers to its model.
     */
    private final class ConditionalState {
        final boolean skipping;
        final boolean seenTrue;
        private final Term matchingDirective;
        private final boolean seenElse;

        public ConditionalState(boolean skip, boolean seenTrue, boolean seenElse, Term rawTerm) {
            super();
            this.skipping = skip;
            this.seenTrue = seenTrue;
            this.seenElse = seenElse;
            this.matchingDirective = rawTerm;
        }

        public boolean isSkipping() {
            return this.skipping;
        }

        public boolean isSeenTrue() {
            return this.seenTrue;
        }

        public Term getMatchingDirective() {
            return this.matchingDirective;
        }

        public boolean isSeenElse() {
            return this.seenElse;
        }

    }

    /**
     * Returns true only when the term lies in a skipped conditional branch. It returns false for
     * everything else, including the conditional directives themselves and terms rejected with an
     * early error. Errors go to earlyProblemRequestor rather than being thrown.
     */
    private boolean addTerm(Term rawTerm,
            LinkedList<ConditionalState> conditionalStack)
            throws PrologModelException {
        Term term;
        boolean wasConditional;
        assert Thread.holdsLock(getBigLock());
        assert Utils.expect(getIncludeTreeBuildingThread() == Thread.currentThread());
        // Module context captured once; it is the default module for directives and is passed as
        // context to every clause handler.
        IName module = getModuleContext();
        // Only a prefix :- with one argument is checked for a conditional; :- if(G) and :- elif(G)
        // need arity 1, while :- else and :- endif need arity 0.
        if (rawTerm != null && Name.COLON_MINUS.equals(rawTerm.getName()) && rawTerm.getArity() == 1) {
            Term rawDirective = rawTerm.getArg(0);
            IName rawDirectiveName = rawDirective.getName();
            int rawDirectiveArity = rawDirective.getArity();
            if (Name.IF.equals(rawDirectiveName) && rawDirectiveArity == 1) {
                addIfDirective(rawDirective.getArg(0), rawTerm, module, conditionalStack);
                wasConditional = true;
            } else if (Name.ELIF.equals(rawDirectiveName) && rawDirectiveArity == 1) {
                addElIfDirective(rawDirective.getArg(0), rawTerm, module, conditionalStack);
                wasConditional = true;
            } else if (Name.ELSE.equals(rawDirectiveName) && rawDirectiveArity == 0) {
                addElseDirective(rawTerm, module, conditionalStack);
                wasConditional = true;
            } else if (Name.ENDIF.equals(rawDirectiveName) && rawDirectiveArity == 0) {
                addEndIfDirective(rawTerm, module, conditionalStack);
                wasConditional = true;
            } else {
                wasConditional = false;
            }
        } else {
            wasConditional = false;
        }
        // Fetched after any conditional directive has updated the conditional stack.
        boolean isInConditionalSkip = inConditionalSkip(conditionalStack);

        // A conditional directive is never reported as skipped itself, even when it opens a
        // skipped branch.
        if (wasConditional) {
            return false;
        }
        if (isInConditionalSkip) {
            // Skipped terms are not checked and produce no errors.
            return true;
        }

        // Splits off any Module: prefix; a null result means the qualification could not be
        // resolved, and the whole term is rejected as an invalid clause.
        PrologLoadUnitModelManager.Parts parts = getModule(rawTerm, null);
        if (parts == null) {
            reportEarlyError(IProblemRequestor.E_INVALID_CLAUSE, rawTerm, earlyProblemRequestor);
            return false;
        }
        IName explicitModule = parts.getModule();
        term = parts.getTerm();

        // getModule must have removed every outer :/2 wrapper, so no qualified term reaches the
        // dispatch below.
        assert !(term instanceof CompoundTerm && Name.COLON.equals(((CompoundTerm) term).getName()) && ((CompoundTerm)term).getArity() == 2);
        if (term.isCompound()) {
            // :- is accepted with any arity and sorted by the switch, while ?- only counts with
            // one argument. For example, ':- foo.' has arity 1 and becomes a directive, 'H :- B'
            // has arity 2 and becomes a clause, and other arities of :- fall to addFact.
            if (Name.COLON_MINUS.equals(term.getName()) ||
                    (Name.QUESTIONMARK_MINUS.equals(term.getName()) && term.getArity() == 1))
            {
                switch(term.getArity()) {
                    case -1:
                        break;
                    case 1:
                        // A module written around the directive, as in m:(:- D), takes precedence
                        // over the unit's module context.
                        addDirective(term.getArg(0), rawTerm, explicitModule != null ? explicitModule : module);
                        break;
                    case 2:
                        // The head may carry its own M: prefix; the outer explicit module is
                        // passed as the starting module for that stripping.
                        PrologLoadUnitModelManager.Parts headParts = getModule(term.getArg(0), explicitModule);
                        if (headParts == null) {
                            reportEarlyError(IProblemRequestor.E_INVALID_CLAUSE, rawTerm, earlyProblemRequestor);
                        } else if (term.getArg(1) == null) {
                            assert Utils.unexpected();
                        } else {
                            addClause(headParts.getTerm(), headParts.getModule(), term.getArg(1),
                                    explicitModule, rawTerm, module);
                        }
                        break;
                    default:
                        addFact(term, explicitModule, rawTerm, module);
                        break;
                }

            } else if (Term.isCompound(term, Name.MINUS_MINUS_GT, 2)) {
                // DCG rule
                PrologLoadUnitModelManager.Parts headParts = getModule(term.getArg(0), explicitModule);
                PrologLoadUnitModelManager.Parts bodyParts = getModule(term.getArg(1), explicitModule);
                if (headParts == null) {
                    reportEarlyError(IProblemRequestor.E_INVALID_CLAUSE, rawTerm, earlyProblemRequestor);
                } else if (bodyParts == null) {
                    reportEarlyError(IProblemRequestor.E_INVALID_CLAUSE, rawTerm, earlyProblemRequestor);
                } else {
                    addDCGClause(headParts.getTerm(), headParts.getModule(), bodyParts.getTerm(), bodyParts.getModule(), rawTerm, module);
                }
            } else if (Term.isCompound(term, 2) && PrologCore.isFiniteDomainClauseNeckName(term.getName()) && isFiniteDomainPredicatesEnabled()) {
                // Constraint rule
                PrologLoadUnitModelManager.Parts headParts = getModule(term.getArg(0), explicitModule);
                Term bodyTerm = term.getArg(1);
                if (headParts == null) {
                    reportEarlyError(IProblemRequestor.E_INVALID_CLAUSE, rawTerm, earlyProblemRequestor);
                } else {
                    addFDClause(headParts.getTerm(), headParts.getModule(), bodyTerm, rawTerm, module);
                }
            } else if (isCHRPredicatesEnabled() &&
                       (Term.isCompound(term, Name.AT_SIGN, 2) ||
                        Term.isCompound(term, Name.PRAGMA, 2) ||
                        Term.isCompound(term, Name.LT_EQUALSIGN_GT, 2) ||
                        Term.isCompound(term, Name.EQUALSIGN_EQUALSIGN_GT, 2))) {
                // CHR rule: [Name @] Rule [pragma Pragma]
                Term name = null;
                Term pragma = null;
                Term actualRule = null;
                Term tmp = term;
                if (Term.isCompound(tmp, Name.AT_SIGN, 2)) {
                    name = tmp.getArg(0);
                    tmp = tmp.getArg(1);
                    // A rule name must be an atom; anything else is reported against the name term
                    // and the rule is dropped.
                    if (!Term.isAtom(name)) {
                        reportEarlyError(IProblemRequestor.E_MALFORMED_DIRECTIVE_ARGUMENT,
                                name,
                                rawTerm,
                                earlyProblemRequestor);
                        return false;
                    }
                }
                if (Term.isCompound(tmp, Name.PRAGMA, 2)) {
                    pragma = tmp.getArg(1);
                    tmp = tmp.getArg(0);
                }
                if (!Term.isCompound(tmp, Name.LT_EQUALSIGN_GT, 2) &&
                        !Term.isCompound(tmp, Name.EQUALSIGN_EQUALSIGN_GT, 2)) {
                    reportEarlyError(IProblemRequestor.E_MALFORMED_DIRECTIVE_ARGUMENT,
                            tmp,
                            rawTerm,
                            earlyProblemRequestor);
                    return false;
                }


                actualRule = tmp;
                addCHRRule(name, actualRule, pragma, rawTerm, module);
            } else {
                addFact(term, explicitModule, rawTerm, module);
            }
        } else if (term.isAtom()) {
            addFact(term, explicitModule, rawTerm, module);
        } else if (!term.isCallable()) {
            reportEarlyError(IProblemRequestor.E_INVALID_CLAUSE,
                    term.getBracketedCST(),
                    earlyProblemRequestor);
        } else {
            assert false;
        }

        return false;
    }

    public boolean isFiniteDomainPredicatesEnabled() {
        // The volatile field is read once into a local so both tests see the same value. For
        // example, 5 gives 5&3 = 1 and so true, 4 gives 0 and so false, and 0 means not yet
        // computed.
        byte b = iIndexicalsEnabledHolder;
        if (b != 0)  {
            if ((b & 0x3) != 0x0) {
                return true;
            } else {
                return false;
            }
        } else {
            // Not cached yet.
            return cacheIsIndexicalsEnabledInThisUnit();
        }
    }

    private boolean cacheIsIndexicalsEnabledInThisUnit() {
        // The result is stored without a lock; concurrent first calls may each compute it, and the
        // last write stays.
        boolean isEnabled = isIndexicalsEnabledInThisUnitUncached();
        iIndexicalsEnabledHolder = booleanToHolderValue(isEnabled);
        return isEnabled;
    }

    public boolean isCHRPredicatesEnabled() {
        // Same decoding as isFiniteDomainPredicatesEnabled, applied to the CHR holder.
        byte b = iCHREnabledHolder;
        if (b != 0)  {
            if ((b & 0x3) != 0x0) {
                return true;
            } else {
                return false;
            }
        } else {
            // Not cached yet.
            return cacheIsCHREnabledInThisUnit();
        }
    }

    private boolean cacheIsCHREnabledInThisUnit() {
        boolean isEnabled = isCHREnabledInThisUnitUncached();
        iCHREnabledHolder = booleanToHolderValue(isEnabled);
        return isEnabled;
    }

    private boolean isIndexicalsEnabledInThisUnitUncached() {
        // Three sources are tried in order: the unit's module context is clpfd, getModule finds a
        // clpfd module, or clpfd is among the loaded modules (listed under the big lock). Nothing
        // shown resets the holder, so the answer stays fixed after the first call.
        if (Name.CLPFD.equals(getModuleContext())) {
            return true;
        }
        {
            PrologModelModule clpfdModule = getModule(Name.CLPFD);
            if (clpfdModule != null) {
                return true;
            }

        }
        synchronized (getBigLock()) {
            for (IModuleInfo m : this.getLoadedModules()) {
                if (Name.CLPFD.equals(m.getName())) {
                    return true;
                }
            }
            return false;
        }
    }
    private boolean isCHREnabledInThisUnitUncached() {
        // The preference is checked first and turns CHR off whatever the other sources say.
        if (getPreferenceStore().getBoolean("P_DISABLE_CHR_SUPPORT")) {
            return false;
        }
        if (Name.CHR.equals(getModuleContext())) {
            return true;
        }
        {
            PrologModelModule module = getModule(Name.CHR);
            if (module != null) {
                return true;
            }
        }
        synchronized (getBigLock()) {
            for (IModuleInfo m : this.getLoadedModules()) {
                if (Name.CHR.equals(m.getName())) {
                    return true;
                }
            }
            return false;
        }
    }
    
    private static byte booleanToHolderValue(boolean b) {
        // true gives 4|1 = 5 and false gives 4; bit 2 keeps a cached false distinct from the
        // uncached value 0.
        return (byte)(4|(b ? 1 : 0));
    }

    private TermExpansion expandTerm(Term term, IName module) {
        // Only callable terms are considered. The predicate is resolved by name, arity and module
        // before the expander for the same key is looked up, and null is returned when either step
        // gives nothing.
        if (Term.isCallable(term)) {
            IName name = term.getName();
            int arity = term.getArity();
            getPredicateResolve(makePredicateKey(name, arity, module), this, null);
            TermExpander expander = getTermExpander(name, arity, module);
            if (expander != null) {
                return expander.expand(term, module);
            }
        }
        return null;
    }

    private TermExpander getTermExpander(IName name, int arity, IName origin) {
        // Term expanders are not collected yet.
        return null;
    }

    /*
     * DIRECTIVES
     */
    private PrologModelDirective addUseModuleDirective(
            Term importsTerm,
            Term rawTerm,
            Set<LoadDirectiveFlag> flags, IName modContext,
            AbstractPrologModelLoadFilesDirective.PathInfo[] pathInfos)
    {
        // Directives carrying the INCLUDE flag are added with the second argument of
        // addModelElement set to false, all others with true.
        boolean treatAsIncIncluded = flags.contains(LoadDirectiveFlag.INCLUDE);
        AbstractPrologModelLoadFilesDirective directive =
                new PrologModelUseModuleDirective(importsTerm, rawTerm, modContext, pathInfos, flags, this);
        // Every path may carry an ImportInfo; one that is null or has no entries adds nothing to
        // the root's import list.
        for (AbstractPrologModelLoadFilesDirective.PathInfo info : pathInfos) {
            ImportInfo importInfo = info.iImportInfo;
            if (importInfo != null && !importInfo.getImportInfos().isEmpty()) {
                // Imports are recorded in the include root model.
                getIncludeRootModel().addImport(importInfo);
            }
        }
        addModelElement(directive, !treatAsIncIncluded, rawTerm.isRecovered());
        return directive;
    }

    /**
     * Must run on the include root with its big lock already held; the inner synchronized
     * re-enters that lock. A duplicate, tested with equals, is ignored, so the list keeps
     * first-insertion order.
     */
    private void addImport(ImportInfo importInfo) {
        assert Utils.invariant(getIncludeRootModel() == this);
        assert Utils.invariant(Thread.holdsLock(getBigLock()));
        synchronized (getBigLock()) {
            if (!iImports.contains(importInfo)) {
                iImports.add(importInfo);
            }
        }
    }

    /**
     * Returns the live list, not a copy, so callers must hold the big lock while using it;
     * getImportInfosSlowPath copies it under the lock.
     */
    private List<ImportInfo> getImport() {
        assert Utils.invariant(getIncludeRootModel() == this);
        assert Utils.invariant(Thread.holdsLock(getBigLock()));
        return iImports;
    }

    private Set<IPredicateInfo> getImportInfos() {
        // Once set, the cached set is returned with a single volatile read and no locking.
        Set<IPredicateInfo> importInfos = iImportInfos;
        if (importInfos != null) {
            return importInfos;
        } else {
            return getImportInfosSlowPath();
        }
    }

    private Set<IPredicateInfo> getImportInfosSlowPath() {
        // The imports are kept in the include root model, guarded by its big lock.
        PrologLoadUnitModel model = this.getIncludeRootModel();
        // The caller must not already hold the root's big lock when entering.
        assert Utils.invariant(!Thread.holdsLock(model.getBigLock()));
        Set<IPredicateInfo> importInfos = new HashSet<IPredicateInfo>();
        // Copy the imports under the lock and iterate over the copy outside of it.
        ArrayList<ImportInfo> imports;
        synchronized (model.getBigLock()) {
            // Copy
            imports = new ArrayList<ImportInfo>(model.getImport());
        }
        if (!imports.isEmpty()) {
            for (ImportInfo importInfo : imports) {
                // The predicate infos of all ImportInfos are merged into one HashSet, so the same
                // info imported through several directives appears once.
                importInfos.addAll(importInfo.getImportInfos().values());
            }
        } else {
            assert Utils.noop();
        }
        Set<IPredicateInfo> tmp;
        // Another thread may have set the cache meanwhile; keep the first value.
        synchronized(getBigLock()) {
            // Racing callers may each build a set, but all of them return whichever set was stored
            // first.
            tmp = iImportInfos;
            if (tmp == null) {
                iImportInfos = tmp = importInfos;
            }
        }

        return tmp;
    }

    /**
     * Merges the operators of the specified model into the load context of this model.
     * Problems are reported to the specified problem requestor.
     * @param elementModel
     * @param problemRequestor
     */
    private void updateOperatorsFrom(PrologLoadUnitModel elementModel, IProblemRequestor problemRequestor) {
        assert elementModel != null;
        // Operators are merged one by one in the order getOperatorDelta yields them.
        for (Operator op : elementModel.getOperatorDelta()) {
            loadContext.mergeOperator(op, problemRequestor);
        }
    }

    private LoadDirectiveParts tryParseLoadDirective(Term term_,
                                                     IName module_,
                                                     Term rawTerm) {
        PrologLoadUnitModelManager.Parts parts = getModule(term_, module_);
        if (parts == null) {
            return null;
        }
        Term term = parts.getTerm();
        IName module = parts.getModule();
        IName name = Term.callableName(term);
        int arity = term.getArity();
        if (Name.USE_MODULE.equals(name)) {
            switch (arity) {
            case 1:
                return new LoadDirectiveParts(name, term.getArg(0), null, null, rawTerm, USE_MODULE_1_FLAGS, module);
            case 2:
                return new LoadDirectiveParts(name, term.getArg(0), term.getArg(1), null, rawTerm, USE_MODULE_2_FLAGS, module);
            case 3:
                return new LoadDirectiveParts(name, term.getArg(1), term.getArg(2), null, rawTerm,
                        USE_MODULE_3_FLAGS, module);
            default:
                break;
            }
        } else if (Name.INCLUDE.equals(name)) {
            switch (arity) {
            case 1:
                return new LoadDirectiveParts(name, term.getArg(0), null, null, rawTerm,
                        INCLUDE_FLAGS, module);
            default:
                break;
            }
        } else if (Name.ENSURE_LOADED.equals(name) ||
                   Name.COMPILE.equals(name)       ||
                   Name.CONSULT.equals(name)       ||
                   Name.RECONSULT.equals(name)) {
            switch (arity) {
            case 1:
                EnumSet<LoadDirectiveFlag> flags;
                if (Name.ENSURE_LOADED.equals(name)) {
                    flags = ENSURE_LOADED_FLAGS;
                } else if (Name.COMPILE.equals(name)) {
                    flags = COMPILE_FLAGS;
                } else if (Name.CONSULT.equals(name)) {
                    flags = CONSULT_FLAGS;
                } else if (Name.RECONSULT.equals(name)) {
                    flags = RECONSULT_FLAGS;
                } else if (Name.FULL_STOP.equals(name)) {
                    flags = FULL_STOP_FLAGS;
                } else {
                    assert Utils.unexpected();
                    flags = ENSURE_LOADED_FLAGS;
                }
                return new LoadDirectiveParts(name, term.getArg(0), null, null, rawTerm,
                        flags, module);
            default:
                break;
            }
        } else if (Name.LOAD_FILES.equals(name)) {
            switch (arity) {
            case 1:
                return new LoadDirectiveParts(name, term.getArg(0),null, null, rawTerm,
                        LOAD_FILES_FLAGS, module);
            case 2:
                Term optionsTerm = term.getArg(1);
                // asList may give null when the options are not a list; the options term is still
                // kept, with no imports.
                List<Term> optionsList = Term.asList(optionsTerm);
                Term importsTerm = null;
                if (optionsList != null) {
                    for (Term optionTerm : optionsList) {
                        // The last imports/1 option gives the imports.
                        if (Term.isCallable(optionTerm, Name.IMPORTS, 1)) {
                            importsTerm = optionTerm.getArg(0);
                        }
                    }
                }
                return new LoadDirectiveParts(name, term.getArg(0), importsTerm, optionsTerm, rawTerm,
                        LOAD_FILES_FLAGS, module);
            default:
                break;
            }
        }
        return null;
    }

    private void addLoadDirective(LoadDirectiveParts loadDirectiveParts) throws PrologModelException {
        // Unpacks the record into the full overload; iName is not passed on.
        addLoadDirective(loadDirectiveParts.iSymbolicPathsTerm,
                loadDirectiveParts.iImportsTerm,
                loadDirectiveParts.iOptionsTerm,
                loadDirectiveParts.iRawTerm,
                loadDirectiveParts.iFlags,
                loadDirectiveParts.iModContext);
    }


}
