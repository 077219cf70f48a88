/*
 * Listener type fixed to profile data, for profile-specific registration.
 */
package se.melnenex.sicstus.core.coverage;

public interface IProfileListener
    extends IDataListener<ProfileData>
{
}
