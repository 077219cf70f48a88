/*
 * Points the coverage view at a file: setViewFile wraps the given File in a FileCoverageProvider
 * and refreshes the view with it, and a view that is not a CoverageView is left untouched.
 */
package se.melnenex.sicstus.ui.profile.commands;

import java.io.File;

import org.eclipse.ui.IViewPart;

import se.melnenex.sicstus.core.coverage.FileCoverageProvider;
import se.melnenex.sicstus.ui.profile.CoverageView;
import se.melnenex.sicstus.utils.Utils;

public class SelectCoverageViewFileHandler extends AbstractSelectViewFileHandler {

    @Override
    protected String getViewID() {
        return "se.melnenex.sicstus.ui.coverage.view";
    }

    @Override
    protected void setViewFile(IViewPart view, File file) {
        if (view instanceof CoverageView) {
            CoverageView dataView = (CoverageView)view;
            dataView.refreshModel(new FileCoverageProvider(file));
        } else {
            assert Utils.unexpected();
        }
    }

}
