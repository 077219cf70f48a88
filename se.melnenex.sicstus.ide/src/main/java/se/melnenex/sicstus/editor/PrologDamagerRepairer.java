/*
 * Gives each Prolog partition a presentation that is rebuilt as a whole. Any change damages the
 * entire partition that contains it. Repair then covers that region with one style range whose
 * foreground and background are null, meaning the viewer's default colours.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.presentation.IPresentationDamager;
import org.eclipse.jface.text.presentation.IPresentationRepairer;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.swt.custom.StyleRange;

public class PrologDamagerRepairer
        implements IPresentationDamager, IPresentationRepairer
{

    protected IDocument fDocument;

    public PrologDamagerRepairer(ISharedTextColors colorManager,
            IPreferenceStore preferenceStore)
    {
    }

    public void setDocument(IDocument document)
    {
        fDocument = document;
    }

    // Implement IPresentationDamager
    public IRegion getDamageRegion(ITypedRegion partition,
            DocumentEvent event,
            boolean documentPartitioningChanged)
    {
        // The event's own extent is ignored, so every edit causes the full partition to be
        // repainted.
        return partition;
    }

    // Implement IPresentationRepairer
    public void createPresentation(TextPresentation presentation,
            ITypedRegion region)
    {
        // Null colours return the whole region to the default style, replacing any earlier styling
        // of it.
        StyleRange dummyStyleRange = new StyleRange(region.getOffset(),
                region.getLength(), null, null);
        presentation.addStyleRange(dummyStyleRange);
    }

}
