/*
 * Points the profile view at a file: setViewFile wraps the given File in a FileProfileProvider and
 * refreshes the view with it, and a view that is not a ProfileView is left untouched.
 */
package se.melnenex.sicstus.ui.profile.commands;

import java.io.File;

import org.eclipse.ui.IViewPart;

import se.melnenex.sicstus.core.coverage.FileProfileProvider;
import se.melnenex.sicstus.ui.profile.ProfileView;
import se.melnenex.sicstus.utils.Utils;

public class SelectProfileFileHandler extends AbstractSelectViewFileHandler {

    @Override
    protected String getViewID() {
        return "se.melnenex.sicstus.ui.profile.view";
    }

    @Override
    protected void setViewFile(IViewPart view, File file) {
        if (view instanceof ProfileView) {
            ProfileView profileView = (ProfileView)view;
            profileView.refreshModel(new FileProfileProvider(file));
        } else {
            assert Utils.unexpected();
        }
    }

}
