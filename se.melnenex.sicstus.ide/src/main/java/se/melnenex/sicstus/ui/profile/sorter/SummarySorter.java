/*
 * Orders per-file coverage summary rows by the selected column: unit label, predicate or clause
 * counts, hits, or percentage of clauses hit. A non-zero primary result is reversed when the sort
 * is descending. Ties fall back to the unit label in ascending order. Rows with zero clauses stay
 * last under the percentage column in both directions. Summary items sort before any other
 * elements, which are ordered by their string form.
 */
package se.melnenex.sicstus.ui.profile.sorter;

import java.util.function.Function;

import org.eclipse.jface.viewers.Viewer;

import se.melnenex.sicstus.ui.profile.CoverageView;
import se.melnenex.sicstus.ui.profile.providers.CoverageFileSummaryItem;
import se.melnenex.sicstus.utils.Utils;

public class SummarySorter extends ColumnSorter {

	/**
	 * Supplies the unit text that compareUnitColumn orders both as the primary key and as the
	 * tie-breaker; it must not return null.
	 */
	private final Function<CoverageFileSummaryItem, String> iUnitLabelProvider;

	public SummarySorter(Function<CoverageFileSummaryItem, String> unitLabelProvider) {
		// super() picks the unit column, ascending, before iUnitLabelProvider is set; the
		// overridden default methods do not read it.
		super();

		iUnitLabelProvider = unitLabelProvider;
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

		if (e1 instanceof CoverageFileSummaryItem) {
			CoverageFileSummaryItem item1 = (CoverageFileSummaryItem) e1;
			if (e2 instanceof CoverageFileSummaryItem) {
				CoverageFileSummaryItem item2 = (CoverageFileSummaryItem) e2;

				final long clausesHit1 = item1.getClausesHit();
				final long clausesHit2 = item2.getClausesHit();

				switch (getColumn()) {
				case CoverageView.SUMMARY_UNIT_COLUMN:
					rc = compareUnitColumn(item1, item2);
					break;
				case CoverageView.SUMMARY_PREDICATES_COLUMN:
					rc = compare(item1.getPredicates(), item2.getPredicates());
					break;
				case CoverageView.SUMMARY_PREDICATES_HITS_COLUMN:
					rc = compare(item1.getPredicatesHit(), item2.getPredicatesHit());
					break;
				case CoverageView.SUMMARY_CLAUSES_COLUMN:
					rc = compare(item1.getClauses(), item2.getClauses());
					break;
				case CoverageView.SUMMARY_CLAUSES_HITS_COLUMN:
					rc = compare(clausesHit1, clausesHit2);
					break;
				case CoverageView.SUMMARY_CLAUSES_HITS_PERCENT_COLUMN: {
					final long clauses1 = item1.getClauses();
					final long clauses2 = item2.getClauses();
					// 3 of 4 clauses hit gives 3 * 100.0 / 4 = 75.0. The value 100 for zero
					// clauses is never compared, because the branch below handles those rows.
					final double percent1 = clauses1 > 0 ? clausesHit1 * 100.0 / clauses1 : 100;
					final double percent2 = clauses2 > 0 ? clausesHit2 * 100.0 / clauses2 : 100;

					if (clauses1 != 0 && clauses2 != 0) {
						rc = compare(percent1, percent2);
					} else {
						/* Items without clauses always sort last */
						if (clauses1 == 0 && clauses2 == 0) {
							rc = 0;
						} else if (clauses1 == 0) {
							assert (clauses1 == 0 && clauses2 != 0);
							// The pre-negated -1 becomes 1 after the descending flip at the end,
							// so a row with no clauses lands after other rows in either direction.
							rc = isDescending() ? -1 : 1;
						} else {
							assert (clauses1 != 0 && clauses2 == 0);
							rc = isDescending() ? 1 : -1;
						}
					}
				}
					break;
				default:
					rc = 0;
				}

				/* Fallback comparison in ascending sort order */

				if (rc == 0) {
					/* Columns are equal, let's compare */
					if (getColumn() != CoverageView.SUMMARY_UNIT_COLUMN) {
						// A unit tie under the unit column stays 0; under any other column, the
						// label decides in ascending order.
						rc = compareUnitColumn(item1, item2);
					}
				} else {
					if (isDescending()) {
						rc = -rc;
					}
				}
			} else {
				/* CoverageFileSummaryItem sorts before other elements */
				rc = -1;
			}
		} else {
			if (!(e2 instanceof CoverageFileSummaryItem)) {
				final String s1 = String.valueOf(e1);
				final String s2 = String.valueOf(e2);
				return s1.compareTo(s2);
			} else {
				/* Other elements sort after CoverageFileSummaryItem */ 
				rc = 1;
			}
		}
		return rc;
	}

	private int compareUnitColumn(CoverageFileSummaryItem item1, CoverageFileSummaryItem item2) {
		String itemText1 = iUnitLabelProvider.apply(item1);
		String itemText2 = iUnitLabelProvider.apply(item2);
		return itemText1.compareTo(itemText2);
	}

	@Override
	public int getColumnDefault() {
		return CoverageView.SUMMARY_UNIT_COLUMN;
	}

	@Override
	public boolean getDescendingDefault(int column) {
		boolean d;

		switch (column) {

		case CoverageView.SUMMARY_UNIT_COLUMN:
			d = false;
			break;
		case CoverageView.SUMMARY_PREDICATES_COLUMN:
		case CoverageView.SUMMARY_PREDICATES_HITS_COLUMN:
		case CoverageView.SUMMARY_CLAUSES_COLUMN:
		case CoverageView.SUMMARY_CLAUSES_HITS_COLUMN:
		case CoverageView.SUMMARY_CLAUSES_HITS_PERCENT_COLUMN:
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
