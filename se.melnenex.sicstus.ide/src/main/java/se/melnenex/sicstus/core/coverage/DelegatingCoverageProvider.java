/*
 * Gives a delegating provider fixed to coverage data, so it can stand wherever an
 * ICoverageProvider is expected. The delegate can be set at construction or replaced later with
 * setDelegateProvider.
 */
package se.melnenex.sicstus.core.coverage;

import se.melnenex.sicstus.utils.Utils;

/** Use <code>setDelegateProvider(newProvider)</code> to delegate this
 * to newProvider
 */
public class DelegatingCoverageProvider
    extends  AbstractDelegatingDataProvider<CoverageData>
    implements ICoverageProvider
{
    /**
     * The parameter type makes sure any delegate given here is itself a coverage provider.
     */
    public DelegatingCoverageProvider(ICoverageProvider provider) {
        super(provider);
    }

    /** Use <code>setDelegateProvider(newProvider)</code> to delegate this
     * to newProvider */
    public DelegatingCoverageProvider() {
        if (!((Object)this instanceof ICoverageProvider)) {
            Utils.noop();
        }
        if (!(ICoverageProvider.class.isInstance(this))) {
            Utils.noop();
        }
        // With assertions enabled, checks that the object is a coverage provider.
        assert((Object)this instanceof ICoverageProvider);
        assert(ICoverageProvider.class.isInstance(this));
    }
}
