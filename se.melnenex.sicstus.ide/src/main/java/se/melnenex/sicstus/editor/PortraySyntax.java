/*
 * Extends the scanner syntax with layout settings: an indenter, a line delimiter and limits on
 * blank lines. The static create methods take the syntax in force at the start of a document
 * region from the load unit model. They choose a line delimiter from the model, the document and
 * the region's text. They build the indenter on the given document, or on the model's contents
 * document when none is given.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Syntax;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

public class PortraySyntax extends Syntax {
    private final PrologIndenter iIndenter;
    private final String iLineDelimiter;
    
    /**
     * Both the indenter and the line delimiter must be non-null; the operator table and the two
     * flags go unchanged to the scanner syntax.
     */
    public PortraySyntax(PrologIndenter indenter, String lineDelimiter,
			 Operators operators, boolean strictISO, boolean legacyCharClassification) {
	super(operators, strictISO, legacyCharClassification);
	iIndenter = indenter;
	assert Utils.invariant(iIndenter != null);
	iLineDelimiter = lineDelimiter;
	assert Utils.invariant(iLineDelimiter != null);
	assert Utils.invariant(iIndenter != null);
    }

    /**
     * Copies the operators and both flags from an existing syntax, so the result scans exactly
     * like it while adding layout settings.
     */
    public PortraySyntax(Syntax syntax, PrologIndenter indenter, String lineDelimiter) {
	this(indenter, lineDelimiter,
	     syntax.getOperators(),
	     syntax.getStrictISO(), syntax.getLegacyCharClassification());
    }

    public static PortraySyntax
    create(PrologLoadUnitModel model, IDocument document, IRegion documentRegion)
	throws CoreException
    {
	assert Utils.invariant(model != null);
	assert Utils.expect(document != null);

	// Stays at Integer.MAX_VALUE when there is no document or the region is invalid, and that
	// value is then the offset passed to getSyntaxAt.
	int documentSyntaxOffet = Integer.MAX_VALUE;
	String source = null;

	if (document == null || !RegionUtils.isValid(documentRegion)) {
	    // no usable document region; keep the defaults
	} else {
	    documentSyntaxOffet = documentRegion.getOffset();
	    // A zero-length region, as built by the offset overload, yields no source text, so the
	    // delimiter is chosen without it.
	    if (documentRegion.getLength() > 0) {
		try {		
		    source = document.get(documentRegion.getOffset(), documentRegion.getLength());
		} catch (BadLocationException e) {
		    // A region outside the document is logged and then treated like an empty one, so
		    // creation still succeeds.
		    PluginLog.logError(e);
		    source = null;
		}
	    }
	}

	final String lineDelimiter = PrologCore.getDefaultLineDelimiter(model, document, source);
	final PortraySyntax syntax =
	    new PortraySyntax(model.getSyntaxAt(documentSyntaxOffet),
			      new PrologIndenter(document != null ? document
						 : model.getContentsDocument(), model),
			      lineDelimiter);

	return syntax;
    }

    public static PortraySyntax
    create(PrologLoadUnitModel model, IDocument document, int insertionOffset)
	throws CoreException
    {
	return create(model, document, new Region(insertionOffset, 0));
    }

    public PrologIndenter getIndenter() {
	return iIndenter;
    }

    public String getLineDelimiter() {
	return iLineDelimiter;
    }

    public int maximumNumberOfToplevelBlankLines() {
	return 2;
    }

    /* (non-Javadoc)
     * virtual, for mapping several blank lines to one blank line
     */
    public int maximumNumberOfBodyBlankLines() {
	return 1;
    }

    /* (non-Javadoc)
     * virtual, for putting indentation in front of blank body lines
     */
    public boolean indentBlankBodyLines() {
	return false;
    }

}
