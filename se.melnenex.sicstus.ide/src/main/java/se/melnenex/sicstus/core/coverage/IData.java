package se.melnenex.sicstus.core.coverage;

/** Generic superinterface for data from various data sources (e.g. files)
 */
public interface IData {

    /**
    *
    * @return A <code>File</code>, <code>URI</code> or <code>null</code>
    */
    Object getDataSource();
}
