/*
 * Holds the result of one profiling run: the profiled items, the files involved, an optional data
 * source, two strongly connected component maps and the set of items expected to be
 * nondeterminate. The static getCodeOrigin sorts an item into one of five origins by asking the
 * development system for a builtin entry and then the model manager for a reference project.
 * isNotMyCode folds those origins into a yes/no answer.
 */
package se.melnenex.sicstus.core.coverage;

import java.util.Map;
import java.util.Set;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.PrologModelManager;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologModelPredicate;
import se.melnenex.sicstus.scanner.IName;
import se.melnenex.sicstus.utils.Utils;

public class ProfileData implements IData {

    private final Object dataSource;
    private final IName[] files;
    private final ProfileItem[] items;
    private final Map<ProfileItem,Set<ProfileItem>> iSCCS;
    private final Map<ProfileItem,Set<ProfileItem>> iSCCSNondet;
    private final Set<ProfileItem> iExpectedNondet;
	
    /**
     * The arrays and collections are stored as passed, not copied, so changes made by the caller
     * stay visible through the getters; dataSource is the one argument not asserted non-null.
     */
    public ProfileData(ProfileItem[] items, IName[] files, Object dataSource, Map<ProfileItem,Set<ProfileItem>> sccs, Map<ProfileItem,Set<ProfileItem>> sccsNondet, Set<ProfileItem> expectedNondet) {
        super();
	assert items != null;
	this.items = items;
	assert files != null;
	this.files = files;
	this.dataSource = dataSource;
	assert sccs != null;
	this.iSCCS = sccs;
	assert sccsNondet != null;
	this.iSCCSNondet = sccsNondet;
	assert expectedNondet != null;
	this.iExpectedNondet = expectedNondet;
    }

    public ProfileItem[] getItems() {
        return items;
    }

    public IName[] getFiles() {
        return files;
    }

    @Override
    public Object getDataSource() {
        return dataSource;
    }

    public Map<ProfileItem,Set<ProfileItem>> getStronglyConnectedComponents() {
	return iSCCS;
    }

    public Map<ProfileItem,Set<ProfileItem>> getStronglyConnectedComponentsNondet() {
	return iSCCSNondet;
    }

    public Set<ProfileItem> getExpectedNondet() {
	return iExpectedNondet;
    }

    public enum CodeOrigin {
	BIPS,
	REFERENCE,
	OWN,
	NO_FILES,
	NO_SOURCE
    }

    /**
     * The checks run in a fixed order: a predicate with a builtin reference is BIPS even if it
     * also has a model predicate, and only items without a model predicate are split by their file
     * count.
     */
    public static CodeOrigin getCodeOrigin(ProfileItem profileItem) {
	boolean isBips = PrologCore.getDevSysInfo().getBuiltinReference(profileItem.getPredRef()) != null;
	if (isBips) {
	    return CodeOrigin.BIPS;
	} else {
	    PrologModelPredicate predicate = profileItem.getPredicate();
	    if (predicate != null) { // TODO: Do we need to check if we have the
				     // source file
		PrologLoadUnitModel rootModel = predicate.getModel()
			.getRootModel();
		boolean isInReferenceProject = PrologModelManager
			.getPrologModelManager().isInReferenceProject(
				rootModel.getUnit());
		if (isInReferenceProject) {
		    return CodeOrigin.REFERENCE;
		} else {
		    return CodeOrigin.OWN;
		}
	    } else {
		// With no model predicate, an item listing zero files is NO_FILES; one listing, say, two
		// files whose source has no model is NO_SOURCE.
		if (profileItem.getFiles().length == 0) {
		    return CodeOrigin.NO_FILES;
		} else {
		    return CodeOrigin.NO_SOURCE;
		}
	    }
	}
    }	    

    /**
     * NO_FILES is treated as the user's own code here, while NO_SOURCE, REFERENCE and BIPS are
     * not.
     */
    public boolean isNotMyCode(ProfileItem profileItem) {
	switch (getCodeOrigin(profileItem)) {
	case BIPS:
	    return true;
	case NO_FILES:
	    return false;
	case NO_SOURCE:
	    return true;
	case REFERENCE:
	    return true;
	case OWN:
	    return false;
	}
	// This is reached only if a CodeOrigin constant has no case above, so a new constant needs its
	// own case.
	assert Utils.invariant(false);
	return false;
    }
}
