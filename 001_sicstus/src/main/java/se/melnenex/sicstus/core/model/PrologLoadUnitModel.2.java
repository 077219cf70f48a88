/*
 * Sets up the class-wide constants and lookup tables that PrologLoadUnitModel shares across all
 * instances, with all of it built once during class initialization. The tables cover task-tag
 * scanning of comments, the type-test and arithmetic typing tables and goal-name set used by the
 * static checks, the flag sets for load directives, sentinel elements and references, and a map
 * from normalized charset names to Java charset names. Field initializers run in textual order and
 * then the static block, so every table built there can read the earlier constants, such as
 * NO_LOAD_DIRECTIVE_FLAGS and the STREAM_PREDICATES sets.
 */
package se.melnenex.sicstus.core.model;

import com.github.krukow.clj_ds.PersistentMap;
import com.github.krukow.clj_lang.PersistentHashMap;
import com.github.krukow.clj_lang.PersistentHashSet;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import se.melnenex.sicstus.core.EmacsLocalVariables;
import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.ISourceCharsProvider;
import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.IQualifiedFunctorReference;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Operator;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Problem;
import se.melnenex.sicstus.utils.BitSetUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Implements ISourceCharsProvider; the members shown here are only the shared static state and the
 * small nested types that instances use.
 */
public final class PrologLoadUnitModel implements ISourceCharsProvider {

    /**
     * Zero-length arrays have no elements to change, so each of these NO_* constants can be
     * returned repeatedly instead of allocating a fresh empty array per call.
     */
    private static final String[] NO_STRINGS = new String[0];

    private static final IPrologLoadUnitHandle[] NO_UNITS = new IPrologLoadUnitHandle[0];

    private static final LoadDirectiveFlag[] NO_LOAD_DIRECTIVE_FLAGS = new LoadDirectiveFlag[0];

    private static final PrologLoadUnitModel[] NO_MODELS = new PrologLoadUnitModel[0];

    private static final IModuleInfo[] NO_MODULEINFOS = new IModuleInfo[0];

    private static final PrologModelPredicate[] NO_PREDICATES = new PrologModelPredicate[0];

    private static final IQualifiedFunctorReference[] NO_REFERENCES = new IQualifiedFunctorReference[0];

    /**
     * Boolean.getBoolean is true only when the system property exists and equals "true" ignoring
     * case; any other value or an absent property leaves debugging off.
     */
    public static final boolean SPIDER_DEBUG = Boolean.getBoolean("spider.debug");

    private static final PrologModelElement[] NO_ELEMENTS = new PrologModelElement[0]; // shared

    /**
     * Aliases NO_ELEMENTS rather than allocating, so it must stay declared after NO_ELEMENTS or it
     * would read null during class initialization.
     */
    private static final PrologModelElement[] NO_COMMENTS = NO_ELEMENTS;

    /**
     * Process-wide counter held in an AtomicLong so it can be read and advanced from any thread
     * without extra locking.
     */
    private static final AtomicLong TICK_COUNTER = new AtomicLong();

    /**
     * Parallel to iTASK_PRIORITIES: the tag at index i has the priority at index i, which the
     * static block checks with an assert.
     */
    private static final String[] iTASK_TAGS;

    private static final int[] iTASK_PRIORITIES;

    private static final boolean iTASK_TAGS_CASE_INSENSITIVE = false;

    /**
     * Length of the shortest non-empty tag, computed in the static block; with the current tags
     * this is 3, from "XXX" and "TBD".
     */
    private static final int iTASK_TAGS_MINIMUM_LENGTH;

    private static final Pattern iTODO_PATTERN;

    /**
     * Orders elements by offset alone, so it is only meaningful for elements of a single model.
     */
    private static final Comparator<PrologModelElement> INCREASING_OFFSET_ELEMENT_COMPARATOR = new Comparator<PrologModelElement>() {

        @Override
        public int compare(final PrologModelElement o1, final PrologModelElement o2) {
            return Utils.compare(o1.getOffset(), o2.getOffset());
        }

    };

