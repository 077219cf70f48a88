/*
 * Supplies the rows of a table viewer from whatever coverage data its input adapts to. The
 * elements are that data's coverage items, or an empty array when the input doesn't adapt or the
 * data has no items.
 */
package se.melnenex.sicstus.ui.profile.providers;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.coverage.CoverageData;
import se.melnenex.sicstus.core.coverage.CoverageItem;

public class CoverageContentProvider implements IStructuredContentProvider {

	public CoverageContentProvider() {
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// Goes through PrologCore.adaptTo, so the input itself need not be a CoverageData object.
		CoverageData data = PrologCore.adaptTo(inputElement, CoverageData.class);
		if (data != null) {
			CoverageItem[] items = data.getItems();
			if (items != null) {
				return items;
			}
		}
		return new Object[]{};
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
