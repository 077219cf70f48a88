package se.melnenex.sicstus.core.coverage;

/**
 * Data may be refreshed asynchronously. getData returns whatever was cached last, which may be
 * null.
 */
public interface IDataProvider<T> {

    /* Listener methods */

    void addListener(IDataListener<T> listener);

    void removeListener(IDataListener<T> listener);

    /**
    * Attempt to refresh the data.
    */
    void refreshData();

    /**
     * Return current data.
     *
     * @return current data or <code>null</code>.
     */
    T getData();

    /**
     * Return the current data source.
     * @return The source or <code>null</code>
     */
    Object getDataSource();
}
