/*
 * Orders profiling rows in a table viewer by the selected column, with ties broken by predicate
 * reference in ascending order. A CountedCall entry is first unwrapped to its ProfileItem, so it
 * sorts by that item's values. ProfileItems sort before any other elements, which are ordered by
 * their string form. With no explicit constructor, the inherited one selects the calls column,
 * descending.
 */
package se.melnenex.sicstus.ui.profile.sorter;

import org.eclipse.jface.viewers.Viewer;

import se.melnenex.sicstus.core.coverage.ProfileItem;
import se.melnenex.sicstus.ui.profile.ProfileView;
import se.melnenex.sicstus.utils.Utils;

public class ProfileSorter extends ColumnSorter {

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		int rc = 0;

		// Unwrapping happens before the type checks, so a CountedCall and a plain ProfileItem are
		// compared as equals when their items match.
		if (e1 instanceof ProfileItem.CountedCall) {
			ProfileItem.CountedCall c1 = (ProfileItem.CountedCall) e1;
			e1 = c1.getItem();
		}

		if (e2 instanceof ProfileItem.CountedCall) {
			ProfileItem.CountedCall c2 = (ProfileItem.CountedCall) e2;
			e2 = c2.getItem();
		}

		if (e1 instanceof ProfileItem) {
			ProfileItem item1 = (ProfileItem) e1;
			if (e2 instanceof ProfileItem) {
				ProfileItem item2 = (ProfileItem) e2;
				switch (getColumn()) {
				case ProfileView.PREDREF_COLUMN:
					rc = compare(item1.getPredRef(), item2.getPredRef());
					break;
				case ProfileView.CALLS_COLUMN:
					rc = compare(item1.getCalls(), item2.getCalls());
					break;
				case ProfileView.CHOICE_POINTS_COLUMN:
					rc = compare(item1.getChoicePoints(), item2.getChoicePoints());
					break;
				case ProfileView.INSTRUCTIONS_COLUMN:
					rc = compare(item1.getInstructions(), item2.getInstructions());
					break;
				default:
					rc = 0;
				}

				if (rc == 0) {
					// When the predicate column is primary, a zero result is final, because
					// comparing the same key again adds nothing.
					if (getColumn() != ProfileView.PREDREF_COLUMN) {
						/* Columns are equal, let's compare */
						rc = compare(item1.getPredRef(), item2.getPredRef());
					}
				} else {
					if (isDescending()) {
						rc = -rc;
					}
				}
			} else {
				/* ProfileItem sorts before other elements */
				rc = -1;
			}
		} else {
			// Neither element is a ProfileItem here, so the result is returned directly without
			// applying the direction.
			if (!(e2 instanceof ProfileItem)) {
				final String s1 = String.valueOf(e1);
				final String s2 = String.valueOf(e2);
				return s1.compareTo(s2);
			} else {
				/* Other elements sort after ProfileItem */ 
				rc = 1;
			}
		}
		return rc;
	}

	@Override
	public int getColumnDefault() {

		return ProfileView.CALLS_COLUMN;
	}

	@Override
	public boolean getDescendingDefault(int column) {
		boolean d;

		switch (column) {

		case ProfileView.PREDREF_COLUMN:
			d = false;
			break;
		case ProfileView.CALLS_COLUMN:
		case ProfileView.CHOICE_POINTS_COLUMN:
		case ProfileView.INSTRUCTIONS_COLUMN:
			d = true;
			break;
		default:
			Utils.noop();
			assert (false);
			d = true;
		}
		return d;
	}
}
