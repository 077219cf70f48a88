/*
 * Derives per-attribute preference keys from one base key by appending a suffix. Both the default
 * initializer and the highlighting page call these methods, so changing a suffix here changes the
 * stored key for both at once. Values previously saved under the old key would no longer be found.
 */
package se.melnenex.sicstus.preferences;

public class Preferences {
    
    public static String getFontKey(String prefKey) {
        return (prefKey + "_FONT");
    }
    public static String getForegroundKey(String prefKey) {
        return (prefKey + "_FOREGROUND");
    }
    public static String getBackgroundKey(String prefKey) {
        return (prefKey + "_BACKGROUND");
    }
    /**
     * This composes two suffixes, so base key K becomes K_BACKGROUND_ENABLED.
     */
    public static String getBackgroundEnabledKey(String prefKey) {
        return getEnabledKey(getBackgroundKey(prefKey));
    }
    
    public static String getBoldKey(String prefKey) {
        return (prefKey + "_BOLD");
    }
    public static String getItalicKey(String prefKey) {
        return (prefKey + "_ITALIC");
    }
    public static String getUnderlineKey(String prefKey) {
        return (prefKey + "_UNDERLINE");
    }
    public static String getStrikeThruKey(String prefKey) {
        return (prefKey + "_STRIKETHRU");
    }
    
    public static String getEnabledKey(String prefKey) {
	return (prefKey + "_ENABLED");	
    }
}
