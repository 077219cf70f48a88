package se.melnenex.sicstus.utils;

/**
 * Treats a long as a set of the integers 0 to 63, with bit i set when i is a member, so each set
 * operation becomes a bitwise operator. The fixed-arity union and intersection overloads take up
 * to four sets without a varargs array; the varargs forms handle any count.
 */
public class BitSetUtils {

    public static final long EMPTY = 0;
    
    /**
     * All 64 bits are set, so every element from 0 to 63 is a member.
     */
    public static final long ALL = complement(EMPTY);

    /**
     * Singleton set for integers 0-63.
     */
    public static long singleton(int element) {
        assert element >=0 && element < 64;
        // Example: singleton(3) is binary 1000, the value 8.
        return 1l << element;
    }

    public static boolean containedIn(int element, long set) {
        return intersects(set, singleton(element));
    }

    public static boolean intersects(long set1, long set2) {
        return (set1 & set2) != 0;
    }
    
    public static boolean isSubset(long subSet, long superSet) {
        // Holds when no bit of subSet lies outside superSet; EMPTY is a subset of every set.
        if ((subSet & superSet) == subSet)
            return true;
        else
            return false;
    }
    
    public static long union(long set1) {
        return set1;
    }

    public static long union(long set1, long set2) {
        return set1 | set2;
    }

    public static long union(long set1, long set2, long set3) {
        return set1 | set2 | set3;
    }

    public static long union(long set1, long set2, long set3, long set4) {
        return set1 | set2 | set3 | set4;
    }

    public static long union(long... sets) {
        // With no arguments the result is EMPTY.
        long union = 0;
        for (long set : sets) {
            union |= set;
        }
        return union;
    }
    
    public static long intersection(long set1) {
        return set1;
    }
    
    public static long intersection(long set1, long set2) {
        return set1 & set2;
    }
    
    public static long intersection(long set1, long set2, long set3) {
        return set1 & set2 & set3;
    }
    
    public static long intersection(long set1, long set2, long set3, long set4) {
        return set1 & set2 & set3 & set4;
    }
    
    public static long intersection(long set1, long... sets) {
        // With only set1 given, the result is set1 itself.
        long intersection = set1;
        for (long set : sets) {
            intersection &= set;
        }
        return intersection;
    }
    
    public static long complement(long set) {
        return ~set;
    }
    
    public static boolean isEmpty(long set) {
        if (set == EMPTY)
            return true;
        else
            return false;
    }

}
