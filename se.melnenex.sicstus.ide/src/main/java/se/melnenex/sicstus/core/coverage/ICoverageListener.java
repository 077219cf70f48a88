/*
 * Listener type fixed to coverage data, for coverage-specific registration.
 */
package se.melnenex.sicstus.core.coverage;

public interface ICoverageListener
    extends IDataListener<CoverageData>
{
}
