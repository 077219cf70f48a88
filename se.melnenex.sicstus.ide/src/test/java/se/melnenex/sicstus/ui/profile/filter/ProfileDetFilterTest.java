/*
 * Checks how ProfileDetFilter, wrapped in a CombinedFilter, selects profile rows by whether their
 * predicate is determinate. One filter object is changed step by step between calls. The default
 * keeps every row, level 1 drops the determinate row, delta turns that around to show only the
 * determinate row, and a level past the end is clamped to the last one.
 */
package se.melnenex.sicstus.ui.profile.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import se.melnenex.sicstus.core.coverage.ProfileData;
import se.melnenex.sicstus.core.coverage.ProfileItem;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.scanner.Name;
import se.melnenex.sicstus.scanner.PredicateReference;

class ProfileDetFilterTest {

    private static ProfileItem item(String name, boolean det) {
        // The boolean passed after the null argument is the flag the filter tests; every other
        // count and collection is left empty or zero.
        final ProfileItem item = new ProfileItem(new PredicateReference(Name.makeName(name), 0, Name.makeName("user")),
                null, det, 1, 0, 0, new IName[0], Collections.emptyMap(), null, null, false, false);
        item.setCallees(ProfileItem.NO_COUNTS);
        return item;
    }

    @Test
    void levelsHideDeterminateRowsAndDeltaShowsOnlyThem() {
        final ProfileItem det = item("det", true), nondet = item("nondet", false);
        final ProfileData data = new ProfileData(new ProfileItem[] { det, nondet }, new IName[0], null,
                Collections.emptyMap(), Collections.emptyMap(), Collections.emptySet());
        final ProfileDetFilter detFilter = new ProfileDetFilter();
        // The same detFilter is kept so that its setters, called later, change what the combined
        // filter returns.
        final CombinedFilter filter = new CombinedFilter(detFilter);

        // The first argument, the viewer, is null, so the filter has to work without any UI. Rows
        // that pass keep their input order.
        assertArrayEquals(new Object[] { det, nondet }, filter.filter(null, data, data.getItems()));
        detFilter.setFilter(1);
        assertArrayEquals(new Object[] { nondet }, filter.filter(null, data, data.getItems()));
        detFilter.setDelta(true);
        assertArrayEquals(new Object[] { det }, filter.filter(null, data, data.getItems()));
        // Levels above the last one are clamped to it.
        detFilter.setFilter(99);
        // Both values are wrapped in one-element arrays and compared with assertArrayEquals; with
        // 99 steps requested, the expected value is getFilterSteps() - 1.
        assertArrayEquals(new Object[] { detFilter.getFilterSteps() - 1 }, new Object[] { detFilter.getFilter() });
    }
}
