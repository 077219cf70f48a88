/*
 * Base for refactorings that edit a load unit's text, holding a model, which must not be null, and
 * an editor. Helpers build an indenter over the editor's document and a PortraySyntax at an
 * offset. Another helper pads new clause text with line delimiters so that it sits on its own
 * lines, with the wanted empty lines around it.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * A refactoring for modifying source code, using logical info from a
 * PrologLoadUnitModel instance.
 * 
 */
public abstract class PrologModelModificationRefactoring extends PrologRefactoring {

    private final PrologLoadUnitModel iModel;
    private final PrologEditor iEditor;

    protected PrologModelModificationRefactoring(PrologLoadUnitModel model,
            PrologEditor editor) {
        assert Utils.invariant(model != null);
        this.iModel = model;
        this.iEditor = editor;
    }

    protected final PrologIndenter getIndenter() {
        IDocument document = getDocument(getEditor());
        assert Utils.expect(document != null);
        // When the editor has no provider or no input, an empty Document is used so that an
        // indenter is still returned.
        PrologIndenter indenter = new PrologIndenter(document != null ? document : new Document(),
                                          getModel());
        return indenter;
    }

    /**
     * Returns null when either the document provider or the editor input is missing.
     */
    private static IDocument getDocument(ITextEditor editor) {
        IDocumentProvider provider = editor.getDocumentProvider();
        IEditorInput input = editor.getEditorInput();
        if (provider == null || input == null) {
            return null;
        }
        IDocument document = provider.getDocument(input);
        return document;
    }

    protected final PortraySyntax getPortraySyntaxAt(int insertOffset)
    throws CoreException, PrologModelException {
        return PortraySyntax.create(getModel(), getModel().getContentsDocument(),
                insertOffset);
    }

    protected String ensureSurroundingLineBreaks(int clauseInsertOffset,
            int wantLinesBefore, String text, int wantLinesAfter)
    throws CoreException {
        boolean insertAtBOL = true;
        boolean insertAtEOL = true;
        int neededLinesBefore = 0;
        int neededLinesAfter = 0;
        try {
            int numberOfLines = getModel().getNumberOfLines();
            int line = getModel().getLineOfOffset(clauseInsertOffset);

            // Only the last line can lack a delimiter, and then only when it has text and the
            // insert is on it.
            boolean lineHasDelimiter = true;
            if (numberOfLines > 0) {
                int lastLine = numberOfLines - 1;
                IRegion lastLineInfo = getModel().getLineInformation(lastLine);
                if (lastLineInfo.getLength() > 0 && line == lastLine) {
                    lineHasDelimiter = false;
                }
            }

            IRegion lineInfo = getModel().getLineInformation(line);
            insertAtBOL = (clauseInsertOffset == lineInfo.getOffset());
            insertAtEOL = (clauseInsertOffset == RegionUtils.exclusiveEnd(lineInfo));
            if (insertAtEOL && !lineHasDelimiter) {
                // The insert follows the text of the last line, so the lines above do not count:
                // the break added below for a non-BOL insert ends that line, and the wanted empty
                // lines follow it.
                neededLinesBefore = wantLinesBefore;
                wantLinesBefore = 0;
            }
            if (wantLinesBefore > 0) {
                neededLinesBefore = Math.min(line, wantLinesBefore);
                for (int l = line - 1; neededLinesBefore > 0 && l >= 0; neededLinesBefore--, l--) {
                    if (getModel().getLineInformation(l).getLength() != 0) {
                        break;
                    }
                }
                assert Utils.invariant(neededLinesBefore >= 0);
            }
            if (wantLinesAfter > 0) {
                // Lines after the insert are counted from line + 1 up to the last line.
                neededLinesAfter = Math.min(numberOfLines - line, wantLinesAfter);
                for (int l = line + 1; neededLinesAfter > 0 && l < numberOfLines; neededLinesAfter--, l++) {
                    if (getModel().getLineInformation(l).getLength() != 0) {
                        break;
                    }
                }
                assert Utils.invariant(neededLinesAfter >= 0);
            }
        } catch (BadLocationException e) {
            PluginLog.logError(e);
        }
        // A mid-line insert needs one extra break to split the line. Text inserted inside a line
        // therefore gets at least one delimiter before it and one after it.
        if (!insertAtBOL) {
            neededLinesBefore++;
        }
        if (!insertAtEOL) {
            neededLinesAfter++;
        }

        // The delimiter comes from the portray syntax at the insert offset, so the added breaks
        // match the file.
        String lineDelimiter = getPortraySyntaxAt(clauseInsertOffset).getLineDelimiter();
        // Sizes the builder assuming delimiters of at most two characters; the builder grows if
        // they are longer.
        StringBuilder b = new StringBuilder(
                2 * neededLinesBefore + text.length() + 2 * neededLinesAfter);
        for (int i = 0; i < neededLinesBefore; i++) {
            b.append(lineDelimiter);
        }
        b.append(text);
        for (int i = 0; i < neededLinesAfter; i++) {
            b.append(lineDelimiter);
        }
        String newClauseText = b.toString();
        return newClauseText;
    }

    public final IPrologLoadUnitHandle getUnit() {
        return getModel().getUnit();
    }

    public final PrologLoadUnitModel getModel() {
        return iModel;
    }

    public IDocument getDocument() throws PrologModelException {
        return getModel().getContentsDocument();
    }

    public final PrologEditor getEditor() {
        return iEditor;
    }

}
