package se.melnenex.sicstus.views.toplevel;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.ISourceViewer;

/**
 * An annotation on toplevel output, with its hover text and the hyperlinks it offers.
 */
public class ToplevelAnnotation extends Annotation {

	public static final String TYPE = "se.melnenex.sicstus.toplevel.annotation";

	private final IHyperlink[] hyperlinks;

	public ToplevelAnnotation(String text, IHyperlink[] hyperlinks) {
		super(TYPE, false, text);
		this.hyperlinks = hyperlinks;
	}

	/** The hyperlinks of this annotation, or null when it has none. */
	public IHyperlink[] getHyperLinks(ISourceViewer sourceViewer, Position position) {
		return hyperlinks == null || hyperlinks.length == 0 ? null : hyperlinks.clone();
	}

	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		return getText();
	}
}
