/*
 * Supplies outline labels by asking each model element for its own image and label text. Any other
 * object falls back to the LabelProvider defaults.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

import se.melnenex.sicstus.core.model.PrologModelElement;

/**
 * Label provider for Prolog model elements.
 */
public class PrologModelLabelProvider extends LabelProvider
        implements IColorProvider {

    /**
     * Creates a new label provider.
     */
    public PrologModelLabelProvider() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Image getImage(Object anElement) {
        // The image comes from the element itself; this provider creates and disposes no images.
        if (anElement instanceof PrologModelElement) {
            final PrologModelElement element = (PrologModelElement) anElement;
            return element.getImage();
        }
        return super.getImage(anElement);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getText(Object anElement) {
        if (anElement instanceof PrologModelElement) {
            final PrologModelElement element = (PrologModelElement) anElement;
            return element.getLabel();
        }
        return super.getText(anElement);
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.jface.viewers.IColorProvider#getForeground(java.lang.Object
     * )
     */
    public Color getForeground(Object element) {
        // Returning null for both colors leaves the viewer's default foreground and background.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.jface.viewers.IColorProvider#getBackground(java.lang.Object
     * )
     */
    public Color getBackground(Object element) {
        return null;
    }
}
