/*
 * Gives a delegating provider fixed to profile data, so it can stand wherever an IProfileProvider
 * is expected. The delegate can be set at construction or replaced later with setDelegateProvider.
 */
package se.melnenex.sicstus.core.coverage;

import se.melnenex.sicstus.utils.Utils;

/** Use <code>setDelegateProvider(newProvider)</code> to delegate this
 * to newProvider.
 */
public class DelegatingProfileProvider
    extends AbstractDelegatingDataProvider<ProfileData>
    implements IProfileProvider
{
    /**
     * The parameter type makes sure any delegate given here is itself a profile provider.
     */
    public DelegatingProfileProvider(IProfileProvider provider) {
        super(provider);
    }

    /** Use <code>setDelegateProvider(newProvider)</code> to delegate this
     * to newProvider */
    public DelegatingProfileProvider() {
        if (!((Object)this instanceof IProfileProvider)) {
            Utils.noop();
        }
        if (!(IProfileProvider.class.isInstance(this))) {
            Utils.noop();
        }
        // With assertions enabled, checks that the object is a profile provider.
        assert((Object)this instanceof IProfileProvider);
        assert(IProfileProvider.class.isInstance(this));
    }
}
