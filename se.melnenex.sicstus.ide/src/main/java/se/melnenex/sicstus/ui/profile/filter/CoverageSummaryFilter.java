package se.melnenex.sicstus.ui.profile.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import se.melnenex.sicstus.ui.profile.providers.CoverageFileSummaryItem;
import se.melnenex.sicstus.ui.profile.providers.CoverageFileSummaryLabelProvider;
import se.melnenex.sicstus.utils.Utils;

public class CoverageSummaryFilter extends ViewerFilter {

	private final CoverageFileSummaryLabelProvider labelProvider;
	private final int[] columns;

	private String filterString;

	private Pattern pattern;

	public CoverageSummaryFilter(CoverageFileSummaryLabelProvider labelProvider, int[] columns) {
		assert labelProvider != null;
		this.labelProvider = labelProvider;
		// Copies the array so later changes by the caller do not change which columns are
		// searched.
		this.columns = new int[columns.length];
		for (int i = 0; i < columns.length; i++) {
			this.columns[i] = columns[i];
		}
	}

	/**
	 * Set filter
	 * 
	 * @param filter
	 */
	public void setFilter(String filter) {

		Pattern tempPattern;
		if (filter == null || filter.length() == 0) {
			filter = null;
			tempPattern = null;
		} else {
			try {
				StringBuilder rePat = new StringBuilder();
				// The text is quoted, so it matches literally; a filter like "x*" matches only the
				// two characters "x*".
				rePat.append("(").append(Pattern.quote(filter)).append(")");
				String regex = rePat.toString();
				tempPattern = Pattern.compile(regex);
			} catch (PatternSyntaxException e) {
				filter = null;
				tempPattern = null;
			}
		}
		// Both fields are written together, so pattern is null exactly when filterString is null.
		pattern = tempPattern;
		filterString = filter;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// If the string filter is not set, lets all items pass the filter
		if (filterString == null || filterString.length() == 0)
			return true;

		// If the element is not something we know how to filter, do not filter
		// the result on it

		if (!(element instanceof CoverageFileSummaryItem))
			return true;

		CoverageFileSummaryItem p = (CoverageFileSummaryItem) element;

		// Choose the result of a regexp pattern match against the wanted
		// columns.
		if (labelProvider != null) {
			for (int i = 0; i < columns.length; i++) {
				// Asks the label provider for each configured column in the columns array.
				String columnText = labelProvider.getColumnText(p, columns[i]);
				assert pattern != null;
				// find, not matches, so the text may appear anywhere in the column.
				if (pattern.matcher(columnText).find()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * A null string counts as a match, and pattern2 is used as a regular expression, not as
	 * literal text.
	 */
	private boolean matches(String string, String pattern2) {
		if (string != null) {
			return string.matches(pattern2);
		}

		return true;
	}

	/**
	 * Returns {start, length} of the first match in the given column, or null when no filter is
	 * set or nothing matches.
	 */
	public int[] matchingRanges(CoverageFileSummaryItem p, int columnIndex) {
		if (labelProvider != null) {
			if (pattern != null) {
				for (int i = 0; i < columns.length; i++) {
					if (columns[i] == columnIndex) {
						String columnText = labelProvider.getColumnText(p, columns[i]);
						Matcher matcher = pattern.matcher(columnText);
						if (matcher.find()) {
							int start = matcher.start();
							int len = matcher.end() - start;
							return new int[] { start, len };
						}
					}
				}
			}
		} else {
			Utils.noop();
		}
		return null;
	}
}
