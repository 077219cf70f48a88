/*
 * Pairs a TextAttribute with an enabled flag; HighlightedPosition paints a disabled style as an
 * empty range. Equality and hash cover both fields, so styles built from equal attributes are
 * interchangeable as keys.
 */
package se.melnenex.sicstus.editor;

import java.util.Objects;

import org.eclipse.jface.text.TextAttribute;

public class HighlightingStyle {
    /**
     * Package-visible and not final: changing either field changes hashCode, so a style must not
     * be altered while it is used as a hash key.
     */
    TextAttribute textAttribute;

    boolean isEnabled;

    public HighlightingStyle(TextAttribute textAttribute, boolean isEnabled) {
        this.textAttribute = textAttribute;
        this.isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public TextAttribute getTextAttribute() {
        return textAttribute;
    }

    @Override
    public String toString() {
        return "HighlightingStyle ["
                + (textAttribute != null ? textAttribute : "")
                + (isEnabled ? "" : ", DISABLED")
                + "]";
    }

    @Override
    public int hashCode() {
        return Objects.hash(isEnabled, textAttribute);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        HighlightingStyle other = (HighlightingStyle)obj;
        return isEnabled == other.isEnabled && Objects.equals(textAttribute, other.textAttribute);
    }

}
