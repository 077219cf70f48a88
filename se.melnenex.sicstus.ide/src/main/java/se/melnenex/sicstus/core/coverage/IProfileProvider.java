/*
 * Provider type fixed to profile data, with no methods of its own.
 */
package se.melnenex.sicstus.core.coverage;

public interface IProfileProvider
        extends IDataProvider<ProfileData>
{
    // empty
}
