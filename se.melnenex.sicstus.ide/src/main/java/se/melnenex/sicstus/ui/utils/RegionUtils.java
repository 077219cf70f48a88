/*
 * Static predicates and arithmetic over JFace text regions, each an offset plus a length, for
 * testing containment, touching and overlap and for building unions and intersections. The methods
 * differ in which end they use: exclusiveEnd is offset plus length, while inclusiveEnd treats an
 * empty region as if it had length 1, so an empty region still covers its own offset. Invalid
 * regions make the predicates return false and the end functions return -1.
 */
package se.melnenex.sicstus.ui.utils;

import java.util.concurrent.Callable;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

import se.melnenex.sicstus.utils.Utils;

public class RegionUtils {
    private RegionUtils() {
    }

    /**
     * A region is valid only when it is non-null and both its offset and length are non-negative;
     * a zero length is valid, so empty regions pass.
     */
    public static boolean isValid(IRegion region) {
        if (region != null && isValid(region.getOffset(), region.getLength()))
            return true;
        else
            return false;
    }

    public static boolean isValid(int offset, int length) {
        if (offset >= 0 && length >= 0)
            return true;
        else
            return false;
    }

    public static boolean coveredBy(final IRegion covered, final IRegion covering) {
        if (!isValid(covered) || !isValid(covering)) {
            assert Utils.unexpected();
            return false;
        }

        boolean foo = false;
        // Containment uses exclusive ends, so an empty region at the end of the covering one
        // counts as covered: covered (8,0) in covering (5,3) gives 5 <= 8 and 8 <= 8, which is
        // true.
        final boolean relaxedResult = 
            covering.getOffset() <= covered.getOffset() && (exclusiveEnd(covered) <= exclusiveEnd(covering));

        if (foo) {
            final boolean strictResult = 
                covering.getOffset() <= covered.getOffset() && (inclusiveEnd(covered) <= inclusiveEnd(covering));
            assert Utils.ignore(new Callable<Object>() {
                @Override
                public Boolean call() {
                    if (strictResult != relaxedResult)
                        Utils.noop();
                    return null;
                }
            }.call());
            return strictResult;
        } else
            return relaxedResult;
    }
    
    /**
     * Equality is by offset and length, so a region covers itself but never properly.
     */
    public static boolean coveredProperlyBy(IRegion covered, IRegion covering) {
        if (coveredBy(covered, covering) && !equal(covered, covering)) {
            return true;
        } else {
            return false;
        }
    }
    
    public static boolean covers(IRegion covering, IRegion covered) {
        return coveredBy(covered, covering);
    }
    
