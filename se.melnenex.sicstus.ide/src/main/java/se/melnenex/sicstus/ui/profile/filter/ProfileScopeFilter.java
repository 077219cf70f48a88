/*
 * Hides profile items by scope. With the internals flag set, items that PrologProfileUtils
 * classifies as internal are hidden; with the my-code flag set, items for which
 * ProfileData.isNotMyCode returns true are hidden. Only ProfileItem children of a ProfileData
 * parent are tested, and other elements pass.
 */
package se.melnenex.sicstus.ui.profile.filter;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Display;

import se.melnenex.sicstus.core.coverage.ProfileData;
import se.melnenex.sicstus.core.coverage.ProfileItem;
import se.melnenex.sicstus.launching.PrologProfileUtils;
import se.melnenex.sicstus.utils.Utils;

public class ProfileScopeFilter extends ViewerFilter {

	private boolean iHideInternals;
	private boolean iMyCodeOnly;

	public ProfileScopeFilter(boolean hideInternals, boolean myCodeOnly) {
		iHideInternals = hideInternals;
		iMyCodeOnly = myCodeOnly;
	}

	/**
	 * Asserts that it runs on the display thread, and returns true only when the value changed,
	 * computed as old XOR new.
	 */
	public boolean setHideInternals(boolean value) {
		assert Utils.invariant(Display.getCurrent()!=null): "Must only be called in display thread";
		boolean oldValue = iHideInternals;
		this.iHideInternals = value;
		return oldValue ^ value;
	}

	public boolean setMyCodeOnly(boolean value) {
		assert Utils.invariant(Display.getCurrent()!=null): "Must only be called in display thread";
		boolean oldValue = iMyCodeOnly;
		this.iMyCodeOnly = value;
		return oldValue ^ value;
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {

		if (parentElement instanceof ProfileData && (element) instanceof ProfileItem) {
			return select(viewer, (ProfileData) parentElement, (ProfileItem) element);
		}
		return true;
	}

	protected boolean select(Viewer viewer, ProfileData prof, ProfileItem item) {
		// The internal check runs first, so an item that is both internal and not my code is
		// hidden by whichever flag is set.
		if (iHideInternals && PrologProfileUtils.isInternal(item)) {
			return false;
		} else if (iMyCodeOnly && prof.isNotMyCode(item)) {
			return false;
		} else {
			return true;
		}
	}

}
