/*
 * Derives an indexing key from a clause's index term and an optional var/nonvar test, and keeps
 * the term, key and test in immutable fields. The public constructor computes the key once through
 * computeIndexKey. Atoms map to name keys and compound terms map to name/arity keys. Integers
 * inside a fixed range map to exact long keys, while larger integers and floats map either to
 * exact numeric keys or to shared coarse keys, depending on a plugin preference. Value keys
 * compare by content, whereas the canonical coarse keys compare by identity only. getTestIndexKey
 * maps the test, separately from the term key, to one of two canonical keys.
 */
package se.melnenex.sicstus.core.model;

import java.math.BigDecimal;
import java.math.BigInteger;

import se.melnenex.sicstus.core.IFloatTerm;
import se.melnenex.sicstus.core.IIntegerTerm;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.preferences.PreferenceConstants;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.utils.Utils;

public final class ClauseIndexInfo {

    /**
     * Set only at construction, so it reflects the preference as it was then. It is NO_INDEX_KEY
     * for a null, variable or unreadable term.
     */
    private final IndexKey indexKey;
    private final Term indexTerm;
    /**
     * May be null, in which case getTestIndexKey returns null.
     */
    private final IndexTest indexTest;

    /**
     * Only the public constructor calls this one, so the stored key is always the one computed
     * from the stored term and test.
     */
    private ClauseIndexInfo(final Term indexTerm,
            final IndexKey indexKey,
            final IndexTest indexTest) {
        this.indexTerm = indexTerm;
        this.indexKey = indexKey;
        this.indexTest = indexTest;
    }

    public ClauseIndexInfo(final Term indexTerm,
            final IndexTest indexTest) {
        // computeIndexKey is static so that it can run inside this(...) before any field is
        // assigned.
        this(indexTerm, computeIndexKey(indexTerm, indexTest), indexTest);
    }

    /**
     * Floats and bignums share a single preference, so both are indexed exactly or both coarsely.
     */
    private static boolean canIndexBignum() {
        return canIndexLargeNumbers();
    }

    private static boolean canIndexFloat() {
        return canIndexLargeNumbers();
    }

    /**
     * The store is read on every call, so changing the preference affects keys computed afterwards
     * but not keys already held by existing instances.
     */
    private static boolean canIndexLargeNumbers() {
        final boolean preference = Plugin.getDefault()
                .getPreferenceStore()
                .getBoolean(
                        PreferenceConstants.P_COARSE_INDEX_LARGE_NUMBERS);

        // The preference asks for coarse indexing, so true here means exact keys are allowed.
        return !preference;
    }

