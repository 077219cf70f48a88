/*
 * Gives CoverageData of a running process: the inherited listener parses each "coverage_data"
 * status term, and refreshData sends the goal that makes Prolog report one.
 */
package se.melnenex.sicstus.launching;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.core.coverage.CoverageData;
import se.melnenex.sicstus.core.coverage.ICoverageProvider;

/**
 * Coverage data of a running process, from its "STATUS coverage_data" events.
 */
public class PrologProcessCoverageProviderSupport extends PrologProcessDataProviderSupport<CoverageData>
		implements ICoverageProvider {

	public PrologProcessCoverageProviderSupport(IPrologProcess process) {
		super(process, "coverage_data");
	}

	@Override
	protected CoverageData parse(ITerm term, Object dataSource) {
		// A null result is skipped, so the previously cached data stays.
		return PrologProfileUtils.parseCoverageData(term, dataSource);
	}

	@Override
	protected String requestGoal() {
		return PrologRuntimeProcess.COVERAGE_REQUEST_GOAL;
	}
}
