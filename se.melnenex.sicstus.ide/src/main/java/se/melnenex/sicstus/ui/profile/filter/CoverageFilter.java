/*
 * Hides coverage items whose configured columns, as rendered by the label provider, do not contain
 * the filter text, and reports where that text occurs in a column so it can be highlighted. Until
 * setFilter receives non-empty text, or after it receives null or empty text, every element passes
 * and no range is reported. Elements that are not CoverageItem instances always pass.
 */
package se.melnenex.sicstus.ui.profile.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import se.melnenex.sicstus.core.coverage.CoverageItem;
import se.melnenex.sicstus.ui.profile.providers.CoverageLabelProvider;
import se.melnenex.sicstus.utils.Utils;

public class CoverageFilter extends ViewerFilter {

	private final CoverageLabelProvider labelProvider;
	private final int[] columns;

	private String filterString;
	private Pattern pattern;

	public CoverageFilter(CoverageLabelProvider labelProvider, int[] columns) {
		assert labelProvider != null;
		this.labelProvider = labelProvider;
		// Copies the column indices, so later changes to the caller's array do not alter which
		// columns are searched.
		this.columns = new int[columns.length];
		for (int i = 0; i < columns.length; i++) {
			this.columns[i] = columns[i];
		}
	}

	public void setFilter(String filter) {
		Pattern tempPattern;
		if (filter == null || filter.length() == 0) {
			filter = null;
			tempPattern = null;
		} else {
			try {
				StringBuilder rePat = new StringBuilder();
				// Pattern.quote makes the text match literally, so a filter of "a.b" matches only
				// the characters a.b and not "axb".
				rePat.append("(").append(Pattern.quote(filter)).append(")");
				String regex = rePat.toString();
				tempPattern = Pattern.compile(regex);
			} catch (PatternSyntaxException e) {
				filter = null;
				tempPattern = null;
			}
		}
		pattern = tempPattern;
		filterString = filter;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (filterString == null || filterString.length() == 0)
			return true;

		if (!(element instanceof CoverageItem))
			return true;

		CoverageItem p = (CoverageItem) element;

		if (labelProvider != null) {
			for (int i = 0; i < columns.length; i++) {
				// Asks the label provider for each configured column in the columns array.
				String columnText = labelProvider.getColumnText(p, columns[i]);
				assert pattern != null;
				if (pattern.matcher(columnText).find()) {
					return true;
				}
			}
		}

		// Reached when no configured column contains the text, or when there is no label provider.
		return false;
	}

	/**
	 * Returns {start, length} of the first occurrence in the given column; for example, filter
	 * "ab" on text "xabc" gives {1, 2}. Returns null when the column is not configured, no filter
	 * is set or nothing matches.
	 */
	public int[] matchingRanges(CoverageItem p, int columnIndex) {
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
