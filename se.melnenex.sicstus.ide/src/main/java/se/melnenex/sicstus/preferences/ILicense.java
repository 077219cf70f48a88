/*
 * Exposes a license's site, code, date and platform fields as strings.
 */
package se.melnenex.sicstus.preferences;

public interface ILicense {

	String getSiteString();
	String getCodeString();
	String getDateString();
	String getPlatformString();

}
