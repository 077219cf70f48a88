/*
 * Wraps the persistent collections of the clj_lang library in statically typed helpers, so callers
 * get PersistentHashSet, PersistentHashMap or IPersistentList back instead of the library's wider
 * return types. Each operation builds a new collection and leaves its arguments unchanged. Set and
 * map unions add the smaller side into the larger one to keep the number of insertions low. A
 * small iterator layer walks any Seqable through its ISeq chain, and toArray and revAppend use it
 * to traverse collections that are not already Iterable.
 */
package se.melnenex.sicstus.utils;

import com.github.krukow.clj_lang.IPersistentCollection;
import com.github.krukow.clj_lang.IPersistentList;
import com.github.krukow.clj_lang.ISeq;
import com.github.krukow.clj_lang.PersistentHashMap;
import com.github.krukow.clj_lang.PersistentHashSet;
import com.github.krukow.clj_lang.PersistentList;
import com.github.krukow.clj_lang.Seqable;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.scanner.Term;

/**
 * Needed because map.assoc, map.without and list.cons return wider types that are cast back to the
 * concrete persistent types, and the shared empty iterable is raw.
 */
@SuppressWarnings("unchecked")
public class PersistentUtils {
    
    private static final boolean SPECIAL_CASE_CONTAINS_ALL_IN_UNION = false;
    

    private PersistentUtils() {}

    public static <T> PersistentHashSet<T> setOf(T element) {
        return PersistentHashSet.<T>emptySet().cons(element);
    }
    /**
     * setOf(x, x) yields a one-element set, since the set drops duplicates.
     */
    public static <T> PersistentHashSet<T> setOf(T e1, T e2) {
        return PersistentHashSet.<T>emptySet().cons(e1).cons(e2);
    }
    public static <K, V> PersistentHashMap<K, V> emptyMap() {
        return PersistentHashMap.<K, V>emptyMap();
    }
    
    public static <K, V> PersistentHashMap<K, V> singletonMap(K key, V value) {
        return assoc(PersistentUtils.<K, V>emptyMap(),
                                               key,
                                               value);
    }

    public static <T> PersistentHashSet<T> cons(PersistentHashSet<T> s, T element) {
        return s.cons(element);
    }
    public static <T> PersistentHashSet<T> cons(PersistentHashSet<T> s, T element1, T element2) {
        return s.cons(element1).cons(element2);
    }

    /**
     * The cast is needed because without is declared to return a wider map type.
     */
    public static <K, V> PersistentHashMap<K, V> without(PersistentHashMap<K, V> map, K key) {
        return (PersistentHashMap<K,V>) map.without(key);
    }
    
    public static <T> PersistentHashSet<T> asSet(final Iterable<T> iterable) {
        // A PersistentHashSet is returned as the same instance, without rebuilding it.
        if (iterable instanceof PersistentHashSet)
            return (PersistentHashSet<T>) iterable;
        PersistentHashSet<T> tmp = PersistentHashSet.emptySet();
        // Duplicates in the iterable collapse, so iterating a, a, b gives a two-element set.
        for (T e : iterable)
            tmp = tmp.cons(e);
        return tmp;
    }

    
    /** Returns the union of s and iterable. */
    public static <T> PersistentHashSet<T> consAll(PersistentHashSet<T> s, Iterable<T> iterable) {
        return consAll(s, iterable.iterator());
    }
    
    
    /** Returns the union of s and all the iterables. */
    @SafeVarargs
    public static <T> PersistentHashSet<T> consAll(PersistentHashSet<T> s, Iterable<T>... iterables) {
        // Folds each iterable into the accumulated set in turn, and with no iterables returns s
        // itself. A call with exactly one Iterable binds to the non-varargs overload above.
        PersistentHashSet<T> tmp = s;
        for (Iterable<T> iterable : iterables)
            tmp = consAll(tmp, iterable);
        return tmp;
    }

    /**
     * s is reassigned to each new set as elements are consumed, so the iterator is exhausted when
     * this returns.
     */
    public static <T> PersistentHashSet<T> consAll(PersistentHashSet<T> s, Iterator<T> iterator) {
        assert s != null;
        while (iterator.hasNext())
            s = s.cons(iterator.next());
        return s;
    }

    public static <K, V> PersistentHashMap<K, V> assoc(PersistentHashMap<K, V> map, K key, V value) {
        return (PersistentHashMap<K,V>) map.assoc(key, value);
    }

    public static <K, V> PersistentHashMap<K, V> disjointUnion(PersistentHashMap<K, V> m1,
                                                               PersistentHashMap<K, V> m2) {
        // Keys must be disjoint. If a key were shared, the loop below would let the smaller map's
        // value overwrite the larger map's value.
        assert Utils.invariant(Collections.disjoint(m1.keySet(), m2.keySet()));
        PersistentHashMap<K, V> union, extra;
        // Picks the larger map as the base so only the smaller map's entries are re-associated;
        // with sizes 5 and 2 that is two assoc calls. An empty side returns the other map as the
        // same instance.
        if (m1.size() >= m2.size()) {
            if (m2.isEmpty())
                return m1;
            union = m1;
            extra = m2;
        } else {
            if (m1.isEmpty())
                return m2;
            union = m2;
            extra = m1;
        }
        for (Map.Entry<K, V> e : extra.entrySet()) {
            K key = e.getKey();
            V value = e.getValue(); 
            assert Utils.expect(!union.containsKey(key));
            union = (PersistentHashMap<K,V>) union.assoc(key, value);
        }
        assert Utils.invariant(!union.isEmpty());
        return union;
    }

