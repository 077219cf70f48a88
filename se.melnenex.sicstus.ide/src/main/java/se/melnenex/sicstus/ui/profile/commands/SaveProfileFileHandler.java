/*
 * Fills in the generic save handler for profiles: it names the profile view, serializes through
 * PrologProfileUtils, offers profile_data.spprofile as the file name, and takes the data the
 * ProfileView has cached.
 */
package se.melnenex.sicstus.ui.profile.commands;

import org.eclipse.ui.IViewPart;

import se.melnenex.sicstus.core.coverage.ProfileData;
import se.melnenex.sicstus.launching.PrologProfileUtils;
import se.melnenex.sicstus.ui.profile.ProfileView;
import se.melnenex.sicstus.utils.Utils;

public class SaveProfileFileHandler extends AbstractSaveDataFileHandler<ProfileData> {

    @Override
    protected String getViewID() {
        return "se.melnenex.sicstus.ui.profile.view";
    }

    @Override
    protected String serializeToString(ProfileData data) {
        return PrologProfileUtils.serializeToString(data);
    }

    @Override
    protected String getFileName() {
        return "profile_data.spprofile";
    }

    /**
     * Any view other than a ProfileView gives null, after the assert on Utils.unexpected.
     */
    @Override
    protected ProfileData getData(IViewPart view) {
        ProfileData data;
        if (view instanceof ProfileView) {
            ProfileView profileView = (ProfileView) view;
            data = profileView.getCachedData();
        } else {
            assert Utils.unexpected();
            data = null;
        }
        return data;
    }

}
