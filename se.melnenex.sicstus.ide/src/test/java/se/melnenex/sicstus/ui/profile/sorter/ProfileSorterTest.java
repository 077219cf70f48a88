/*
 * Checks the row order of two profile sorters called with no viewer. ProfileSorter sorts by calls
 * in descending order by default, breaks ties by predicate name, unwraps counted calls and puts
 * other objects last. After a change of column it follows that column's default direction.
 * CoverageRawDataSorter, on its clause column, orders the rows of one clause by line.
 */
package se.melnenex.sicstus.ui.profile.sorter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.coverage.CoverageItem;
import se.melnenex.sicstus.core.coverage.ProfileItem;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PredicateReference;

class ProfileSorterTest {

    private static ProfileItem item(String name, long calls) {
        // The second argument is the call count, which the default column sorts on.
        return new ProfileItem(new PredicateReference(Name.makeName(name), 1, Name.makeName("user")), calls, 0, 0, new IName[0]);
    }

    @Test
    void rowsSortByCallsDescendingThenByPredicate() {
        final ProfileItem a = item("a", 5), b = item("b", 10), c = item("c", 5);
        final ProfileSorter sorter = new ProfileSorter();
        // The default column is calls, descending; ties fall back to the predicate, ascending. A
        // counted call sorts as its item, and other elements come last.
        final Object[] rows = { c, "other", a, new ProfileItem.CountedCall(b, 1, true, 10) };
        sorter.sort(null, rows);
        assertSame(b, ((ProfileItem.CountedCall) rows[0]).getItem());
        // a and c both have 5 calls, so the tie falls back to the name and a comes before c.
        assertArrayEquals(new Object[] { a, c, "other" }, Arrays.copyOfRange(rows, 1, 4));

        final Object[] byName = { c, b, a };
        // Column 0 sorts by predicate. Resetting descending to that column's default makes it
        // ascending, so c, b, a is sorted to a, b, c.
        sorter.setColumn(0);
        sorter.setDescending(sorter.getDescendingDefault());
        sorter.sort(null, byName);
        assertArrayEquals(new Object[] { a, b, c }, byName);
    }

    @Test
    void coverageRowsOfOneClauseSortByLineUnderTheClauseColumn() {
        final PredicateReference p = new PredicateReference(Name.makeName("p"), 1, Name.makeName("user"));
        final CoverageItem line9 = new CoverageItem(Name.makeName("f.pl"), p, 1, 9, 0, true, new IName[0]);
        final CoverageItem line3 = new CoverageItem(Name.makeName("f.pl"), p, 1, 3, 0, true, new IName[0]);
        // The lambda maps every item to the same file, so the file never separates the two rows.
        final CoverageRawDataSorter sorter = new CoverageRawDataSorter(item -> "f.pl");
        // Both rows have clause 1, the third constructor argument, so the order under column 2 is
        // decided by the line: 3 comes before 9.
        sorter.setColumn(2);
        sorter.setDescending(sorter.getDescendingDefault());
        final Object[] rows = { line9, line3 };
        sorter.sort(null, rows);
        assertArrayEquals(new Object[] { line3, line9 }, rows);
    }
}
