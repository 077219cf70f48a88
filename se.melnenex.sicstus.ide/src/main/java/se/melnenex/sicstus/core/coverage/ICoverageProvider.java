/*
 * Provider type fixed to coverage data, with no methods of its own.
 */
package se.melnenex.sicstus.core.coverage;

public interface ICoverageProvider
        extends IDataProvider<CoverageData>
{
    // empty
}
