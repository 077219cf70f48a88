package se.melnenex.sicstus.ui.profile.filter;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * A combined filter for viewers.
 * 
 * This filter contains a set of filters.
 * 
 * The ViewerFilter.select(Viewer viewer, Object parentElement, Object element)
 * implementation iterates over the set and returns true if all filters in the
 * set returns true; otherwise it returns false.
 * 
 * Filters can be invidually added and removed to the set, by calling
 * addFilter(filter) and removeFilter(filter), respectively.
 * 
 */
public class CombinedFilter extends ViewerFilter {

	/**
	 * Insertion ordered, so select asks the filters in the order they were added; adding the same
	 * filter twice keeps one entry.
	 */
	private final Set<ViewerFilter> iFilters;

	/**
	 * With no arguments the set is empty and select passes every element.
	 */
	public CombinedFilter(ViewerFilter... filters) {
		iFilters = new LinkedHashSet<ViewerFilter>();
		Collections.addAll(iFilters, filters);
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Stops at the first filter that rejects, so later filters are not asked about that
		// element.
		for (ViewerFilter filter : iFilters) {
			if (!filter.select(viewer, parentElement, element)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false when the filter is already in the set.
	 */
	public boolean addFilter(ViewerFilter filter) {
		return iFilters.add(filter);
	}

	/**
	 * Returns false when the filter was not in the set.
	 */
	public boolean removeFilter(ViewerFilter filter) {
		return iFilters.remove(filter);
	}
}
