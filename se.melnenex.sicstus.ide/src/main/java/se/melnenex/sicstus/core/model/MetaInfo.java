/*
 * Describes how one argument of a Prolog predicate is treated with respect to meta calling, built
 * from a mode name or a closure argument count. A mode of ':' yields a meta argument. A mode of
 * '//' yields a phrase that is both meta and a closure with two suppressed arguments, and any
 * other mode yields a plain argument. create(int) yields a meta closure with mode ':' whose count
 * says how many arguments are suppressed. Two private subclasses mark goal arguments that are
 * neither meta nor closure but carry a module, one through the position of a separate module
 * argument, the other through a fixed module name. Static helpers compare, merge and classify
 * arrays of these per-argument entries, and getGenericMetaInfo hands out a shared array of plain
 * entries that grows on demand.
 */
package se.melnenex.sicstus.core.model;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public class MetaInfo {

    /**
     * Entry for a plain argument; isDefinitelyGeneric treats it, by identity, the same as null.
     */
    public static final MetaInfo NON_META = new MetaInfo(Name.QUESTIONMARK);
    public static final MetaInfo COLON_META = new MetaInfo(Name.COLON);
    /**
     * Closure with no suppressed arguments, shared through create(0).
     */
    private static final MetaInfo CLOSURE_0_META = new MetaInfo(0);
    /**
     * Built from '//', so it is meta, closure and phrase with two suppressed arguments, and prints
     * as //.
     */
    public static final MetaInfo DCG_PHRASE = new MetaInfo(Name.SLASHSLASH);

    /**
     * Starting array of 255 NON_META entries handed out by getGenericMetaInfo.
     */
    private static final MetaInfo[] GENERIC_META_INFO_ = fill(new MetaInfo[255],
            NON_META);
    /**
     * Current shared generic array. It is volatile so a replacement stored by
     * getGenericMetaInfoSlowPath is seen whole by other threads. isDefinitelyGeneric and isMeta
     * recognise it by identity, so only the array currently stored here takes their shortcut.
     */
    private static volatile MetaInfo[] cGENERIC_META_INFO = GENERIC_META_INFO_;

    /**
     * Single-argument array whose one entry is the zero-count closure.
     */
    public static final MetaInfo[] CALL1_META_INFO = new MetaInfo[] { CLOSURE_0_META };

    public static final MetaInfo[] EMPTY_META_INFO = new MetaInfo[0];

    /**
     * Count of suppressed arguments; the constructor asserts it is zero unless the entry is a
     * closure.
     */
    private final int suppressedArguments;
    private final boolean closure;
    private final boolean meta;
    private final IName mode;
    /**
     * True only for the '//' mode. hashCode and equals leave it out, which is consistent because
     * every construction path derives it from the mode.
     */
    private final boolean phrase;

    /**
     * Goal argument whose module is supplied by another argument of the same call, given as a
     * position from 1 to 255. It is neither meta nor closure, has mode SPECIAL, and prints as
     * (n:0), e.g. (2:0) for position 2.
     */
    private static final class MetaInfoClosureWithSeparateModuleArgument
            extends MetaInfo {

        private final int iModuleArgument;

        MetaInfoClosureWithSeparateModuleArgument(int moduleArgument) {
            super(false, false, false, 0, Name.SPECIAL);
            assert Utils
                    .invariant(moduleArgument > 0 && moduleArgument <= 255);
            iModuleArgument = moduleArgument;
        }

        @Override
        public int getCorrespondingModuleArgument() {
            return iModuleArgument;
        }

        @Override
        public boolean hasSeparateModuleArgument() {
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + iModuleArgument;
            return result;
        }

        /**
         * Equal only to the same subclass with the same module position, once the base fields
         * match.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!super.equals(obj))
                return false;
            if (getClass() != obj.getClass())
                return false;
            MetaInfoClosureWithSeparateModuleArgument other = (MetaInfoClosureWithSeparateModuleArgument) obj;
            if (iModuleArgument != other.iModuleArgument)
                return false;
            return true;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            builder.append(iModuleArgument);
            builder.append(":0)");
            return builder.toString();
        }
    }

    /**
     * Goal argument whose module is a fixed name instead of another argument; otherwise built like
     * the separate-module form, and printed as (name:0).
     */
    private static final class MetaInfoClosureWithImplicitModuleArgument
            extends MetaInfo {

        private final IName iImplicitModule;

        MetaInfoClosureWithImplicitModuleArgument(IName implicitModule) {
            super(false, false, false, 0, Name.SPECIAL);
            assert implicitModule != null;
            iImplicitModule = implicitModule;
        }

        @Override
        public IName getImplicitModule() {
            return iImplicitModule;
        }

        @Override
        public boolean hasImplicitModule() {
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result + ((iImplicitModule == null) ? 0
                    : iImplicitModule.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!super.equals(obj))
                return false;
            if (getClass() != obj.getClass())
                return false;
            MetaInfoClosureWithImplicitModuleArgument other = (MetaInfoClosureWithImplicitModuleArgument) obj;
            if (iImplicitModule == null) {
                if (other.iImplicitModule != null)
                    return false;
            } else if (!iImplicitModule.equals(other.iImplicitModule))
                return false;
            return true;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            if (iImplicitModule != null)
                builder.append(iImplicitModule);
            builder.append(":0)");
            return builder.toString();
        }

    }

    /**
     * Closure with the given number of suppressed arguments; it is meta with mode ':' and is not a
     * phrase.
     */
    private MetaInfo(int suppressedArguments) {
        this(true, true, false, suppressedArguments, Name.COLON);
    }

    /**
     * Zero reuses the shared CLOSURE_0_META and other counts make a new instance. equals compares
     * by value, so calling create(3) twice gives two distinct objects that are equal.
     */
    public static MetaInfo create(int suppressedArguments) {
        if (suppressedArguments == 0) {
            return CLOSURE_0_META;
        }
        return new MetaInfo(suppressedArguments);
    }

    /**
     * When assertions run, checks that closure implies meta, that the count is non-negative, that
     * only closures suppress arguments, and that meta agrees with what the mode implies.
     */
    private MetaInfo(boolean meta, boolean closure, boolean phrase,
            int suppressedArguments, IName mode) {
        assert !closure || meta : "closure must imply meta";
        this.suppressedArguments = suppressedArguments;
        this.closure = closure;
        this.meta = meta;
        this.phrase = phrase;
        this.mode = mode;
        assert suppressedArguments >= 0;
        assert !closure || meta;
        assert closure || suppressedArguments == 0;
        assert mode != null && meta == isMetaIndicator(mode);
    }

    /**
     * Derives every flag from the mode: '//' gives meta, closure and phrase with two suppressed
     * arguments, ':' gives meta only, and anything else gives none of them.
     */
    private MetaInfo(IName mode) {
        this(isMetaIndicator(mode), isPhraseIndicator(mode),
                isPhraseIndicator(mode), isPhraseIndicator(mode) ? 2 : 0, mode);
    }

    public static MetaInfo create(IName mode) {
        return new MetaInfo(mode);
    }

    public static MetaInfo createClosureWithSeparateModuleArgument(
            int moduleArgument) {
        return new MetaInfoClosureWithSeparateModuleArgument(moduleArgument);
    }

    public static MetaInfo createClosureWithImplicitModule(
            IName implicitModule) {
        return new MetaInfoClosureWithImplicitModuleArgument(implicitModule);
    }

    /**
     * Base entries report -1, no separate module and no implicit module; each subclass overrides
     * only its own pair of these methods.
     */
    public int getCorrespondingModuleArgument() {
        return -1;
    }

    public boolean hasSeparateModuleArgument() {
        return false;
    }

    public IName getImplicitModule() {
        return null;
    }

    public boolean hasImplicitModule() {
        return false;
    }

    /**
     * Compares by reference against the shared Name constants, so a different IName object is not
     * recognised even if it has the same text.
     */
    private static boolean isPhraseIndicator(IName mode) {
        if (Name.SLASHSLASH == mode) {
            return true;
        }
        return false;
    }

    private static boolean isMetaIndicator(IName mode) {
        if (Name.COLON == mode || isPhraseIndicator(mode)) {
            return true;
        }
        return false;
    }

    public boolean isMeta() {
        return meta;
    }

    public boolean isPhrase() {
        return phrase;
    }

    public boolean isClosure() {
        return closure;
    }

    /**
     * A goal is a closure or either module-carrying subclass. A plain ':' argument is meta but not
     * a goal, which is why isGoalOrMeta checks both.
     */
    public boolean isGoal() {
        if (isClosure() || hasSeparateModuleArgument()
                || hasImplicitModule()) {
            return true;
        }
        return false;
    }

    public boolean isGoalOrMeta() {
        if (isMeta() || isGoal()) {
            return true;
        }
        return false;
    }

    public int getSuppressedArguments() {
        return suppressedArguments;
    }

    /**
     * Phrase is checked first because '//' entries are also closures and would otherwise print as
     * 2.
     */
    @Override
    public String toString() {
        if (isPhrase()) {
            return "//";
        }
        if (isClosure()) {
            return Integer.toString(getSuppressedArguments());
        }
        return String.valueOf(mode);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = (mode != null) ? mode.hashCode() : 1;
        result = prime * result + (closure ? 1231 : 1237);
        result = prime * result + (meta ? 1231 : 1237);
        result = prime * result + suppressedArguments;
        return result;
    }

    /**
     * The getClass comparison keeps base entries and subclass entries apart even when their base
     * fields match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MetaInfo other = (MetaInfo) obj;
        if (closure != other.closure) {
            return false;
        }
        if (meta != other.meta) {
            return false;
        }
        if (suppressedArguments != other.suppressedArguments) {
            return false;
        }
        if (mode != other.mode
                && (mode == null || !mode.equals(other.mode))) {
            return false;
        }
        return true;
    }

    private static <T> T[] fill(T[] array, T element) {
        Arrays.fill(array, element);
        return array;
    }

    public IName getMode() {
        return mode;
    }

    /**
     * Checks if {@code metaInfos1} equals {@code metaInfos2} for at least
     * {@code arity} elements.
     */
    public static boolean equals(MetaInfo[] metaInfos1, MetaInfo[] metaInfos2,
            int arity) {
        // The same array, including null with null, is equal for any arity. Otherwise both arrays
        // must hold at least arity entries, so lengths 2 and 3 with arity 3 give false, and
        // entries past arity are ignored.
        if (metaInfos1 == metaInfos2) {
            return true;
        }
        if (metaInfos1 == null || metaInfos2 == null) {
            return false;
        }
        if (metaInfos1.length < arity || metaInfos2.length < arity) {
            return false;
        }
        for (int i = 0; i < arity; ++i) {
            // Objects.equals lets a null entry match only another null.
            if (!Objects.equals(metaInfos1[i], metaInfos2[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if there will be no benefit in storing data in the field meta
     */
    public static boolean isDefinitelyGeneric(MetaInfo[] metaInfos, int arity) {
        assert Utils.expect(arity >= 0);
        // Null, the current shared generic array, or leading entries that are all null or NON_META
        // (checked by identity) count as generic. Any other array must hold at least arity
        // entries.
        if (metaInfos == cGENERIC_META_INFO) {
            return true;
        }
        if (metaInfos == null) {
            return true;
        }
        for (int i = 0; i < arity; i++) {
            MetaInfo metaInfo = metaInfos[i];
            if (metaInfo == null || metaInfo == NON_META) {
                /* Ok */
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true when any of the first arity entries is meta. For example, [NON_META,
     * COLON_META] with arity 2 gives true, but with arity 1 gives false because the second entry
     * is never looked at.
     */
    public static boolean isMeta(MetaInfo[] metaInfos, int arity) {
        if (metaInfos == cGENERIC_META_INFO) {
            return false;
        }
        if (metaInfos == null || arity <= 0) {
            return false;
        }
        for (int i = 0; i < arity; i++) {
            MetaInfo metaInfo = metaInfos[i];
            if (metaInfo != null && metaInfo.isMeta()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers a meta entry. A null argument yields the other one, and when both are non-null the
     * second wins only if it is meta and the first is not; every other case returns the first. For
     * example, merge(NON_META, COLON_META) gives COLON_META and merge(COLON_META, DCG_PHRASE)
     * gives COLON_META.
     */
    public static MetaInfo merge(MetaInfo thisMetaInfo,
            MetaInfo otherMetaInfo) {
        if (thisMetaInfo == null) {
            return otherMetaInfo;
        } else if (otherMetaInfo == null) {
            return thisMetaInfo;
        } else {
            if (thisMetaInfo.isMeta()) {
                if (otherMetaInfo.isMeta()) {
                    if (thisMetaInfo.isClosure()) {
                        if (otherMetaInfo.isClosure()) {
                            // Two closures are expected to suppress the same number of arguments;
                            // the first is returned either way.
                            assert Utils.expect(thisMetaInfo
                                    .getSuppressedArguments() == otherMetaInfo
                                            .getSuppressedArguments());
                            return thisMetaInfo;
                        } else {
                            return thisMetaInfo;
                        }
                    } else {
                        if (otherMetaInfo.isClosure()) {
                            return thisMetaInfo;
                        } else {
                            return thisMetaInfo;
                        }
                    }
                } else {
                    return thisMetaInfo;
                }
            } else {
                if (otherMetaInfo.isMeta()) {
                    return otherMetaInfo;
                } else {
                    return thisMetaInfo;
                }
            }
        }
    }

    /**
     * True only when the term is a variable whose name maps to a meta entry in the head's map; a
     * null map gives false.
     */
    public static boolean isMetaArgumentVariable(ITerm term,
            Map<IName, MetaInfo> headMetaMap) {
        if (headMetaMap != null && Term.isVariable(term)) {
            MetaInfo metaInfo = headMetaMap.get(term.getName());
            if (metaInfo != null && metaInfo.isMeta()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ensure that the require length is filled with NON_META
     */
    public static MetaInfo[] getGenericMetaInfo(int arity) {
        // The field is read once into a local, so the length test and the returned array refer to
        // the same array even if another thread replaces it. The result may be longer than arity;
        // for example, arity 3 returns the 255-entry array.
        MetaInfo[] meta = cGENERIC_META_INFO;
        if (arity > meta.length) {
            return getGenericMetaInfoSlowPath(arity);
        }
        return meta;
    }

    /**
     * Builds an array of exactly arity NON_META entries and stores it as the new shared array, so
     * after arity 300 later calls up to 300 reuse it. Callers share this array, so writing into it
     * would change what other callers see.
     */
    private static MetaInfo[] getGenericMetaInfoSlowPath(int arity) {
        MetaInfo[] tmp = new MetaInfo[arity];
        Arrays.fill(tmp, NON_META);
        cGENERIC_META_INFO = tmp;
        return tmp;
    }
}