    /** Iterates over the smaller set. */
    public static <T> PersistentHashSet<T> union(PersistentHashSet<T> s1,
                                                 PersistentHashSet<T> s2) {
        // The same instance, or null on one side, is handled before sizes are read. A null set
        // acts as empty, and two nulls return null.
        if (s1 == s2)
            return s1;
        if (s1 == null)
            return s2;
        if (s2 == null)
            return s1;

        PersistentHashSet<T> small, big;
        // On equal sizes s1 is taken as the small set.
        if (s1.size() <= s2.size()) {
            if (s1.isEmpty())
                return s2;
            small = s1;
            big = s2;
        } else {
            assert s2.size() < s1.size();
            if (s2.isEmpty())
                return s1;
            small = s2;
            big = s1;
        }

        PersistentHashSet<T> result = big;
        for (T e : small)
            result = result.cons(e);
        
        // If nothing was added, return the original big set
        boolean foo = true;
        // Example: s1 = {a} and s2 = {a, b}. small is s1, and consing a onto s2 adds nothing, so
        // the count stays 2 and s2 itself is returned rather than an equal new set.
        if (foo && result.count() == big.count()) {
            assert Utils.invariant(result.equals(big));
            return big;
        }
        
        return result;
   }
    
    /**
     * For a PersistentList, cons adds the element at the front.
     */
    static public <T> IPersistentList<T> cons(IPersistentList<T> list, T element) {
        return (IPersistentList<T>) list.cons(element);
    }

    /**
     * Walks an ISeq by reading first() and then advancing with next(). A null seq marks the end,
     * so the iterator holds only its current position.
     */
    private static final class SeqIterator<T> implements Iterator<T> {
        private ISeq<T> iSeq;
        
        public SeqIterator(ISeq<T> seq) {  
            this.iSeq = seq; 
        }
        
        @Override
        public boolean hasNext() {
            if (iSeq != null) // a null iSeq means no more elements
                return true;
            return false;
        }

        @Override
        public T next() {
            if (iSeq == null)
                throw new NoSuchElementException();
            T next = iSeq.first();
            iSeq = iSeq.next();
            return next;
        }
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Shared by every empty iterable. It holds no changing state, because its seq is null from the
     * start and never advances.
     */
    private static final Iterator EMPTY_SEQ_ITERATOR
        = new SeqIterator<>(null);
    private static final Iterable EMPTY_SEQABLE_ITERABLE
        = new Iterable() {

              @Override
              public Iterator iterator() {
                  return EMPTY_SEQ_ITERATOR;
              }
          };
    private static final Object[] NO_OBJECTS = new Object[0];
    
    /**
     * Assigning the raw shared instance to a typed variable serves any element type without
     * allocating.
     */
    private static <T> Iterable<T> emptyIterable() {
        Iterable<T> empty = EMPTY_SEQABLE_ITERABLE;
        return empty;
    }

    /**
     * Stores the seq once, and each iterator() call starts a new SeqIterator at that head, so the
     * iterable can be traversed more than once.
     */
    private static final class SeqableIterable<T> implements Iterable<T> {
        private final ISeq<T> iSeq;

        public SeqableIterable(Seqable<T> seq) {
            this.iSeq = seq.seq();
        }

        @Override
        public Iterator<T> iterator() {
            return new SeqIterator<>(iSeq);
        }
    }

    public static <T> Iterable<T> iterable(Seqable<T> seqable) {
        // Collections that already implement Iterable are returned as they are; the seq path is
        // only for the rest.
        if (seqable instanceof Iterable)
            return (Iterable<T>) seqable;
        assert Utils.tellme();
        ISeq<T> seq = seqable.seq();
        // A null seq means the collection is empty, so the shared empty iterable is used.
        if (seq == null)
            return emptyIterable();
        assert Utils.expect(seq.count() > 0);
        return new SeqableIterable<>(seq);
    }
    
    public static Object[] toArray(IPersistentCollection<?> collection) {
        int size = collection.count();
        // Empty collections all get one shared zero-length array instead of a new allocation.
        if (size == 0)
            return NO_OBJECTS;
        Object arr[] = new Object[size];
        int i = 0;
        // count() fixed the array length, so the traversal must yield exactly size elements.
        for (Object o : iterable(collection))
            arr[i++] = o;
        assert i == size;
        return arr;
    }
    
    /**
     * Conses each element of a onto b from a's head onward, so a ends up reversed in front of b: a
     * = [x, y] and b = [z] give [y, x, z].
     */
    public static IPersistentList<Pair<Term, IPrologLoadUnitHandle>> revAppend(
            IPersistentList<Pair<Term, IPrologLoadUnitHandle>> a,
            IPersistentList<Pair<Term, IPrologLoadUnitHandle>> b) {
        IPersistentList<Pair<Term, IPrologLoadUnitHandle>> tmp = b;
        for (Pair<Term, IPrologLoadUnitHandle> e : iterable(a))
            tmp = cons(tmp, e);
        return tmp; 
    }

    /**
     * Creates a one-element PersistentList holding element.
     */
    public static <T> IPersistentList<T> createList(T element) {
        return new PersistentList<>(element);
    }

}