    public static boolean coveredBy(int offset, IRegion covering) {
        if (!isValid(covering)) {
            assert Utils.unexpected();
            return false;
        } else {
            // Uses the inclusive end, so (5,3) covers offsets 5 to 7, and an empty region (5,0)
            // still covers offset 5.
            if (covering.getOffset() <= offset && offset <= inclusiveEnd(covering)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static boolean covers(IRegion covering, int offset) {
        return coveredBy(offset, covering);
    }

    public static boolean coversProperly(IRegion covering, IRegion covered) {
        return coveredProperlyBy(covered, covering);
    }

    public static boolean touches(IRegion region, int offset) {
        if (!isValid(region)) {
            assert Utils.unexpected();
            return false;
        }
        // Unlike coveredBy, this uses the exclusive end, so (5,3) touches offsets 5 to 8,
        // including the position just after its last character.
        if (region.getOffset() <= offset && offset <= exclusiveEnd(region))
            return true;
        else
            return false;
    }

    /**
     * Warning: dangerous, read documentation of getLength carefully.
     */
    public static int exclusiveEnd(IRegion region) {
        return region == null ? -1 : exclusiveEnd(region.getOffset(), region.getLength());
    }

    /**
     * Warning: dangerous, read documentation of getLength carefully.
     */
    public static int exclusiveEnd(int offset, int length) {
        // Returns -1 when the offset or length is negative; otherwise (5,3) gives 8.
        if (!isValid(offset, length)) {
            assert Utils.unexpected();
            return -1;
        }
        return offset + length;
    }

    public static int inclusiveEnd(IRegion region) {
        return inclusiveEnd(region.getOffset(), region.getLength());
    }

    public static int inclusiveEnd(int offset, int length) {
        if (!isValid(offset, length)) {
            assert Utils.unexpected();
            return -1;
        }
        // for empty regions, 
        // working with length 0 in here will not make any progress.
        // for empty regions, 
        // this could also go to offset-1 but that is no good.
        return offset + Math.max(1, length) - 1;
    }

    public static boolean equal(IRegion r1, IRegion r2) {
        // Also true when both arguments are null.
        if (r1 == r2)
            return true;
        if (r1 == null || r2 == null)
            return false;
        if (r1.getOffset() == r2.getOffset() && r1.getLength() == r2.getLength())
            return true;
        else
            return false;
    }

    public static IRegion union(IRegion r1, IRegion r2) {
        // A null argument acts as the identity, so union(null, null) returns null.
        if (r1 == null)
            return r2;
        if (r2 == null)
            return r1;
        assert Utils.invariant(RegionUtils.isValid(r1));
        assert Utils.invariant(RegionUtils.isValid(r2));
        // NB: exclusive !!
        int offset = Math.min(r1.getOffset(), r2.getOffset());
        // The result also spans any gap between the two: (0,2) and (5,1) give (0,6).
        int exclusiveEnd = Math.max(exclusiveEnd(r1), exclusiveEnd(r2));
        return new Region(offset, exclusiveEnd-offset);
    }

    public static IRegion intersection(IRegion r1, IRegion r2) {
        assert Utils.invariant(RegionUtils.isValid(r1));
        assert Utils.invariant(RegionUtils.isValid(r2));
        // NB: exclusive !!
        int offset = Math.max(r1.getOffset(), r2.getOffset());
        int exclusiveEnd = Math.min(exclusiveEnd(r1), exclusiveEnd(r2));
        // Regions that only touch, or that are empty, give no intersection: (0,5) and (3,4) give
        // (3,2), while (0,3) and (3,2) give null because 3 < 3 fails.
        if (offset < exclusiveEnd) {
            return new Region(offset, exclusiveEnd-offset);
        } else {
            return null;
        }
    }

    public static boolean overlapsInclusive(IRegion r1, IRegion r2) {
        // There is an overlap if one region *ends*
        // in the middle of another.
        if (!isValid(r1) || !isValid(r2))
            return false;
        // Because of inclusive ends, adjacent regions do not overlap: (0,3) ends at 2, before 3.
        // An empty region (1,0) inside (0,3) does overlap.
        if (inclusiveEnd(r1) < r2.getOffset())
            return false;
        if (inclusiveEnd(r2) < r1.getOffset())
            return false;
        return true;
    }

    public static boolean overlaps(IRegion overlapping, IRegion overlapped) {
        if (!isValid(overlapping) || !isValid(overlapped))
            return false;
        if (overlapping.getLength() == 0 || overlapped.getLength() == 0)
            // empty regions are special cases for the purposes of this method
            return false;
        // With exclusive ends, (0,3) and (3,2) do not overlap because 3 <= 3.
        if (exclusiveEnd(overlapping) <= overlapped.getOffset())
            return false;
        if (exclusiveEnd(overlapped) <= overlapping.getOffset())
            return false;
        return true;
    }
    
    public static boolean surrounds(IRegion surrounding, IRegion surrounded) {
        if (!isValid(surrounding) || !isValid(surrounded))
            return false;
        // The surrounding region must start strictly before the other; equal starts fall through
        // to false.
        if (surrounding.getOffset() < surrounded.getOffset()) {
            if (exclusiveEnd(surrounding) <= surrounded.getOffset())
                return false;
            // Compares the surrounded region's inclusive end with the surrounding region's
            // exclusive end: (0,5) surrounds (2,3) because 4 <= 5.
            if (inclusiveEnd(surrounded) <= exclusiveEnd(surrounding))
                return true;
        }
        return false;
    }

}