    private static final Comparator<PrologModelElement> ELEMENT_LOCATION_COMPARATOR = new Comparator<PrologModelElement>() {

        /**
         * Orders elements of different models by the tick of their models, and elements of the same model by their
         * offset.
         */
        @Override
        public int compare(final PrologModelElement o1, final PrologModelElement o2) {
            // Identical elements compare equal straight away; otherwise ticks decide across models
            // and offsets decide within one model.
            int cmp = 0;

            if (o1 != o2) {
                final PrologLoadUnitModel o1Model = o1.getModel();
                final PrologLoadUnitModel o2Model = o2.getModel();
                // Elements of different models are ordered by the tick of their models alone, e.g.
                // any element of a model with tick 5 sorts before any element of a model with tick
                // 9, whatever their offsets.
                if (cmp == 0 && o1Model != o2Model) {
                    final long o1ModeTick = o1Model.getTick();
                    final long o2ModelTick = o2Model.getTick();
                    // Two distinct models are expected never to share a tick, otherwise elements
                    // of different models could compare equal.
                    assert Utils.invariant(o1ModeTick != o2ModelTick);
                    cmp = Long.compare(o1ModeTick, o2ModelTick);
                }
                // Reached only when both elements belong to the same model.
                if (cmp == 0) {
                    final int o1Offset = o1.getOffset();
                    final int o2Offset = o2.getOffset();
                    // Offset -1 is exempt because UNKNOWN_ELEMENT reports -1; any two other
                    // distinct elements of one model must sit at different offsets.
                    assert Utils.invariant(o1Offset == -1 || o1Offset != o2Offset);
                    cmp = Integer.compare(o1Offset, o2Offset);
                }
            }

            return cmp;
        }


    };

    private static final boolean TIME_PROFILING_REACHABLE = false;

    /**
     * Built once at class load with its own Operators instance, which every model that uses this
     * template shares.
     */
    private static final LoadContext DEFAULT_LOAD_CONTEXT_TEMPLATE = new LoadContext(new Operators(1));

    private static final IKeyedPredicateInfo[] EMPTY = new IKeyedPredicateInfo[0];

    /**
     * Names whose goals get specific warnings; the static block fills it from an explicit list,
     * the stream predicate sets and the keys of both type-check tables.
     */
    private static final PersistentHashSet<IName> cSpecificGoalWarningsNames;

    /**
     * Maps each type-test predicate name to a two-element array {sufficient type bits, disallowed
     * type bits}, built from typeCheckSpecs in the static block.
     */
    private static final PersistentHashMap<IName, long[]> cTypeCheckWarningsInfo;

    /**
     * Maps each arithmetic comparison name to one flag per argument; all six names share a single
     * {true, true} array, so changing it would change every entry.
     */
    private static final PersistentHashMap<IName, boolean[]> cTypeCheckArithmeticsWarningsInfo;

    /**
     * Maps an arithmetic function name to rows of argument types followed by the result type, so a
     * row for an N-ary function has N+1 entries.
     */
    private static final PersistentHashMap<IName, ArithmeticType[][]> cArithmeticTypeCheckWarningsInfo;

    private static final Set<IName> STREAM_PREDICATES_3;

    private static final Set<IName> STREAM_PREDICATES_2;

    private static final Set<IName> STREAM_PREDICATES_1;

    /**
     * Holds Integer.MAX_VALUE as a BigInteger so that integer terms of any size can be compared
     * with it using compareTo.
     */
    private static final BigInteger BIG_INTEGER_MAX_CHAR_CODE_INCLUSIVE;

    /**
     * The three states are distinct instances with only a name, so they are told apart by identity
     * and toString only serves display.
     */
    public static final InitializationState UNINITIALIZED = new InitializationState("UNINITIALIZED");

    public static final InitializationState INITIALIZING = new InitializationState("INITIALIZING");

    public static final InitializationState INITIALIZED = new InitializationState("INITIALIZED");

    /**
     * Not final because the static block assigns it after the tables are built; it is the
     * placeholder element whose offset is -1 and length 0.
     */
    private static PrologModelElement UNKNOWN_ELEMENT;

