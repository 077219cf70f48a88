/*
 * Holds the analysis state of one Prolog load unit: its parsed elements, comments, text items,
 * predicates and local modules, its links to sub, loaded, referenced and root unit models, and
 * caches derived from all of these. The unit handle and the preference store are blank finals, so
 * every constructor must fix them for the life of the instance. Derived views such as the resolver
 * maps, model arrays and module maps sit in volatile fields, so a thread that reads one sees the
 * reference another thread last stored. Each instance takes a unique tick from a shared counter
 * when it is created.
 */
package se.melnenex.sicstus.core.model;
import com.github.krukow.clj_lang.PersistentHashMap;
import com.github.krukow.clj_lang.PersistentHashSet;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import se.melnenex.sicstus.core.EmacsLocalVariables;
import se.melnenex.sicstus.core.IProblemRequestor;
import se.melnenex.sicstus.core.IPrologElement;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.IPrologModelParent;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Operator;
import se.melnenex.sicstus.scanner.Problem;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Term;

/**
 * Declared final, so no subclass can add fields or change how the state below is kept.
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider {

    /**
     * Kinds of load directive; they are combined into the fixed flag sets further down, one set
     * per directive form.
     */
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
        PRELOAD
    }

    private static final boolean STRICT = true;
    private static final boolean TOKENIZE_LAYOUT = true;
    private static final boolean MUST_EXIST = true;
    private static final boolean IS_META = true;
    private static final String[] NO_STRINGS;
    private static final IPrologLoadUnitHandle[] NO_UNITS;
    private static final LoadDirectiveFlag[] NO_LOAD_DIRECTIVE_FLAGS;
    private static final PrologLoadUnitModel[] NO_MODELS;
    private static final IModuleInfo[] NO_MODULEINFOS;
    private static final PrologModelPredicate[] NO_PREDICATES;
    private static final IQualifiedFunctorReference[] NO_REFERENCES;
    public static final boolean EXCLUDE_EMACS_LINE = true;
    public static final boolean SPIDER_DEBUG;
    private static final boolean NAUDIT = true;
    private static final boolean WAIT_FOR_RECONCILE = true;
    private static final PrologModelElement[] NO_ELEMENTS;
    private static final PrologModelElement[] NO_COMMENTS;
    private static final AtomicLong TICK_COUNTER;
    /**
     * Field initializers run at construction, so each new instance takes the next value of the
     * shared atomic counter; ticks are unique and follow creation order even when models are built
     * on several threads.
     */
    private final long iTick = TICK_COUNTER.incrementAndGet();
    private static final String[] iTASK_TAGS;
    private static final int[] iTASK_PRIORITIES;
    private static final boolean iTASK_TAGS_CASE_INSENSITIVE;
    private static final int TAG_AND_MESSAGE_GROUP = 1;
    private static final int TAG_GROUP = 2;
    private static final int iTASK_TAGS_MINIMUM_LENGTH;
    private static final Pattern iTODO_PATTERN;
    private static final Comparator<PrologModelElement> INCREASING_OFFSET_ELEMENT_COMPARATOR;
    private static final Comparator<PrologModelElement> ELEMENT_LOCATION_COMPARATOR;
    private static final boolean TIME_PROFILING_REACHABLE;
    public static final boolean MERGE_INCLUDED_PREDICATES = true;
    public static final boolean NEXT_LAST_IN_INCLUDE_ROOT = true;
    private static final boolean POST_ORDER = true;
    private static final boolean INCLUDES_ONLY = true;
    private static final LoadContext DEFAULT_LOAD_CONTEXT_TEMPLATE;
    private static final boolean INLINE_RESOLVE = true;
    private static final boolean CURRENT = true;


    /**
     * The key and value types are the same, so a lookup with any equal PredicateInfo returns the
     * instance already stored, letting equal infos share one object; the map is a plain HashMap
     * with no synchronization of its own.
     */
    private final Map<PredicateInfo, PredicateInfo> iPredInfos = new HashMap<PredicateInfo, PredicateInfo>();
    /**
     * Starts null; the list form per name sits beside the array form in the next field, and each
     * is published by a single volatile write.
     */
    private volatile Map<IName, List<IKeyedPredicateInfo>> iResolverMap = null;
    private volatile Map<IName, IKeyedPredicateInfo[]> iResolverFullMap = null;
    private volatile Set<IPredicateInfo> iImportInfos;
    /**
     * Volatile publishes only the reference: a reader sees the set as it was when the reference
     * was stored, but later changes to the same set get no such guarantee.
     */
    private volatile Set<IName> iPossibleMeta = null;

    private static final IKeyedPredicateInfo[] EMPTY;

    private volatile List<PrologLoadUnitModel> iRootModels;
    private volatile Collection<PrologLoadUnitModel> iRootModelsTransitively;
    private volatile Map<IName, IModuleInfo[]> iRootModelsModulesTransitively;

    private static final PersistentHashSet<IName> cSpecificGoalWarningsNames;
    /**
     * Persistent collections never change in place; an update yields a new collection, so these
     * shared statics can be read from any thread without locking.
     */
    private static final PersistentHashMap<IName, long[]> cTypeCheckWarningsInfo;
    private static final PersistentHashMap<IName, boolean[]> cTypeCheckArithmeticsWarningsInfo;
    /**
     * Each name maps to a two-dimensional table of the three arithmetic kinds declared below.
     */
    private static final PersistentHashMap<IName, ArithmeticType[][]> cArithmeticTypeCheckWarningsInfo;
    private final PrologLoadUnitModel iIncludeRoot;
    /**
     * The synchronized wrapper locks each single call, and the LinkedHashMap keeps insertion
     * order; iterating over it still needs an explicit lock on the map, or a concurrent insert can
     * break the loop.
     */
    private final Map<IPrologModelParent, PrologLoadUnitModel> iSubModelsMap = Collections.synchronizedMap(new LinkedHashMap<IPrologModelParent, PrologLoadUnitModel>());
    private volatile PrologLoadUnitModel[] iSubModels;
    /**
     * The set drops duplicate models, and the volatile array below starts null.
     */
    private final Set<PrologLoadUnitModel> iReferencedModels = new HashSet<PrologLoadUnitModel>();
    private volatile PrologLoadUnitModel[] iReferencedModelsArray = null;
    /**
     * An ordered list, unlike the referenced set above, so a model loaded twice appears twice.
     */
    private final ArrayList<PrologLoadUnitModel> iLoadedModels = new ArrayList<PrologLoadUnitModel>();
    private volatile PrologLoadUnitModel[] iLoadedModelsArray;
    private final HashMap<IQualifiedFunctorReference, IPrologElement[]> iHooks = new HashMap<IQualifiedFunctorReference, IPrologElement[]>();
    /**
     * Not volatile, unlike the root model field below, so it gets no cross-thread visibility of
     * its own.
     */
    private PrologLoadUnitModel superModel;
    private volatile PrologLoadUnitModel iRootModel;
    private static final boolean reportUndefinedPredicatesOnlyOnce = true;
    private static final boolean reportNonDynamicPredicatesOnlyOnce = true;
    private static final Set<IName> STREAM_PREDICATES_3;
    private static final Set<IName> STREAM_PREDICATES_2;
    private static final Set<IName> STREAM_PREDICATES_1;
    private static final BigInteger BIG_INTEGER_MAX_CHAR_CODE_INCLUSIVE;
    private static final int NOT_UNIFIABLE_DEPTH = 10;
    private static final int NOT_IDENTICAL_DEPTH = 10;
    private static final int IDENTICAL_DEPTH = 10;
    private static final int TERM_COMPARISON_DEPTH = 10;
    private volatile PrologLoadUnitModel[] iAllLoadedModelsArray = null;
    private volatile Set<PrologLoadUnitModel> iLoadedModelsSet = null;


    /**
     * Holds only a display name, and equals is not overridden, so two states are equal only when
     * they are the same object, such as the three shared constants declared further down.
     */
    private static final class InitializationState {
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
     * Static and not final, so one value is shared by every model and can be replaced at run time.
     */
    private static PrologModelElement UNKNOWN_ELEMENT;

    private Term iEndOfFile;
    private final List<PrologModelComment> comments = new ArrayList<PrologModelComment>();
    private final List<PrologModelElement> iElements = new ArrayList<PrologModelElement>();
    private final List<PrologModelTextElement> iTextElements = new ArrayList<PrologModelTextElement>();
    private final Map<IQualifiedFunctorReference, IPrologElement> importedPredicates = new HashMap<IQualifiedFunctorReference, IPrologElement>();
    private volatile IQualifiedFunctorReference[] iImportedPredicatesRefs;
    private final List<IModuleInfo> loadedModules = new ArrayList<IModuleInfo>();
    /**
     * With the next field, keeps the two most recent text elements; the plain element pair further
     * down is kept the same way.
     */
    private PrologModelTextElement lastTextElement_;
    private PrologModelTextElement nextLastTextElement_;
    private IName moduleContext;
    private static final boolean INCLUDE_ROOT_HOLDS_MODULES_MAP = true;
    private final Map<IName, PrologModelModule> iLocalModulesMap = new HashMap<IName, PrologModelModule>();
    /**
     * A LinkedHashMap, so iterating over predicates returns them in the order they were first put
     * in.
     */
    private final Map<IQualifiedFunctorReference, PrologModelPredicate> predicates_ = new LinkedHashMap<IQualifiedFunctorReference, PrologModelPredicate>();
    private final List<PrologTextItem> items = new ArrayList<PrologTextItem>();

    private IProblemRequestor earlyProblemRequestor;

    private final IPrologLoadUnitHandle unit_;

    private InitializationState initializationState;

    private IPrologModelParent parent_;

    private IProgressMonitor earlyProgressMonitor = null;

    /**
     * Starts as an empty map, whereas the late map below starts null until something assigns it.
     */
    private Map<PrologModelPredicate, Term[]> earlyPredicateCulpritInfo = new HashMap<PrologModelPredicate, Term[]>();
    private Map<PrologModelPredicate, Term[]> latePredicateCulpritInfo;

    protected List<Problem> earlyProblems;

    /**
     * Both reachability sets start null and are not volatile.
     */
    private Set<IQualifiedFunctorReference> iReachablePredicatesReferences = null;
    private Set<IQualifiedFunctorReference> iCalledOnlyFromUnreachablePredicates = null;
    private Scanner iScanner;
    private boolean legacyCharClassification;

    private PrologCore.DevSysInfo devSysInfo;

    private Set<Object> skippedObjects;

    private Set<IName> implicitlyDefinedModulesSet = new HashSet<IName>();

    private Thread buildingThread;

    private Set<PrologModelPredicate> nonModelPredicates;
    private PrologModelElement[] cachedElementsArray;
    private PrologModelTextElement[] iCachedTextElementsArray;
    private PrologModelDirective[] cachedDirectivesArray;

    private boolean iRecovered = false;

    private volatile boolean iHugeFile;

    private volatile PrologModelComment[] iCommentsSortedByOffset;
    private volatile EmacsLocalVariables iEmacsLocalVariables;

    private final IPreferenceStore iPreferenceStore;

    private final ArrayList<ImportInfo> iImports = new ArrayList<ImportInfo>();


    private static final boolean CACHE_ELEMENTS_ARRAY = true;
    private static final boolean CACHE_TEXT_ELEMENTS_ARRAY = true;
    private int cachedDirectivesArray_ElementsLength;
    private static final boolean LOOK_FOR_TASK_MARKERS;
    private static final Map<String,String> JAVA_ENCODING_TR22_MAP;
    private boolean iSuppressSingletonWarnings;
    private static final boolean MERGE_INCLUDED_IMPORTS = true;
    public static final boolean AGRESSIVE_RECOVERY = true;
    private static final boolean READ_ONLY = true;
    private static final boolean UPDATE_OPERATORS = true;
    private static final BigInteger BIG_INTEGER_INTEGER_MIN_VALUE;
    private static final BigInteger BIG_INTEGER_INTEGER_MAX_VALUE;



    private static DebugTracer DEBUG;
    private static final boolean DIRECTIVE_SINGLETON_WARNINGS = true;
    private static final boolean NEW_REACHABLE = true;
    private static final boolean ENSURE_REACHABLE_PREDS_INFO = true;
    private static final boolean CHECK_LOADED_MODELS = true;
    /**
     * Negative means the first argument is better, which matches the Comparator rule that a
     * negative result sorts the first argument earlier, so sorting with these values puts better
     * items first; EQUAL is zero.
     */
    private static final int A_IS_BETTER = -1;
    private static final int B_IS_BETTER = 1;
    private static final int EQUAL = 0;
    /**
     * Same convention as the three constants above: negative favours the first argument and zero
     * is a tie.
     */
    private static final int O1_IS_BETTER_THAN_O2 = -1;
    private static final int O2_IS_BETTER_THAN_O1 = 1;
    private static final int O1_IS_EQUAL_TO_O0 = 0;
    private PrologModelElement lastElement_;
    private PrologModelElement nextLastElement_;
    /**
     * Maps each model to one integer offset; as a plain HashMap it allows at most one offset per
     * model.
     */
    private final Map<PrologLoadUnitModel, Integer> iLoadedModelsOffset = new HashMap<PrologLoadUnitModel, Integer>();

    private boolean processDeterminacyDirectives = true;
    private boolean processIsDirectives = true;
    private volatile Set<PrologLoadUnitModel> iLoadedModelsTransitively;
    LoadContext loadContext;
    /**
     * A compile-time constant false.
     */
    static final boolean HANDLE_EXPANDED_TO = false;
    private static final boolean USE_PSEUDO_DEFINITIONS_FOR_IMPORT_FROM_UNKNOWN_UNIT = false;
    private static final boolean HANDLE_INTIALIZATION_LOADS = true;
    private static final Operator[] NO_OPERATORS;


    private static final Set<LoadDirectiveFlag> USE_MODULE_1_FLAGS;
    private static final Set<LoadDirectiveFlag> USE_MODULE_2_FLAGS;
    private static final Set<LoadDirectiveFlag> USE_MODULE_3_FLAGS;
    private static final EnumSet<LoadDirectiveFlag> ENSURE_LOADED_FLAGS;
    private static final EnumSet<LoadDirectiveFlag> COMPILE_FLAGS;
    private static final EnumSet<LoadDirectiveFlag> CONSULT_FLAGS;
    private static final EnumSet<LoadDirectiveFlag> RECONSULT_FLAGS;
    private static final EnumSet<LoadDirectiveFlag> FULL_STOP_FLAGS;
    private static final EnumSet<LoadDirectiveFlag> LOAD_FILES_FLAGS;
    private static final EnumSet<LoadDirectiveFlag> PRELOAD_FLAGS;
    static final EnumSet<LoadDirectiveFlag> INCLUDE_FLAGS;

    public static final boolean ENABLE_HANDLE_TEMPLATE_DECLARATION = true;
    private static final boolean ENABLE_HANDLE_TEMPLATE_DECLARATION_IN_POST_BUILD_VISIT = false;
    /**
     * A blank final instance flag, so each constructor must set it and it can differ between
     * instances, unlike the static ENABLE constant above it.
     */
    final boolean HANDLE_TEMPLATE_DECLARATION;
    private static final boolean NON_LIST_AS_SINGLETON = true;

    public static final boolean ENABLE_HANDLE_DEFMULTIFILE = true;
    /**
     * Public and final, assigned once in each constructor and never changed afterwards.
     */
    public final boolean HANDLE_DEFMULTIFILE;

    private boolean iTemplateDeclarationHandlingStarted = false;



    private final boolean iAgressiveReachability;

    private volatile Set<IQualifiedFunctorReference> iAllHooks;


    /**
     * Starts at -1, a value no later stamp is set to here.
     */
    private long iStamp = -1;
    private IPrologLoadUnitHandle[] iPreloadedUnits;

    private volatile Map<IQualifiedFunctorReference, List<AbstractPrologModelLoadFilesDirective>> iImportHistory;

    private static final boolean ALLOW_WILDCARD = true;
    private static final PrologModelClause[] NO_CLAUSES;
    private static final Problem[] NO_PROBLEMS;
    private static final IQualifiedFunctorReference[] DEFAULT_NON_USER_ROOTS;

    private static final boolean LOOK_FOR_SPRM_13995 = false;
    private static final boolean DO_LATE_OP_WARNINGS = true;
    /**
     * These two order arrays start null and are not volatile, unlike the included-models array
     * that follows them.
     */
    private PrologLoadUnitModel[] iAllModelsInLoadOrder = null;
    private PrologLoadUnitModel[] iAllModelsInPostOrder = null;
    private volatile PrologLoadUnitModel[] iAllIncludedModels = null;
    private IPrologLoadUnitHandle[] iEarlyPreloads;
    private IPrologLoadUnitHandle[] iLatePreloads;
    /**
     * The text and its document view are volatile, so a reader on another thread sees the latest
     * stored reference.
     */
    private volatile String iContents;
    private volatile IDocument iContentsDocument;
    private static final boolean RETAIN_UNEXPANDABLE_PATHS = false;
    private static final IPrologLoadUnitHandle[] NO_PRELOADS;
    public static final InitializationState UNINITIALIZED;
    public static final InitializationState INITIALIZING;
    public static final InitializationState INITIALIZED;
    private final Object iBigLock;
    private static final boolean ALLOW_IMPLICIT = true;
    private static final char SPACE = ' ';
    private static final char TAB = '\t';
    /**
     * True when assertions are disabled for this class; desiredAssertionStatus reports the status
     * the class would receive if it were initialized at this point.
     */
    private static final boolean $assertionsOff = !PrologLoadUnitModel.class.desiredAssertionStatus();


    /**
     * A HashSet, so a child unit handle added twice is kept once.
     */
    private final Set<IPrologLoadUnitHandle> childUnitsSet = new HashSet<IPrologLoadUnitHandle>();


    /**
     * Three kinds used as the cells of the static arithmetic tables declared earlier.
     */
    private static enum ArithmeticType {
        INTEGER, FLOAT, NUMBER;
    }


    private static final Pattern NOT_VOLATILE_PATTERN;


    private static final IQualifiedFunctorReference NOT_A_REFERENCE;


    /* Bits 0 and 1 of a boolean holder carry its value, bit 2 marks that a
     * value is set. */
    private static final byte BOOLEAN_HOLDER_VALUE_MASK = 0b00000011;
    /**
     * Example: a holder of 5 (0b101) has the set bit and value bits 01, while a holder of 0 reads
     * as not set.
     */
    private static final byte BOOLEAN_HOLDER_IS_SET_MASK = 0b00000100;
    private static final byte BOOLEAN_HOLDER_UNSET_VALUE = 0;
    /**
     * Both holders start at 0, so the set bit stays clear until a value is stored; a volatile byte
     * makes each single read or write atomic and visible, but a read followed by a write is not
     * atomic.
     */
    private volatile byte iIndexicalsEnabledHolder = BOOLEAN_HOLDER_UNSET_VALUE;
    private volatile byte iCHREnabledHolder = BOOLEAN_HOLDER_UNSET_VALUE;
}
