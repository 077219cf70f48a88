/*
 * Callback for a provider's parsed data and for a changed source.
 */
package se.melnenex.sicstus.core.coverage;

public interface IDataListener<T> {

    void newData(T dbMessage);

    void newSource(Object newSource);

}