    private static DebugTracer DEBUG = new DebugTracer();

    private static final Operator[] NO_OPERATORS = new Operator[0];

    /**
     * Each load directive is described by a set of these flags; ALLOW_LIST_OF_PATHS marks
     * directives whose file argument may be a list.
     */
    enum LoadDirectiveFlag {
        USE_MODULE, ALLOW_LIST_OF_PATHS, LOAD_FILES, ENSURE_LOADED, INCLUDE, COMPILE, CONSULT, RECONSULT, FULL_STOP,
        PRELOAD
    }

    private static final class InitializationState {
        private final String name;

        public InitializationState(final String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Argument and result kinds in the arithmetic table, where NUMBER accepts either an integer or
     * a float.
     */
    private enum ArithmeticType {
        INTEGER, FLOAT, NUMBER
    }

    /**
     * Only the one-argument use_module form takes ALLOW_LIST_OF_PATHS; the two- and three-argument
     * forms carry USE_MODULE alone.
     */
    private static final Set<LoadDirectiveFlag> USE_MODULE_1_FLAGS = EnumSet.of(LoadDirectiveFlag.USE_MODULE,
            LoadDirectiveFlag.ALLOW_LIST_OF_PATHS);

    private static final Set<LoadDirectiveFlag> USE_MODULE_2_FLAGS = EnumSet.of(LoadDirectiveFlag.USE_MODULE);

    private static final Set<LoadDirectiveFlag> USE_MODULE_3_FLAGS = EnumSet.of(LoadDirectiveFlag.USE_MODULE);

    private static final EnumSet<LoadDirectiveFlag> ENSURE_LOADED_FLAGS = EnumSet.of(LoadDirectiveFlag.ENSURE_LOADED,
            LoadDirectiveFlag.ALLOW_LIST_OF_PATHS);

    private static final EnumSet<LoadDirectiveFlag> COMPILE_FLAGS = EnumSet.of(LoadDirectiveFlag.COMPILE,
            LoadDirectiveFlag.ALLOW_LIST_OF_PATHS);

    private static final EnumSet<LoadDirectiveFlag> CONSULT_FLAGS = EnumSet.of(LoadDirectiveFlag.CONSULT,
            LoadDirectiveFlag.ALLOW_LIST_OF_PATHS);

    private static final EnumSet<LoadDirectiveFlag> RECONSULT_FLAGS = EnumSet.of(LoadDirectiveFlag.RECONSULT,
            LoadDirectiveFlag.ALLOW_LIST_OF_PATHS);

    private static final EnumSet<LoadDirectiveFlag> FULL_STOP_FLAGS = EnumSet.of(LoadDirectiveFlag.FULL_STOP,
            LoadDirectiveFlag.ALLOW_LIST_OF_PATHS);

    private static final EnumSet<LoadDirectiveFlag> LOAD_FILES_FLAGS = EnumSet.of(LoadDirectiveFlag.LOAD_FILES,
            LoadDirectiveFlag.ALLOW_LIST_OF_PATHS);

    /**
     * EnumSet.of(first, rest...) takes the ensure-loaded flags as an array, giving {PRELOAD,
     * ENSURE_LOADED, ALLOW_LIST_OF_PATHS}; it needs ENSURE_LOADED_FLAGS and
     * NO_LOAD_DIRECTIVE_FLAGS declared above it or class initialization would hit null.
     */
    private static final EnumSet<LoadDirectiveFlag> PRELOAD_FLAGS = EnumSet.of(LoadDirectiveFlag.PRELOAD,
            ENSURE_LOADED_FLAGS.toArray(NO_LOAD_DIRECTIVE_FLAGS));

    static final EnumSet<LoadDirectiveFlag> INCLUDE_FLAGS = EnumSet.of(LoadDirectiveFlag.INCLUDE,
            LoadDirectiveFlag.ALLOW_LIST_OF_PATHS);

    private static final PrologModelClause[] NO_CLAUSES = new PrologModelClause[0];

    private static final Problem[] NO_PROBLEMS = new Problem[0];

    /**
     * Predicate keys, each a name with an arity in the SU_MESSAGES module, built eagerly at class
     * initialization, so makePredicateKey must already work while this class is being loaded.
     */
    private static final IQualifiedFunctorReference[] DEFAULT_NON_USER_ROOTS = {
            makePredicateKey(Name.GENERATE_MESSAGE, 3, Name.SU_MESSAGES),
            makePredicateKey(Name.QUERY_CLASS, 5, Name.SU_MESSAGES),
            makePredicateKey(Name.QUERY_ABBREVIATION, 3, Name.SU_MESSAGES),
            makePredicateKey(Name.QUERY_INPUT, 3, Name.SU_MESSAGES),
            makePredicateKey(Name.QUERY_MAP, 4, Name.SU_MESSAGES), makePredicateKey(Name.TYPENAME, 3, Name.SU_MESSAGES),
            makePredicateKey(Name.DOMAINNAME, 3, Name.SU_MESSAGES),
            makePredicateKey(Name.OPERATION, 3, Name.SU_MESSAGES),
            makePredicateKey(Name.COMMANDTYPE, 3, Name.SU_MESSAGES),
            makePredicateKey(Name.CONTEXTTYPE, 3, Name.SU_MESSAGES),
            makePredicateKey(Name.MESSAGE, 3, Name.SU_MESSAGES),
            makePredicateKey(Name.RESOURCE, 3, Name.SU_MESSAGES), makePredicateKey(Name.ERRORTYPE, 3, Name.SU_MESSAGES) };

    /**
     * Task markers are looked for unless the system property se.melnenex.spider.noTaskMarkers is set
     * to "true".
     */
    private static final boolean LOOK_FOR_TASK_MARKERS = !Boolean.getBoolean("se.melnenex.spider.noTaskMarkers");

    /**
     * Keys are tr22Transform forms of charset names and their aliases, and values are the Java
     * charset names from the static block's list.
     */
    private static final Map<String, String> JAVA_ENCODING_TR22_MAP;

    /**
     * Sentinel reference compared only by identity; its accessors assert when called, so code must
     * test for this instance before reading a name, arity or module.
     */
    private static final IQualifiedFunctorReference NOT_A_REFERENCE = new IQualifiedFunctorReference() {

        @Override
        public IName getName() {
            assert false : "Should never be called";
            return null;
        }

        @Override
        public int getArity() {
            assert false : "Should never be called";
            return -1;
        }

        @Override
        public IName getModule() {
            assert false : "Should never be called";
            return null;
        }

        @Override
        public String toString() {
            return "NOT_A_REFERENCE";
        }

    };

    /**
     * The int range as BigInteger values, so arbitrary-size integers can be checked against it
     * with compareTo before narrowing.
     */
    private static final BigInteger BIG_INTEGER_INTEGER_MIN_VALUE = BigInteger.valueOf(Integer.MIN_VALUE);

    private static final BigInteger BIG_INTEGER_INTEGER_MAX_VALUE = BigInteger.valueOf(Integer.MAX_VALUE);

    private static final IPrologLoadUnitHandle[] NO_PRELOADS = new IPrologLoadUnitHandle[0];

    /**
     * DOTALL lets the wildcards cross line breaks and matching ignores case, but at least one
     * whitespace character must come before "not", so text beginning exactly with "not volatile"
     * does not match while "x not volatile" does.
     */
    private static final Pattern NOT_VOLATILE_PATTERN = Pattern.compile(
            ".*\\p{javaWhitespace}+not\\p{javaWhitespace}+volatile(?:\\p{javaWhitespace}*.*)?", Pattern.DOTALL
                    | Pattern.CASE_INSENSITIVE);

    static {
        // MULTILINE is always set; the case-insensitive flags are added only when
        // iTASK_TAGS_CASE_INSENSITIVE is true, which it is not.
        int flags = Pattern.MULTILINE;
        if (iTASK_TAGS_CASE_INSENSITIVE) {
            flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        }
        iTASK_TAGS = new String[] { "TODO", "FIXME", "XXX", "TBD", "HACK" };
        iTASK_PRIORITIES = new int[] { 1, 2, 1, 1, 1 };

        assert iTASK_TAGS.length == iTASK_PRIORITIES.length;

        // Empty tags are skipped; with tag lengths 4, 5, 3, 3, 4 the loop leaves 3, and with no
        // non-empty tags it would stay Integer.MAX_VALUE.
        int minLength = Integer.MAX_VALUE;
        for (final String tag : iTASK_TAGS) {
            if (tag.length() != 0 && tag.length() < minLength) {
                minLength = tag.length();
            }
        }
        iTASK_TAGS_MINIMUM_LENGTH = minLength;
        // Needs iTASK_TAGS assigned first, since the tags are passed in to build the pattern.
        iTODO_PATTERN = compileTaskTags(flags, iTASK_TAGS);

        // Grouped by arity: these names count as stream predicates at arity 3, the next set at
        // arity 2 and the last at arity 1, and all three are later added to the specific-goal set.
        STREAM_PREDICATES_3 = new HashSet<IName>(Arrays.asList(new IName[] { Name.READ_TERM, Name.WRITE_TERM }));
        STREAM_PREDICATES_2 = new HashSet<IName>(Arrays.asList(new IName[] { Name.WRITE, Name.WRITEQ,
                Name.WRITE_CANONICAL, Name.SET_INPUT, Name.SET_OUTPUT, Name.CLOSE, Name.SET_STREAM_POSITION,
                Name.GET_CODE, Name.GET_CHAR, Name.PEEK_CODE, Name.PEEK_CHAR, Name.PUT_CODE, Name.PUT_CHAR,
                Name.GET_BYTE, Name.PEEK_BYTE, Name.PUT_BYTE, Name.READ, Name.WRITE, Name.WRITE_CANONICAL }));
        STREAM_PREDICATES_1 = new HashSet<IName>(Arrays.asList(new IName[] { Name.SET_INPUT, Name.SET_OUTPUT,
                Name.CLOSE, Name.FLUSH_OUTPUT, Name.AT_END_OF_STREAM, Name.NL }));

        BIG_INTEGER_MAX_CHAR_CODE_INCLUSIVE = BigInteger.valueOf(Integer.MAX_VALUE);

        // static model analyzer checkers structure
        PersistentMap<IName, long[]> typeCheckInfo = PersistentHashMap.emptyMap();
        // { name, sufficient type [, necessary type, defaults to the sufficient type] }
        final Object[][] typeCheckSpecs = {
                { Name.VAR, ITerm.Type.VAR }, { Name.ATOM, ITerm.Type.ATOM }, { Name.FLOAT, ITerm.Type.FLOAT },
                { Name.INTEGER, ITerm.Type.INTEGER },
                { Name.COMPOUND, ITerm.Type.COMPOUND },
                { Name.ATOMIC, ITerm.Type.ATOMIC }, { Name.NUMBER, ITerm.Type.NUMBER },
                { Name.CALLABLE, ITerm.Type.CALLABLE }, { Name.NONVAR, ITerm.Type.NONVAR },
                { Name.GROUND, ITerm.Type.ATOMIC, ITerm.Type.NONVAR }, { Name.MUTABLE, ITerm.Type.NONE, ITerm.Type.COMPOUND } };
        // For each spec, a term whose type is within the sufficient bits passes the test, and the
        // disallowed bits are the complement of the necessary bits; e.g. ground has sufficient
        // ATOMIC and necessary NONVAR, so only types outside NONVAR are disallowed.
        for (final Object[] spec : typeCheckSpecs) {
            final IName name = (IName) spec[0];
            final long sufficient = ((ITerm.Type) spec[1]).bits();
            final long necessary;
            if (spec.length > 2) {
                necessary = ((ITerm.Type) spec[2]).bits();
            } else {
                necessary = sufficient;
            }
            // An empty necessary set would make every type disallowed, so each spec must name at
            // least one type.
            assert !BitSetUtils.isEmpty(necessary);
            final long disallowed = BitSetUtils.complement(necessary);
            // Sufficient must lie inside necessary; mutable passes trivially because its
            // sufficient type is NONE.
            assert !BitSetUtils.intersects(sufficient, disallowed);
            // Index 0 is sufficient and index 1 disallowed, the order every reader of this table
            // relies on.
            final long[] sufficientAndDisallowed = { sufficient, disallowed };
            // PersistentMap.plus returns a new map and leaves the old one unchanged, so the result
            // must be assigned back or the entry is lost.
            typeCheckInfo = typeCheckInfo.plus(name, sufficientAndDisallowed);
        }
        // The cast relies on plus on an empty PersistentHashMap returning PersistentHashMap
        // instances.
        cTypeCheckWarningsInfo = (PersistentHashMap<IName, long[]>) typeCheckInfo;

        PersistentMap<IName, boolean[]> arithmeticCheckInfo = PersistentHashMap.emptyMap();
        // One flag per argument of the binary comparisons below, both set to true.
        final boolean[] binaryArithmeticNonnumbers = { true, true };
        arithmeticCheckInfo = arithmeticCheckInfo.plus(Name.LT, binaryArithmeticNonnumbers);
        arithmeticCheckInfo = arithmeticCheckInfo.plus(Name.GT, binaryArithmeticNonnumbers);
        arithmeticCheckInfo = arithmeticCheckInfo.plus(Name.EQUAL_COLON_EQUAL, binaryArithmeticNonnumbers);
        arithmeticCheckInfo = arithmeticCheckInfo.plus(Name.EQUAL_LT, binaryArithmeticNonnumbers);
        arithmeticCheckInfo = arithmeticCheckInfo.plus(Name.GT_EQUAL, binaryArithmeticNonnumbers);
        arithmeticCheckInfo = arithmeticCheckInfo.plus(Name.EQUAL_BACKSLASH_EQUAL, binaryArithmeticNonnumbers);
        cTypeCheckArithmeticsWarningsInfo = (PersistentHashMap<IName, boolean[]>) arithmeticCheckInfo;

        // Each adjoin call takes the current map and returns the one to keep, in the same way as
        // plus above.
        PersistentMap<IName, ArithmeticType[][]> arithmeticTypeInfo = PersistentHashMap.emptyMap();
        // General Binary Prolog Operator
        final ArithmeticType[][] binaryArithmeticType = {
                { ArithmeticType.INTEGER, ArithmeticType.INTEGER, ArithmeticType.INTEGER },
                { ArithmeticType.FLOAT, ArithmeticType.NUMBER, ArithmeticType.FLOAT },
                { ArithmeticType.NUMBER, ArithmeticType.FLOAT, ArithmeticType.FLOAT },
                { ArithmeticType.NUMBER, ArithmeticType.NUMBER, ArithmeticType.NUMBER } };

        // Rows of {argument, result}: integer gives integer, float gives float, and number gives
        // number.
        final ArithmeticType[][] unaryArithmeticType = { { ArithmeticType.INTEGER, ArithmeticType.INTEGER },
                { ArithmeticType.FLOAT, ArithmeticType.FLOAT }, { ArithmeticType.NUMBER, ArithmeticType.NUMBER } };

        // Named row templates; the last entry is always the result, e.g. NUMBER_FLOAT means one
        // number argument and a float result, and FLOAT alone means no arguments and a float
        // result.
        final ArithmeticType[] INTEGER_INTEGER_INTEGER = new ArithmeticType[] { ArithmeticType.INTEGER,
                ArithmeticType.INTEGER, ArithmeticType.INTEGER };
        final ArithmeticType[] INTEGER_INTEGER = new ArithmeticType[] { ArithmeticType.INTEGER, ArithmeticType.INTEGER };
        final ArithmeticType[] NUMBER_FLOAT = new ArithmeticType[] { ArithmeticType.NUMBER, ArithmeticType.FLOAT };
        final ArithmeticType[] NUMBER_NUMBER_FLOAT = new ArithmeticType[] { ArithmeticType.NUMBER, ArithmeticType.NUMBER,
                ArithmeticType.FLOAT };
        final ArithmeticType[] FLOAT = new ArithmeticType[] { ArithmeticType.FLOAT };
        final ArithmeticType[] INTEGER = new ArithmeticType[] { ArithmeticType.INTEGER };
        final ArithmeticType[] FLOAT_FLOAT = new ArithmeticType[] { ArithmeticType.FLOAT, ArithmeticType.FLOAT };
        final ArithmeticType[] NUMBER_INTEGER = new ArithmeticType[] { ArithmeticType.NUMBER, ArithmeticType.INTEGER };

        // Binary rows are {left, right, result}: two integers give an integer, a float on either
        // side with any number gives a float, and two numbers give a number.
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.ASTERISK, binaryArithmeticType);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.ASTERISKASTERISK, binaryArithmeticType);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.PLUS, binaryArithmeticType);
        // Plus and minus receive both binary and unary rows since each is also a prefix sign; the
        // row length tells the arity apart.
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.PLUS, unaryArithmeticType);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.MINUS, binaryArithmeticType);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.MINUS, unaryArithmeticType);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.SLASH, binaryArithmeticType);

        // Integer only Binary operator
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.SLASHSLASH, INTEGER_INTEGER_INTEGER);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.SLASH_BACKSLASH, INTEGER_INTEGER_INTEGER);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.LT_LT, INTEGER_INTEGER_INTEGER);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.GT_GT, INTEGER_INTEGER_INTEGER);
        // Integer only unary operator
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.BACKSLASH, INTEGER_INTEGER);
        // Integer only binary operator
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.BACKSLASH, INTEGER_INTEGER_INTEGER);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.BACKSLASH_SLASH, INTEGER_INTEGER_INTEGER);

        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.CARET, binaryArithmeticType);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.ABS, unaryArithmeticType);

        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.ACOS, NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.ACOSH, NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.ACOT, NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.ACOT2, NUMBER_NUMBER_FLOAT);

        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.ACOTH, NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.ASIN, NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.ASINH, NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.ATAN, NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.ATAN2, NUMBER_NUMBER_FLOAT);

        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.ATANH, NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.CEILING, NUMBER_INTEGER);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.COS, NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.COSH, NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.COT, NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.COTH, NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.DIV, INTEGER_INTEGER_INTEGER);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.EXP, NUMBER_FLOAT);
        // Exp and log get one-argument and two-argument rows, both with a float result.
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.EXP, NUMBER_NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.FLOAT, NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.FLOAT_FRACTIONAL_PART, FLOAT_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.FLOAT_INTEGER_PART, FLOAT_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.FLOOR, NUMBER_INTEGER);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.GCD, INTEGER_INTEGER_INTEGER);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.IF_FUNCTION, INTEGER);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.INTEGER, NUMBER_INTEGER);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.LOG, NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.LOG, NUMBER_NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.MAX, binaryArithmeticType);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.MIN, binaryArithmeticType);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.MOD, INTEGER_INTEGER_INTEGER);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.MSB, INTEGER_INTEGER);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.PI, FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.REM, INTEGER_INTEGER_INTEGER);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.ROUND, NUMBER_INTEGER);
        // Sign gets two rows, so an integer argument yields an integer and a float argument yields
        // a float.
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.SIGN, INTEGER_INTEGER, FLOAT_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.SIN, NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.SINH, NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.SQRT, NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.TAN, NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.TANH, NUMBER_FLOAT);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.TRUNCATE, NUMBER_INTEGER);
        arithmeticTypeInfo = adjoin(arithmeticTypeInfo, Name.XOR, INTEGER_INTEGER_INTEGER);

        cArithmeticTypeCheckWarningsInfo = (PersistentHashMap<IName, ArithmeticType[][]>) arithmeticTypeInfo;

        // Explicit goal names to which the stream predicates and the type-check names are added
        // below; a name that is already present just stays in the set.
        PersistentHashSet<IName> specificGoalNames = PersistentHashSet.createWithCheck(new IName[] {
                Name.EQUALSIGN, Name.EQUALSIGN_EQUALSIGN, Name.BACKSLASH_EQUAL_EQUAL, Name.CATCH, Name.ON_EXCEPTION,
                Name.ASSERT, Name.ASSERTA, Name.ASSERTZ, Name.RETRACT, Name.RETRACTALL, Name.CLAUSE, Name.FORMAT, Name.CLOSE,
                Name.WHEN, Name.EXCLAMATIONMARK, Name.CURRENT_PREDICATE, Name.PREDICATE_PROPERTY, Name.DOLLAR_PREDICATE_PROPERTY,
                Name.RETRACTALL_INTERNAL, Name.ARG, Name.FUNCTOR, Name.CREATE_MUTABLE, Name.ATSIGN_EQUAL_LT,
                Name.ATSIGN_GT, Name.ATSIGN_GT_EQUAL, Name.ATSIGN_LT, Name.IS, Name.OP, Name.OPEN,
                Name.RECORDA, Name.RECORDZ, Name.SETOF, Name.BAGOF });

        for (final IName n : STREAM_PREDICATES_1) {
            // cons returns a new persistent set, so each result is assigned back to carry the name
            // forward.
            specificGoalNames = specificGoalNames.cons(n);
        }
        for (final IName n : STREAM_PREDICATES_2) {
            specificGoalNames = specificGoalNames.cons(n);
        }
        for (final IName n : STREAM_PREDICATES_3) {
            specificGoalNames = specificGoalNames.cons(n);
        }

        assert Utils.noop();
        // Adds every type-test name and every arithmetic comparison name, so these goals are in
        // the specific-warning set without being listed above.
        for (final IName n : cTypeCheckWarningsInfo.keySet()) {
            specificGoalNames = specificGoalNames.cons(n);
        }
        for (final IName n : cTypeCheckArithmeticsWarningsInfo.keySet()) {
            specificGoalNames = specificGoalNames.cons(n);
        }

        cSpecificGoalWarningsNames = specificGoalNames;

        // Placeholder element with no parent, no children, null labels and kind, offset -1 and
        // length 0; offset -1 is the value the location comparator exempts from its
        // distinct-offset assert.
        UNKNOWN_ELEMENT = new PrologModelElement() {

            @Override
            public Object getParent() {
                return null;
            }

            @Override
            public boolean hasChildren() {
                return false;
            }

            @Override
            public Object[] getChildren() {
                return NO_CHILDREN;
            }

            @Override
            public String getLabel() {
                return null;
            }

            @Override
            public String getLabel(final IName referringModule) {
                return null;
            }

            @Override
            public Kind getKind() {
                return null;
            }

            @Override
            public int getOffset() {
                return -1;
            }

            @Override
            public int getLength() {
                return 0;
            }

            @Override
            public PrologModelElement getElement(final int offset, final Kind kind) {
                return null;
            }

            @Override
            public String toString() {
                return "UNKNOWN_ELEMENT";
            }

        };

        // Built as a plain HashMap and only published once filled, wrapped in a synchronized view.
        final Map<String, String> map = new HashMap<String, String>();

        final String[] CHARSET_NAMES = { "US-ASCII", "ISO-8859-1", "UTF-8", "UTF-16BE", "UTF-16LE", "UTF-16", "ISO-8859-2",
                "ISO-8859-15", "windows-1252" };

        // Each supported charset registers its own name and all its aliases under their
        // tr22Transform form; if two entries transform to the same key, the charset later in the
        // list wins because put overwrites.
        for (final String charsetName : CHARSET_NAMES) {
            if (Charset.isSupported(charsetName)) {
                final Charset charSet = Charset.forName(charsetName);

                map.put(EmacsLocalVariables.tr22Transform(charsetName), charsetName);
                for (final String alias : charSet.aliases()) {
                    map.put(EmacsLocalVariables.tr22Transform(alias), charsetName);
                }
            } else {
                // All listed charsets are expected to exist in the running Java; an unsupported
                // one is skipped and trips an assert only when assertions are enabled.
                assert Utils.unexpected();
            }
        }
        // The raw map is not kept anywhere else, so all later reads and writes go through the
        // synchronized wrapper.
        JAVA_ENCODING_TR22_MAP = Collections.synchronizedMap(map);
    }

}