    @Override
    public String toString() {
        // Parts that are null are left out of the text.
        final StringBuilder builder = new StringBuilder();
        builder.append("ClauseIndexInfo [");
        if (getIndexTerm() != null) {
            builder.append("getIndexTerm()=");
            builder.append(getIndexTerm());
            builder.append(", ");
        }
        if (getIndexTest() != null) {
            builder.append("getIndexTest()=");
            builder.append(getIndexTest());
            builder.append(", ");
        }
        if (getIndexKey() != null) {
            builder.append("getIndexKey()=");
            builder.append(getIndexKey());
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * The term kind decides the key; unreadable numbers, variables and null terms all end in
     * NO_INDEX_KEY.
     */
    private static IndexKey computeIndexKey(final Term indexTerm,
            final IndexTest indexTest) {
        if (indexTerm != null) {
            if (indexTerm.isAtom()) {
                final IName name = indexTerm.getName();
                assert name != null;
                return new IndexKey.AtomIndexKey(name);
            } else if (indexTerm.isCompound()) {
                // A '.'/2 list cell reuses the canonical cons key. Since FunctorIndexKey compares
                // by name and arity, that key also equals any other '.'/2 key built here.
                if (indexTerm.isCompound(Name.FULL_STOP, 2)) {
                    return IndexKey.CONS_INDEX_KEY;
                } else {
                    final IName name = indexTerm.getName();
                    final int arity = indexTerm.getArity();
                    assert name != null;
                    return new IndexKey.FunctorIndexKey(name, arity);
                }
            } else if (indexTerm.isFloat()) {
                if (canIndexFloat()) {
                    final IFloatTerm floatTerm = Term.asFloatTerm(indexTerm);
                    if (floatTerm != null) {
                        // The float's BigDecimal becomes the key. BigDecimal equality also
                        // compares scale, so 2.0 and 2.00 would give unequal keys.
                        final BigDecimal value = floatTerm.getBigDecimal();
                        if (value != null) {
                            return new IndexKey.IndexableNumberIndexKey(value);
                        }

                    }
                    // recovered
                    assert (Utils.expect(indexTerm.isRecovered()));
                    return IndexKey.NO_INDEX_KEY;
                } else {
                    // With coarse indexing, every float clause shares this one key.
                    return IndexKey.FLOAT_COARSE_INDEX_KEY;
                }
            } else if (indexTerm.isInteger()) {
                final IIntegerTerm integerTerm = Term.asIntegerTerm(indexTerm);
                if (integerTerm != null) {
                    final BigInteger bi = integerTerm.getBigInteger();
                    if (bi != null) {
                        // The range is -268435456 to 268435455 inclusive (±2^28). For example,
                        // 268435455 takes this branch, while 268435456 goes on to the bignum
                        // branch.
                        if (bi.compareTo(IndexKey.INDEXABLE_FIXNUM_MIN) >= 0
                                && bi.compareTo(IndexKey.INDEXABLE_FIXNUM_MAX) <= 0) {
                            // longValue is exact here because the value lies within the range.
                            return new IndexKey.SmallIntegerIndexKey(bi.longValue());
                        } else {
                            if (canIndexBignum()) {
                                return new IndexKey.IndexableNumberIndexKey(bi);
                            } else {
                                // Every out-of-range integer shares this one key, so no bignum is
                                // distinguished from another.
                                return IndexKey.BIGNUM_COARSE_INDEX_KEY;
                            }
                        }
                    }
                }
                // recovered
                assert (Utils.expect(indexTerm.isRecovered()));
                return IndexKey.NO_INDEX_KEY;
            } else if (indexTerm.isVariable()) {
                // there should be no clause index for a var test
                return IndexKey.NO_INDEX_KEY;
            } else {
                // Any other term kind is asserted never to occur; when assertions are off it falls
                // through to NO_INDEX_KEY.
                assert (Utils.unexpected());
            }
        }

        return IndexKey.NO_INDEX_KEY;
    }

    public Term getIndexTerm() {
        return this.indexTerm;
    }

    public IndexTest getIndexTest() {
        return this.indexTest;
    }

    /**
     * Independent of getIndexKey: it depends only on the test. For example, VAR gives
     * VAR_TEST_INDEX_KEY whatever the term is.
     */
    public IndexKey getTestIndexKey() {
        if (getIndexTest() != null) {
            switch (getIndexTest()) {
            case VAR:
                return IndexKey.VAR_TEST_INDEX_KEY;
            case NONVAR:
                return IndexKey.NONVAR_TEST_INDEX_KEY;
            }
        }
        return null;
    }

    public IndexKey getIndexKey() {
        return this.indexKey;
    }

    // *************************************************************
    // Major datatypes used for indexing
    // *************************************************************

    /**
     * A <em>key</em> is used to distinguish between clauses efficiently and
     * implicitly indexed. Not all keys need to be compatible.
     */
    public static abstract class IndexKey {

        /**
         * A private constructor allows subclasses only within this class, so every key kind is one
         * of those declared below.
         */
        private IndexKey() {
        }

        /**
         * Returns the arity for this key. A pair <code>(Name, Arity)</code>
         * uniquely identifies every predicate.
         * 
         * @return the arity of this key
         */
        public abstract int getArity();

        /**
         * Identity hashing and equality, so each canonical coarse key equals only itself. Value
         * keys override both methods.
         */
        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            return false;
        }

        // Canonical instances
        public static final NoIndexKey NO_INDEX_KEY = new NoIndexKey();
        /**
         * Although canonical, this key is a FunctorIndexKey and compares by value, not identity.
         */
        public static final FunctorIndexKey CONS_INDEX_KEY = new FunctorIndexKey(
                Name.FULL_STOP, 2);
        public static final BignumCoarseIndexKey BIGNUM_COARSE_INDEX_KEY = new BignumCoarseIndexKey();
        public static final FloatCoarseIndexKey FLOAT_COARSE_INDEX_KEY = new FloatCoarseIndexKey();
        public static final VarTestCoarseIndexKey VAR_TEST_INDEX_KEY = new VarTestCoarseIndexKey();
        public static final NonVarTestCoarseIndexKey NONVAR_TEST_INDEX_KEY = new NonVarTestCoarseIndexKey();

        private static final class NoIndexKey extends AbstractCoarseIndexKey {

            @Override
            public int getArity() {
                return 0;
            }

            NoIndexKey() {
            }

            @Override
            public String toString() {
                final StringBuilder builder = new StringBuilder();
                builder.append("NoIndexKey []");
                return builder.toString();
            }

        }

        private static final class VarTestCoarseIndexKey extends
                AbstractCoarseIndexKey {

            @Override
            public int getArity() {
                return 0;
            }

            @Override
            public String toString() {
                final StringBuilder builder = new StringBuilder();
                builder.append("VarTestCoarseIndexKey []");
                return builder.toString();
            }

        }

        private static final class NonVarTestCoarseIndexKey extends
                AbstractCoarseIndexKey {

            @Override
            public int getArity() {
                return 0;
            }

            @Override
            public String toString() {
                final StringBuilder builder = new StringBuilder();
                builder.append("NonVarTestCoarseIndexKey []");
                return builder.toString();
            }

        }

        private static final class BignumCoarseIndexKey extends
                AbstractCoarseIndexKey {

            @Override
            public int getArity() {
                return 0;
            }

            @Override
            public String toString() {
                final StringBuilder builder = new StringBuilder();
                builder.append("BignumCoarseIndexKey []");
                return builder.toString();
            }

        }

        private static final class FloatCoarseIndexKey extends
                AbstractCoarseIndexKey {

            @Override
            public int getArity() {
                return 0;
            }

            @Override
            public String toString() {
                final StringBuilder builder = new StringBuilder();
                builder.append("FloatCoarseIndexKey []");
                return builder.toString();
            }

        }

        /**
         * Adds nothing to IndexKey; its subclasses keep identity equality and are used through the
         * single instances above.
         */
        private static abstract class AbstractCoarseIndexKey extends IndexKey {

            protected AbstractCoarseIndexKey() {
            }

        }

        /**
         * Both subclasses hash and compare through getName(), so the name must not be null;
         * computeIndexKey asserts this before creating either one.
         */
        private static abstract class AbstractFunctorIndexKey extends IndexKey {

            private final IName name;

            public AbstractFunctorIndexKey(IName name) {
                this.name = name;
            }

            public IName getName() {
                return this.name;
            }
        }

        private static final class AtomIndexKey extends AbstractFunctorIndexKey {

            public AtomIndexKey(IName name) {
                super(name);
            }

            @Override
            public int getArity() {
                return 0;
            }

            @Override
            public int hashCode() {
                // Hashes on the name alone, which matches equals.
                return getName().hashCode();
            }

            @Override
            public boolean equals(Object obj) {
                if (obj == this) {
                    return true;
                } else if (obj == null) {
                    return false;
                } else if (getClass() != obj.getClass()) {
                    return false;
                }
                AtomIndexKey other = (AtomIndexKey) obj;
                return getName().equals(other.getName());
            }

            @Override
            public String toString() {
                final StringBuilder builder = new StringBuilder();
                builder.append("AtomIndexKey [");
                if (getName() != null) {
                    builder.append("getName()=");
                    builder.append(getName());
                }
                builder.append("]");
                return builder.toString();
            }

        }

        private static final class FunctorIndexKey extends
                AbstractFunctorIndexKey {

            private final int arity;

            public FunctorIndexKey(final IName name, final int arity) {
                super(name);
                // Arity 0 is the atom case, which computeIndexKey handles with AtomIndexKey
                // instead.
                assert arity != 0;
                this.arity = arity;
            }

            @Override
            public int getArity() {
                return arity;
            }

            @Override
            public int hashCode() {
                // Mixes the name hash h with the arity; for example, h with arity 2 gives 31*h +
                // 2.
                final int prime = 31;
                int result = getName().hashCode();
                result = prime * result + this.arity;
                return result;
            }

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
                FunctorIndexKey other = (FunctorIndexKey) obj;
                // Compares the arity first because comparing ints is cheaper than comparing names.
                if (this.arity != other.arity) {
                    return false;
                }
                if (!getName().equals(other.getName())) {
                    return false;
                }
                return true;
            }

            @Override
            public String toString() {
                final StringBuilder builder = new StringBuilder();
                builder.append("FunctorIndexKey [");
                if (getName() != null) {
                    builder.append("getName()=");
                    builder.append(getName());
                }
                builder.append("/");
                builder.append(this.arity);
                builder.append("]");
                return builder.toString();
            }

        }

        // Indexing limit
        public static final BigInteger INDEXABLE_FIXNUM_MIN = BigInteger
                .valueOf(-(1L << 28));
        public static final BigInteger INDEXABLE_FIXNUM_MAX = BigInteger
                .valueOf((1L << 28) - 1);

        private static final class SmallIntegerIndexKey extends IndexKey {

            private final long value;

            public SmallIntegerIndexKey(long value) {
                this.value = value;
            }

            @Override
            public int getArity() {
                return 0;
            }

            /**
             * @see java.lang.Object#hashCode()
             */
            @Override
            public int hashCode() {
                // Folds the long into an int by XOR of its high and low halves. A non-negative
                // value in range hashes to itself; -1 hashes to 0, because its high and low halves
                // are both all ones.
                int result = (int) (this.value ^ (this.value >>> 32));
                return result;
            }

            /**
             * @see java.lang.Object#equals(java.lang.Object)
             */
            @Override
            public boolean equals(Object obj) {
                if (this == obj)
                    return true;
                if (obj == null)
                    return false;
                if (getClass() != obj.getClass())
                    return false;
                SmallIntegerIndexKey other = (SmallIntegerIndexKey) obj;
                if (this.value != other.value)
                    return false;
                return true;
            }

            @Override
            public String toString() {
                final StringBuilder builder = new StringBuilder();
                builder.append("SmallIntegerIndexKey [value=");
                builder.append(this.value);
                builder.append("]");
                return builder.toString();
            }

        }

        /**
         * Holds a BigInteger from an out-of-range integer or a BigDecimal from a float. Because
         * equals compares the numbers themselves, a BigInteger key never equals a BigDecimal key,
         * even for the same numeric value.
         */
        private static final class IndexableNumberIndexKey extends IndexKey {

            // may be either BigInteger or BigDecimal
            private final Number iValue;

            public IndexableNumberIndexKey(BigInteger value) {
                this.iValue = value;
            }

            public IndexableNumberIndexKey(BigDecimal value) {
                this.iValue = value;
            }

            @Override
            public int getArity() {
                return 0;
            }

            /**
             * @see java.lang.Object#hashCode()
             */
            @Override
            public int hashCode() {
                return this.iValue.hashCode();
            }

            /**
             * @see java.lang.Object#equals(java.lang.Object)
             */
            @Override
            public boolean equals(Object obj) {
                if (this == obj)
                    return true;
                if (obj == null)
                    return false;
                if (getClass() != obj.getClass())
                    return false;
                IndexableNumberIndexKey other = (IndexableNumberIndexKey) obj;

                // For BigDecimal this comparison includes scale, as noted in computeIndexKey.
                if (!this.iValue.equals(other.iValue))
                    return false;
                return true;
            }

            @Override
            public String toString() {
                final StringBuilder builder = new StringBuilder();
                builder.append("IndexableNumberIndexKey [value=");
                builder.append(this.iValue);
                builder.append("]");
                return builder.toString();
            }
        }

    }

    /**
     * getTestIndexKey turns each constant into its canonical test key.
     */
    public static enum IndexTest {
        VAR, NONVAR
    }

}
