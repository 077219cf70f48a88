/*
 * Immutable value object holding a license's site, code and date strings, plus an optional
 * platform string, exposed through the ILicense getters. Site, code and date are asserted
 * non-null. The platform may be null, and the three-argument constructor always leaves it null.
 */
package se.melnenex.sicstus.preferences;

public class License implements ILicense {
    private final String iSiteString;
    private final String iCodeString;
    private final String iDateString;
    private final String iPlatformString;
    
    public License(String siteString, String codeString, String dateString,
		   String platformString)
    {
	// These checks run only when the JVM has assertions enabled; otherwise null arguments are
	// stored as given.
	assert siteString != null;
	assert codeString != null;
	assert dateString != null;
	iSiteString = siteString;
	iCodeString = codeString;
	iDateString = dateString;
	// Unlike the other three values, the platform is not checked, so the getter may return null.
	iPlatformString = platformString;
    }
    
    public License(String siteString, String codeString, String dateString)
    {
	assert siteString != null;
	assert codeString != null;
	assert dateString != null;
	iSiteString = siteString;
	iCodeString = codeString;
	iDateString = dateString;
	iPlatformString = null;
    }

    @Override
    public String getSiteString() {
	return iSiteString;
    }

    @Override
    public String getCodeString() {
	return iCodeString;
    }

    @Override
    public String getDateString() {
	return iDateString;
    }
    
    @Override
    public String getPlatformString() {
	return iPlatformString;
    }
    
    @Override
    public String toString() {
	StringBuilder b = new StringBuilder();
	
	// Null fields are skipped, and each of the first three fields appends its own separator. For
	// example, site "S", code "C", date "D" and no platform give "License [iSiteString=S,
	// iCodeString=C, iDateString=D, ]".
	b.append("License [");
	if (iSiteString != null) {
	    b.append("iSiteString=").append(iSiteString).append(", ");
	}
	if (iCodeString != null) {
	    b.append("iCodeString=").append(iCodeString).append(", ");
	}
	if (iDateString != null) {
	    b.append("iDateString=").append(iDateString).append(", ");
	}
	if (iPlatformString != null) {
	    b.append("iPlatformString=").append(iPlatformString);
	}
	b.append("]");
	return b.toString();
    }
}
