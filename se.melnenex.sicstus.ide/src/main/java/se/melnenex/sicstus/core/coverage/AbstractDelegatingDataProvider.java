/*
 * Data requests are forwarded to a replaceable delegate provider, and the delegate's events are
 * passed on to this provider's own listeners. install adds an internal listener to the current
 * delegate and announces that delegate to listeners as the new source; uninstall removes that
 * listener. setDelegateProvider uninstalls from the old delegate and swaps it, but does not
 * install on the new one, so install must be called afterwards for events to flow. The delegate
 * field is read and written under the object's lock.
 */
package se.melnenex.sicstus.core.coverage;

import org.eclipse.core.runtime.ListenerList;

import se.melnenex.sicstus.utils.Utils;

public class AbstractDelegatingDataProvider<T> implements IDataProvider<T> {

    /**
     * One shared instance is added to and removed from the delegate, so the identity-based removal
     * in uninstall finds it. It forwards each event to newData or newSource, which pass it to
     * every registered listener.
     */
    private final IDataListener<T> listener = new IDataListener<T>() {
            @Override
            public void newData(T dbMessage) {
                AbstractDelegatingDataProvider.this.newData(dbMessage);
            }
            @Override
            public void newSource(Object newSource) {
                AbstractDelegatingDataProvider.this.newSource(newSource);
            }
        };

    /**
     * Listeners are compared by identity, so two equal but distinct listeners are both kept, while
     * adding the same instance twice has no effect.
     */
    private final ListenerList listeners = new ListenerList(ListenerList.IDENTITY);

    private IDataProvider<T> delegateProvider;

    private T cachedData;

    public AbstractDelegatingDataProvider(IDataProvider<T> delegateProvider) {
        assert (delegateProvider != null);
        assert (Utils.happens(delegateProvider instanceof AbstractDelegatingDataProvider));
        this.delegateProvider = delegateProvider;
    }

    protected void newData(T dbMessage) {
        for (Object listener : this.listeners.getListeners()) {
            ((IDataListener<T>)listener).newData(dbMessage);
        }
    }

    protected void newSource(Object newSource) {
        for (Object listener : this.listeners.getListeners()) {
            ((IDataListener<T>)listener).newSource(newSource);
         }
    }

    /** Use <code>setDelegateProvider(newProvider)</code> to delegate this
     * to newProvider */
    public AbstractDelegatingDataProvider() {
        this.delegateProvider = null;
    }

    /* Listener methods */

    @Override
    public void addListener(IDataListener<T> listener) {
        assert(listener != null);
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(IDataListener<T> listener) {
        this.listeners.remove(listener);
    }

    /* Delegating provider methods */

    @Override
    public T getData() {
        // Returns null when no delegate is set; getDataSource follows the same rule.
        IDataProvider<T> delegate = getDelegateProvider();
        if (delegate != null)
            return delegate.getData();
        else
            return null;
    }

    @Override
    public void refreshData() {
        IDataProvider<T> delegate = getDelegateProvider();
        if (delegate != null)
            delegate.refreshData();
    }

    /**
     * newSource is fired even when the delegate is null, which tells listeners that there is no
     * source.
     */
    public void install() {
        IDataProvider<T> provider = getDelegateProvider();
        newSource(provider);
        if (provider != null)
            provider.addListener(this.listener);
    }

    public void uninstall() {
        IDataProvider<T> provider = getDelegateProvider();
        if (provider != null)
            provider.removeListener(this.listener);
    }

    private IDataProvider<T> getDelegateProvider() {
        synchronized (this) {
            return this.delegateProvider;
        }
    }

    /**
     * Uninstalling and swapping happen under the same lock that getDelegateProvider uses, so
     * readers see either the old or the new delegate.
     */
    public void setDelegateProvider(IDataProvider<T> newProvider) {
        assert(Utils.invariant(newProvider != this));
        assert(Utils.expect(!(newProvider instanceof AbstractDelegatingDataProvider)));
        assert(Utils.invariant(newProvider != this));
        synchronized (this) {
            uninstall();
            this.delegateProvider = newProvider;
        }
    }

    @Override
    public Object getDataSource() {
        IDataProvider<T> delegate = getDelegateProvider();
        if (delegate != null)
            return delegate.getDataSource();
        else
            return null;
    }

}
