/*
 * Decides which profile items a viewer shows. For each item it collects a set of determinacy
 * reasons from the item, the ProfileData call graph and its strongly connected components, then
 * checks that set against a per-level table of hide and keep reasons. The level, delta mode and
 * the internal and my-code flags are set through the setters and read on each select call. Only
 * ProfileItem children of a ProfileData parent are judged, and other elements pass. In delta mode
 * the filter shows just the items that the current level newly hides, instead of the items that
 * remain.
 */
package se.melnenex.sicstus.ui.profile.filter;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import se.melnenex.sicstus.core.coverage.ProfileData;
import se.melnenex.sicstus.core.coverage.ProfileItem;
import se.melnenex.sicstus.launching.PrologProfileUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Filters profile items by determinacy. Each filter level hides the items
 * having any of the reasons of that level or of the levels below it.
 */

public class ProfileDetFilter extends ViewerFilter {

	enum Reason {
	IS_DET, DECLARED_NONDET, EXPECTED_NONDET, NOT_IMPORTANT_ENTRY_TO_SCC, CALLS_NONDET_NONSCC, CALLERS_ALL_DET};

	// Each level: { reasons to hide the item, reasons to keep the item }
	private static final Reason[][][] LEVEL_INFO = {
			{ {}, {} },
			{ {Reason.IS_DET}, {}},
			{ {Reason.DECLARED_NONDET}, {} },
			{ {Reason.EXPECTED_NONDET}, {} },
			{
					{Reason.NOT_IMPORTANT_ENTRY_TO_SCC},
					{}
			},
			{ {Reason.CALLS_NONDET_NONSCC},
					{} },
			{ {Reason.CALLERS_ALL_DET},
					{} },
	};

	/**
	 * When true, the item's declared-nondeterminate flag is read, so DECLARED_NONDET can become a
	 * reason; when false, that reason is never added.
	 */
	private static final boolean IGNORE_DECLARED_NONDET = true;

	/**
	 * Seven levels, with level 0 hiding nothing; this is the default step count, so valid filter
	 * values run from 0 to 6.
	 */
	private static final int FILTER_STEPS = LEVEL_INFO.length;

	private final int iFilterSteps;
	private int iFilter;
	private boolean iFilterInternal;
	private boolean iFilterMyCodeOnly;
	private boolean iIsDelta;

	protected ProfileDetFilter(int filterSteps) {
		iFilterSteps = filterSteps;

	}

