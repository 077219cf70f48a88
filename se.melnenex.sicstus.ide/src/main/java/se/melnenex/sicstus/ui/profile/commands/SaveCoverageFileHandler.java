/*
 * Fills in the generic save handler for coverage: it names the coverage view, serializes through
 * PrologProfileUtils, offers coverage_data.spcoverage as the file name, and takes the data the
 * CoverageView has cached.
 */
package se.melnenex.sicstus.ui.profile.commands;

import org.eclipse.ui.IViewPart;

import se.melnenex.sicstus.core.coverage.CoverageData;
import se.melnenex.sicstus.launching.PrologProfileUtils;
import se.melnenex.sicstus.ui.profile.CoverageView;
import se.melnenex.sicstus.utils.Utils;

public class SaveCoverageFileHandler extends AbstractSaveDataFileHandler<CoverageData> {

    @Override
    protected String getViewID() {
        return "se.melnenex.sicstus.ui.coverage.view";
    }

    @Override
    protected String serializeToString(CoverageData data) {
        return PrologProfileUtils.serializeToString(data);
    }

    @Override
    protected String getFileName() {
        return "coverage_data.spcoverage";
    }

    /**
     * Any view other than a CoverageView gives null, after the assert on Utils.unexpected.
     */
    @Override
    protected CoverageData getData(IViewPart view) {
        CoverageData data;
        if (view instanceof CoverageView) {
            CoverageView dataView = (CoverageView) view;
            data = dataView.getCachedData();
        } else {
            assert Utils.unexpected();
            data = null;
        }
        return data;
    }

}
