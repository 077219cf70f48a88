/*
 * Holds a before term and an after term together with their PortrayInfos; the two-argument
 * constructor uses one term for both. The fields are final and readable directly within the
 * package.
 */
package se.melnenex.sicstus.editor;

import se.melnenex.sicstus.core.ITerm;

public class PortrayedTermInfo {
    final ITerm iTermBefore;
    final ITerm iTermAfter;
    final PortrayInfos iPortrayInfos;

    public PortrayedTermInfo(ITerm termBefore,
			     ITerm termAfter,
			     PortrayInfos portrayInfos) {
	iTermBefore = termBefore;
	iTermAfter = termAfter;
	iPortrayInfos = portrayInfos;
    }

    public PortrayedTermInfo(ITerm term,
			     PortrayInfos portrayInfos) {
	this(term, term, portrayInfos);
    }

    public ITerm getTermBefore() {
	return iTermBefore;
    }

    public ITerm getTermAfter() {
	return iTermAfter;
    }

    public PortrayInfos getPortrayInfos() {
	return iPortrayInfos;
    }

}
