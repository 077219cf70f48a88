/*
 * Gives ProfileData of a running process: the inherited listener parses each "profile_data" status
 * term, and refreshData sends the profile request goal unless the process has terminated.
 */
package se.melnenex.sicstus.launching;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.coverage.IProfileProvider;
import se.melnenex.sicstus.core.coverage.ProfileData;
import se.melnenex.sicstus.ui.profile.commands.OpenProfileHandler;

/**
 * Profile data of a running process, from its "STATUS profile_data" events.
 */
public class PrologProcessProfileProviderSupport extends PrologProcessDataProviderSupport<ProfileData>
		implements IProfileProvider {

	public PrologProcessProfileProviderSupport(IPrologProcess process) {
		// Must equal the status name exactly, since statuses with any other name are ignored.
		super(process, "profile_data");
	}

	@Override
	protected ProfileData parse(ITerm term, Object dataSource) {
		return PrologProfileUtils.parseProfile(term, dataSource);
	}

	@Override
	protected String requestGoal() {
		return OpenProfileHandler.profileRequestGoal();
	}
}
