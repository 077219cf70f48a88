/*
 * A document Position that also carries the HighlightingStyle it is painted with, and is turned
 * into an SWT StyleRange when the presentation is built. Offset and length are changed in place
 * through update as the document is edited. The three-argument update also revives a deleted
 * position.
 */
package se.melnenex.sicstus.editor;

import java.util.Objects;

import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;

final class HighlightedPosition extends Position {
    private HighlightingStyle style;

    public HighlightedPosition(int offset, int length, HighlightingStyle style, Object lock) {
        super(offset, length);
        this.style = style;
    }

    /**
     * Deleted positions never match. The style is compared by identity here, unlike equals, which
     * compares styles by value.
     */
    public boolean isEqual(int off, int len, HighlightingStyle highlighting) {
        if (this.isDeleted())
            return false;
        return getOffset() == off && getLength() == len && style == highlighting;
    }

    public StyleRange createStyleRange() {
        // A disabled style yields a zero-length range at the same offset, so nothing is painted.
        int len= 0;
        if (style.isEnabled())
            len= getLength();

        TextAttribute textAttribute = style.getTextAttribute();
        int style = textAttribute.getStyle();
        // Only the italic and bold bits become the font style; strikethrough and underline are
        // separate TextAttribute bits mapped to StyleRange flags. The local style shadows the
        // field from here on.
        int fontStyle = style & (SWT.ITALIC | SWT.BOLD);
        StyleRange styleRange= new StyleRange(getOffset(), len, textAttribute.getForeground(), textAttribute.getBackground(), fontStyle);
        styleRange.strikeout = (style & TextAttribute.STRIKETHROUGH) != 0;
        styleRange.underline = (style & TextAttribute.UNDERLINE) != 0;
        return styleRange;
    }

    public void update(int off, int len) {
        // Keeps the style and the deleted flag as they are.
        setOffset(off);
        setLength(len);
    }

    public void update(int off, int len, HighlightingStyle style) {
        setOffset(off);
        setLength(len);
        setHighlighting(style);
        // Clearing the flag lets a deleted marker be reused as a live position.
        isDeleted = false;
    }

    public HighlightingStyle getHighlighting() {
        return style;
    }

    void setHighlighting(HighlightingStyle style) {
        this.style = style;
    }

    @Override
    public String toString() {
        return "HighlightedPosition ["
                + offset
                + "+"
                + length
                + (isDeleted ? ", DELETED" : "")
                + (style != null ? (", " + style) : "")
                + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Combines Position's hash with the style's value hash, matching equals.
        result = prime * result + Objects.hash(style);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        HighlightedPosition other = (HighlightedPosition)obj;
        return Objects.equals(style, other.style);
    }

}
