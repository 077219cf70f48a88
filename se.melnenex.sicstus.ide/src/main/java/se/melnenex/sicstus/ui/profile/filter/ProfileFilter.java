/*
 * Filters profile items by text: an item stays visible when any configured label-provider column
 * contains the filter text literally, and matchingRanges gives the span of that text in one column
 * for highlighting. setFilter builds two patterns: a quoted, compiled one used with the label
 * provider, and a wrapped raw-text one used to match the item's name and module when there is no
 * label provider. With no filter set, or for elements other than ProfileItem, everything passes.
 */
package se.melnenex.sicstus.ui.profile.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import se.melnenex.sicstus.core.coverage.ProfileItem;
import se.melnenex.sicstus.ui.profile.providers.ProfileLabelProvider;
import se.melnenex.sicstus.utils.Utils;

public class ProfileFilter extends ViewerFilter {

	private final ProfileLabelProvider labelProvider;
	private final int[] columns;

	private String filterString;

	private Pattern pattern;

	private String searchPattern;

	public ProfileFilter(ProfileLabelProvider labelProvider, int[] columns) {
		assert Utils.expect(labelProvider != null);
		this.labelProvider = labelProvider;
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

		if (filter != null) {
			// String.matches requires the whole string to match, so the text is wrapped in .*; for
			// example, filter "foo" accepts the name "my_foo_bar". Unlike the compiled pattern,
			// the text is not quoted here, so it is read as a regular expression.
			searchPattern = ".*" + filter + ".*";
		} else {
			searchPattern = null;
		}

	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// If the string filter is not set, lets all items pass the filter
		if (filterString == null || filterString.length() == 0)
			return true;

		// If the element is not something we know how to filter, do not filter
		// the result on it

		if (!(element instanceof ProfileItem))
			return true;

		ProfileItem p = (ProfileItem) element;

		// Choose the result of a regexp pattern match against the wanted
		// columns.
		if (labelProvider != null) {
			for (int i = 0; i < columns.length; i++) {
				// Asks the label provider for each configured column in the columns array.
				String columnText = labelProvider.getColumnText(p, columns[i]);
				assert pattern != null;
				if (pattern.matcher(columnText).find()) {
					return true;
				}
			}
		} else {
			// Used only without a label provider: the item passes when its name or its module
			// matches the wrapped filter text.
			if (matches(p.getName().toString(), searchPattern)) {
				return true;
			}
			if (matches(p.getModule().toString(), searchPattern)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null string counts as a match, so the item is kept.
	 */
	private boolean matches(String string, String pattern2) {
		if (string != null) {
			return string.matches(pattern2);
		}
		return true;
	}

	/**
	 * Returns {start, length} of the first match in the given column. Returns null when that
	 * column is not among the configured ones, no filter is set, there is no label provider or
	 * nothing matches.
	 */
	public int[] matchingRanges(ProfileItem p, int columnIndex) {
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