	public ProfileDetFilter() {
		this(FILTER_STEPS);
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {

		if (parentElement instanceof ProfileData && (element) instanceof ProfileItem) {
			return select(viewer, (ProfileData) parentElement, (ProfileItem) element);
		}
		return true;
	}

	protected boolean select(Viewer viewer, ProfileData profileData, ProfileItem profileItem) {

		boolean isDeclaredNondet;

		if (IGNORE_DECLARED_NONDET) {
			isDeclaredNondet = profileItem.isDeclaredNonDeterminate();
		} else {
			isDeclaredNondet = false;
		}

		boolean isDelta = iIsDelta;
		boolean filterInternal = iFilterInternal;

		boolean myCodeOnly = iFilterMyCodeOnly;
		int filter = iFilter;

		// Level 0 has no hide reasons, so every item is shown without computing any reasons.
		if (filter == 0) {
			return true;
		}

		boolean keepAlive;

		Set<Reason> reasons = EnumSet.noneOf(Reason.class);

		boolean isDet = profileItem.isDet();

		keepAlive = isDeclaredNondet;
		if (keepAlive) {
			reasons.add(Reason.DECLARED_NONDET);
		}
		keepAlive = isDet;
		if (keepAlive) {
			reasons.add(Reason.IS_DET);
		}
		boolean isExpectedNondet = profileData.getExpectedNondet().contains(profileItem);
		keepAlive = isExpectedNondet;
		if (keepAlive) {
			reasons.add(Reason.EXPECTED_NONDET);
		}
		// Uses the variant that does not skip declared-nondeterminate callees; the internal and
		// my-code flags affect only this reason.
		boolean callsUnexpectedNondetNonSCCFiltered = callsNondetNonSCC(profileItem, profileData, filterInternal,
				myCodeOnly);
		keepAlive = callsUnexpectedNondetNonSCCFiltered;
		if (keepAlive) {
			reasons.add(Reason.CALLS_NONDET_NONSCC);
		}

		boolean isNotImportantEntryToSCC = isNotImportantEntryToSCC(profileItem, profileData);
		keepAlive = isNotImportantEntryToSCC;
		if (keepAlive) {
			reasons.add(Reason.NOT_IMPORTANT_ENTRY_TO_SCC);
		}

		boolean callersAreAllDet = callersAreAllDet(profileItem);
		keepAlive = callersAreAllDet;
		if (keepAlive) {
			reasons.add(Reason.CALLERS_ALL_DET);
		}

		// A keep reason at or above the current level overrides the hide reasons
		boolean forced_keep_alive = false;
		// Keep reasons are searched from the current level upward; with the table as defined,
		// every keep list is empty, so no item is forced to stay.
		for (int i = filter; i < LEVEL_INFO.length; i++) {
			Reason[][] levels = LEVEL_INFO[i];
			Reason[] live = levels[1];
			for (Reason reason :live) {
				if (reasons.contains(reason)) {
					forced_keep_alive = true;
					break;
				}
			}
			if (forced_keep_alive) {
				break;
			}
		}

		if (!forced_keep_alive) {
			// Levels are checked from 0 upward, and the first level with a matching hide reason
			// decides. At level 3, an item whose only reason is EXPECTED_NONDET matches neither
			// level 1 nor level 2 but does match level 3, so normal mode hides it and delta mode
			// shows it. An item that also has IS_DET matches at level 1 and is hidden in both
			// modes.
			for (int i = 0; i <= filter; i++) {
				Reason[][] levels = LEVEL_INFO[i];
				Reason[] die = levels[0];
				for (Reason reason :die) {
					if (reasons.contains(reason)) {
						if (isDelta) {
							if (filter == i) {
								// keep last killed level
								return true;
							} else {
								return false;
							}
						} else {
							return false;
						}
					}
				}
			}
		}

		// No hide reason applied: normal mode shows the item, and delta mode hides it because the
		// current level did not remove it.
		return !isDelta;
	}

	/**
	 * True only when there is at least one caller and each call is either deterministic or comes
	 * from a deterministic caller item; an item without callers gets false.
	 */
	private boolean callersAreAllDet(ProfileItem profileItem) {

		boolean callersAreAllDet = false;

		ProfileItem.CountedCall[] callers = profileItem.getCallers();
		if (callers != null && callers.length > 0) {
			callersAreAllDet = true;
			for (ProfileItem.CountedCall caller : callers) {
				if (!caller.isDet()) {
					if (!caller.getItem().isDet()) {
						callersAreAllDet = false;
						break;
					}
				}
			}
		}
		return callersAreAllDet;
	}

	/**
	 * Looks up the item's nondeterministic SCC and collects its important entries, which are
	 * members called nondeterministically from outside the SCC. The result is true only when such
	 * entries exist and the item is not one of them. An item in no such SCC, or in an SCC without
	 * an outside nondeterministic entry, gives false.
	 */
	private boolean isNotImportantEntryToSCC(ProfileItem profileItem, ProfileData profileData) {
		boolean isNotImportantEntryToSCC;

		Set<ProfileItem> scc = profileData.getStronglyConnectedComponentsNondet().get(profileItem);
		if (scc != null) {
			Set<ProfileItem> importantEntries = new HashSet<>();
			for (ProfileItem item : scc) {
				ProfileItem.CountedCall[] callers = item.getCallers();
				if (callers != null) {
					for (ProfileItem.CountedCall caller : callers) {
						ProfileItem callerItem = caller.getItem();
						if (!scc.contains(callerItem) && !caller.isDet()) {
							importantEntries.add(item);
						}
					}
				}
			}

			if (importantEntries.isEmpty()) {
				isNotImportantEntryToSCC = false;
			} else {
				if (importantEntries.contains(profileItem)) {
					// The item is the main responsible for the SCC
					isNotImportantEntryToSCC = false;
				} else {
					isNotImportantEntryToSCC = true;
				}
			}
		} else {
			isNotImportantEntryToSCC = false;
		}
		return isNotImportantEntryToSCC;
	}

	private boolean callsUnexpectedNondetNonSCC(ProfileItem profileItem, ProfileData profileData, boolean filterInternal,
			boolean filterMyCodeOnly) {

		return callsNondetNonSCC(profileItem, profileData, true, filterInternal, filterMyCodeOnly);
	}

	private boolean callsNondetNonSCC(ProfileItem profileItem, ProfileData profileData, boolean filterInternal,
			boolean filterMyCodeOnly) {

		return callsNondetNonSCC(profileItem, profileData, false, filterInternal, filterMyCodeOnly);
	}

	/**
	 * Returns true at the first nondeterministic call to a callee outside the item's SCC that is
	 * not skipped. Dummy callees are always skipped, internal ones are skipped when filterInternal
	 * is set, not-my-code ones when filterMyCodeOnly is set, and declared-nondeterminate ones when
	 * ignoreDeclaredNondet is set.
	 */
	private boolean callsNondetNonSCC(ProfileItem profileItem, ProfileData profileData, boolean ignoreDeclaredNondet,
			boolean filterInternal, boolean filterMyCodeOnly) {

		for (ProfileItem.CountedCall callee : profileItem.getCallees()) {
			if (!callee.isDet()) {
				if (!isSameSCC(profileItem, callee, profileData)) {
					ProfileItem calleeItem = callee.getItem();
					if (ignoreDeclaredNondet && calleeItem.isDeclaredNonDeterminate()) {
						assert Utils.noop();
					} else {
						boolean ignored = false;
						if (calleeItem.isDummy()) {
							ignored = true;
						} else if (filterInternal && isInternal(calleeItem)) {
							ignored = true;
						} else if (filterMyCodeOnly && isNotMyCode(calleeItem, profileData)) {
							ignored = true;
						}
						if (!ignored) {
							return true;
						}
					}
				} else {
					assert Utils.noop();
				}
			}
		}
		return false;
	}

	/**
	 * True when a nondeterministic call reaches the item from a caller outside its SCC, unless
	 * filterInternal is set and that caller is internal.
	 */
	private boolean causingNondetInCaller(ProfileItem profileItem, ProfileData profileData, boolean filterInternal) {
		Set<ProfileItem> scc = getSCC(profileItem, profileData);

		{
			ProfileItem.CountedCall[] callers = profileItem.getCallers();
			if (callers != null) {
				for (ProfileItem.CountedCall caller : callers) {
					assert Utils.invariant(!caller.getItem().isDummy());
					if (!caller.isDet()) {
						if (scc.contains(caller.getItem())) {
							assert Utils.noop();
						} else if (!filterInternal || !isInternal(caller.getItem())) {
							return true;
						}
					}
				}
			}
		}
		assert Utils.noop();

		return false;
	}

	private boolean isInternal(ProfileItem calleeItem) {
		return PrologProfileUtils.isInternal(calleeItem);
	}

	private boolean isNotMyCode(ProfileItem item, ProfileData prof) {
		return prof.isNotMyCode(item);
	}

	/**
	 * Identity is checked first because an item missing from the SCC map gets an empty set and
	 * would otherwise not count as being in its own SCC.
	 */
	private boolean isSameSCC(ProfileItem profileItem1, ProfileItem profileItem2, ProfileData profileData) {
		if (profileItem1 == profileItem2) {
			return true;
		} else {
			return getSCC(profileItem1, profileData).contains(profileItem2);
		}
	}

	private boolean isSameSCC(ProfileItem profileItem1, ProfileItem.CountedCall coundedItem2, ProfileData profileData) {
		return isSameSCC(profileItem1, coundedItem2.getItem(), profileData);
	}

	private Set<ProfileItem> getSCC(ProfileItem profileItem, ProfileData profileData) {
		Set<ProfileItem> ret = profileData.getStronglyConnectedComponents().getOrDefault(profileItem,
				Collections.emptySet());
		return ret;
	}

	private Set<ProfileItem> getSCCNondet(ProfileItem profileItem, ProfileData profileData) {
		Set<ProfileItem> ret = profileData.getStronglyConnectedComponentsNondet().getOrDefault(profileItem,
				Collections.emptySet());
		return ret;
	}

	public int getFilter() {
		return iFilter;
	}

	/**
	 * Clamps the value to 0..steps-1; with the default seven steps, 10 becomes 6 and -2 becomes 0.
	 */
	public void setFilter(int value) {
		iFilter = Math.max(0, Math.min(value, getFilterSteps() - 1));
	}

	public int getFilterSteps() {
		return iFilterSteps;
	}

	public void setDelta(boolean value) {
		iIsDelta = value;
	}

	public boolean getDelta() {
		return iIsDelta;
	}

	/**
	 * Returns true only when the value changed.
	 */
	public boolean setFilterInternal(boolean value) {
		boolean prev = iFilterInternal;
		iFilterInternal = value;
		return prev ^ value;
	}

	public boolean setMyCodeOnly(boolean value) {
		boolean prev = iFilterMyCodeOnly;
		iFilterMyCodeOnly = value;
		return prev ^ value;
	}
}
