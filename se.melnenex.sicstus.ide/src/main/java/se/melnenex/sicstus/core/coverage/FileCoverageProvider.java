/*
 * File-backed coverage provider that turns the first term read from its URI into CoverageData;
 * reading, caching and notifying come from AbstractFileDataProvider.
 */
package se.melnenex.sicstus.core.coverage;

import java.io.File;
import java.net.URI;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.launching.PrologProfileUtils;

public class FileCoverageProvider
    extends AbstractFileDataProvider<CoverageData>
    implements ICoverageProvider
{
    public FileCoverageProvider(URI coverageFile) {
        super(coverageFile);
    }

    public FileCoverageProvider(File dataSource) {
        this(dataSource.toURI());
    }

    /**
     * Parsing is left entirely to the shared profile utilities.
     */
    @Override
    CoverageData parseData(ITerm term, URI dataSource) {
        return PrologProfileUtils.parseCoverageData(term, dataSource);
    }

}
