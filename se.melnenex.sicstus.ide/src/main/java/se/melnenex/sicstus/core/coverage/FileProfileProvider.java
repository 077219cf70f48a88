/*
 * File-backed profile provider that turns the first term read from its URI into ProfileData;
 * reading, caching and notifying come from AbstractFileDataProvider.
 */
package se.melnenex.sicstus.core.coverage;

import java.io.File;
import java.net.URI;

import se.melnenex.sicstus.core.ITerm;
import se.melnenex.sicstus.launching.PrologProfileUtils;

public class FileProfileProvider
    extends AbstractFileDataProvider<ProfileData>
    implements IProfileProvider
{

    public FileProfileProvider(URI profileFile) {
        super(profileFile);
    }

    public FileProfileProvider(File dataSource) {
        this(dataSource.toURI());
    }

    /**
     * Parsing is left entirely to the shared profile utilities.
     */
    @Override
    ProfileData parseData(ITerm term, URI dataSource) {
        return PrologProfileUtils.parseProfile(term, dataSource);
    }

}
