package se.melnenex.sicstus.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;

import se.melnenex.sicstus.preferences.Preferences;

/**
 * One kind of semantic highlighting. The reconciler hands each token to the highlightings in
 * priority order; the first enabled one whose {@link #consumes(SemanticToken)} answers true gives
 * the token its style. The style is read from the preferences under {@link #getPreferenceKey()}
 * (see {@link Preferences} for the derived keys).
 */
public abstract class SemanticHighlighting {

    /**
     * @return true if this highlighting applies to the token. It may set explicit regions on the
     *         token, which are then highlighted instead of the token itself.
     */
    public abstract boolean consumes(SemanticToken token);

    /** Base key of the style preferences of this highlighting. */
    public abstract String getPreferenceKey();

    public abstract String getDisplayName();

    /** Default foreground, or null for the editor's default. */
    public abstract RGB getDefaultDefaultForegroundTextColor();

    public abstract boolean isBoldByDefault();

    public abstract boolean isItalicByDefault();

    public abstract boolean isEnabledByDefault();

    /** Default background, or null for none. */
    public RGB getDefaultDefaultBackgroundTextColor() {
        return null;
    }

    /**
     * Style bits (SWT.BOLD, SWT.ITALIC, TextAttribute.UNDERLINE, TextAttribute.STRIKETHROUGH) of the
     * default style.
     */
    public int getDefaultDefaultTextAttributes() {
        int style = SWT.NORMAL;
        if (isBoldByDefault()) {
            style |= SWT.BOLD;
        }
        if (isItalicByDefault()) {
            style |= SWT.ITALIC;
        }
        return style;
    }

    /** Key of the preference that turns this highlighting on or off. */
    public String getEnabledPreferenceKey() {
        return Preferences.getEnabledKey(getPreferenceKey());
    }
}
