/*
 * Orders raw coverage rows (CoverageItem) in a table viewer by the selected column and direction.
 * compare takes the primary key from getColumn() and reverses it when isDescending(). On a tie it
 * falls back to predicate reference, clause number and line number, always in ascending order.
 * CoverageItem rows sort before any other elements, and those other elements are compared among
 * themselves by their string form.
 */
package se.melnenex.sicstus.ui.profile.sorter;

import java.util.function.Function;

import org.eclipse.jface.viewers.Viewer;

import se.melnenex.sicstus.core.coverage.CoverageItem;
import se.melnenex.sicstus.ui.profile.CoverageView;
import se.melnenex.sicstus.utils.Utils;

public class CoverageRawDataSorter extends ColumnSorter {
	/**
	 * Maps an item to the string that compareUnitColumn orders; it must not return null, since
	 * String.compareTo would then throw.
	 */
	private final Function<CoverageItem, String> iUnitLabelProvider;

	public CoverageRawDataSorter(Function<CoverageItem, String> unitLabelProvider) {
		// super() sets the default column (hits) and its direction through the overridden methods.
		// This runs before iUnitLabelProvider is assigned, so those methods must not use it.
		super();

		iUnitLabelProvider = unitLabelProvider;
	}

	@Override
	public boolean getDescendingDefault(int column) {
		boolean d;

		switch (column) {

		case CoverageView.RAW_PREDREF_COLUMN:
		case CoverageView.RAW_UNIT_COLUMN:
			d = false;
			break;
		case CoverageView.RAW_HITS_COLUMN:
			d = true;
			break;
		case CoverageView.RAW_CLAUSE_NO_COLUMN:
		case CoverageView.RAW_LINE_COLUMN:
			d = false;
			break;
		// An unknown column fails the assertion when assertions are enabled, and otherwise
		// defaults to descending.
		default:
			Utils.noop();
			assert (false);
			d = true;
		}
		return d;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @seeorg.eclipse.jface.viewers.ViewerComparator#compare(org.eclipse.jface.
	 * viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		int rc = 0;

		if (e1 instanceof CoverageItem) {
			CoverageItem item1 = (CoverageItem) e1;
			if (e2 instanceof CoverageItem) {
				CoverageItem item2 = (CoverageItem) e2;
				switch (getColumn()) {
				case CoverageView.RAW_PREDREF_COLUMN:
					rc = compare(item1.getPredRef(), item2.getPredRef());
					break;
				case CoverageView.RAW_HITS_COLUMN:
					rc = compare(item1.getHits(), item2.getHits());
					// The determinacy tie-break is part of the primary key, so it is reversed
					// along with it. Ascending order puts deterministic items first and descending
					// order puts non-deterministic items first.
					if (rc == 0) {
						if (item1.isDet() != item2.isDet()) {
							/* item1 and item2 have equal nbr of hits, sort on determinacy */
							if (!item1.isDet()) {
								rc = 1; /* non-deterministic items sort after deterministic ones */
							} else {
								rc = -1;
							}
						}
					}
					break;
				case CoverageView.RAW_CLAUSE_NO_COLUMN:
					rc = compare(item1.getClauseNo(), item2.getClauseNo());
					break;
				case CoverageView.RAW_LINE_COLUMN:
					rc = compare(item1.getLineNo(), item2.getLineNo());
					break;
				case CoverageView.RAW_UNIT_COLUMN:
					rc = compareUnitColumn(item1, item2);
					break;
				default:
					rc = 0;
				}

				/* Fallback comparison in ascending sort order */

				if (rc == 0) {
					/* Columns are equal, let's compare */
					if (getColumn() != CoverageView.RAW_PREDREF_COLUMN) {
						// Tie-breakers are never negated. For example, when sorting descending by
						// hits, two rows with 5 hits each still follow predicate, clause and line
						// order ascending.
						rc = compare(item1.getPredRef(), item2.getPredRef());
					}
					if (rc == 0) {
						// Clause number is skipped when column 2 is selected, and line number
						// when column 3 is selected, since those were the primary comparison.
						if (getColumn() != CoverageView.RAW_CLAUSE_NO_COLUMN) {
							rc = compare(item1.getClauseNo(), item2.getClauseNo());
						}
					}
					if (rc == 0) {
						if (getColumn() != CoverageView.RAW_LINE_COLUMN) {
							rc = compare(item1.getLineNo(), item2.getLineNo());
						}
					}
				} else {
					if (isDescending()) {
						rc = -rc;
					}
				}
			} else {
				/* CoverageItem sorts before other elements */
				rc = -1;
			}
		} else {
			if (!(e2 instanceof CoverageItem)) {
				final String s1 = String.valueOf(e1);
				final String s2 = String.valueOf(e2);
				// Two non-CoverageItem elements are ordered by their text and returned at once, so
				// the sort direction never applies to them; a null element compares as "null".
				return s1.compareTo(s2);
			} else {
				/* Other elements sort after CoverageItem */
				rc = 1;
			}
		}
		return rc;
	}

	private int compareUnitColumn(CoverageItem item1, CoverageItem item2) {
		String itemText1 = iUnitLabelProvider.apply(item1);
		String itemText2 = iUnitLabelProvider.apply(item2);
		return itemText1.compareTo(itemText2);
	}

	@Override
	public int getColumnDefault() {
		return CoverageView.RAW_HITS_COLUMN;
	}

}
