package se.melnenex.sicstus.editor;

import java.util.ArrayList;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.scanner.TokenStream;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Abstract superclass for handlers that move the cursor forwards/backwards to
 * the start of the adjacent term in the given textual Prolog source file.
 *
 */
public abstract class GoToAdjacentTextElementHandler extends AbstractTextEditorHandler {
    protected static final boolean FORWARD = true;
    /**
     * Read by the timeout monitor that execute creates; the value is in milliseconds.
     */
    private static final long TIMEOUT_MS = 10000; // 10 secs

    private final boolean iForward;

    protected GoToAdjacentTextElementHandler(boolean FORWARD) {
        iForward = FORWARD;
    }

    /**
     * Returns true if and only if moves in the forward direction
     *
     * @return true if and only if moves in the forward direction
     */
    protected final boolean isForward() {
        return iForward;
    }

    /**
     * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
     */
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IProgressMonitor monitor = Utils.createTimeoutProgressMonitor(TIMEOUT_MS);
        // Ten ticks in all: run gets eight through split(8) and the other two are never reported.
        SubMonitor sm = SubMonitor.convert(monitor, 10);
        ITextEditor editor = getTextEditor(event, true);
        if (editor == null) return null;
        ITextSelection selection = getTextSelection(event, true);
        if (selection == null) return null;
        if (! isEnabled()) return null;
        IDocument document = HandlerUtil.getActiveDocument(event);
        /*
         * The model is optional. If not given, the document is scanned with
         * the default syntax.
         */
        PrologLoadUnitModel modelOrNull = HandlerUtil.getActiveTextModel(event);
        try {
            run(editor, document, modelOrNull, selection, sm.split(8));
        } catch (BadLocationException | CoreException e) {
            PluginLog.logError(e);
        }
        return null;
    }

    /**
     * Regions come in scan order, so they are sorted by offset. Forward goes to the first term
     * starting after the cursor, and backward to the last term starting before it. With terms at
     * 0, 20 and 45: from 20, forward goes to 45 and backward to 0; from 30, backward goes to 20.
     */
    protected void run(ITextEditor editor, IDocument document, PrologLoadUnitModel modelOrNull, ITextSelection selection, IProgressMonitor monitor) throws BadLocationException, CoreException {
        int offset = selection.getOffset();
        IRegion region;
        IRegion[] regions = getDocumentTermRegions(document, modelOrNull, monitor);
        if (regions != null) {
            region  = null;
            if (isForward()) {
                for (IRegion r : regions) {
                    // Strictly less, so a cursor already on a term's start moves on to the next
                    // term.
                    if (offset < r.getOffset()) {
                        region = r;
                        break;
                    }
                }
            } else {
                IRegion prev = null;
                for (IRegion r : regions) {
                    // Less or equal, so a cursor on a term's start goes to the previous term
                    // rather than staying.
                    if (offset <= r.getOffset()) {
                        region = prev;
                        break;
                    } else {
                        prev = r;
                    }
                }
                // Covers a cursor past the last term's start. When nothing lies before the cursor,
                // prev is still null and no move happens.
                if (region == null) region = prev;
            }
        } else {
            region = null;
        }
        if (region != null) {
            int newOffset = region.getOffset();
            boolean change = newOffset != offset;
            if (change) {
                editor.selectAndReveal(newOffset, 0);
            }
        }
    }

    /**
     * Returns the regions of the document's terms, or null if no document
     * is given.
     *
     * @param documentOrNull the IDocument to scan, or null
     * @param modelOrNull the PrologLoadUnitModel whose syntax to use for scanning, or null
     * @param monitor the progress monitor to use in case of time-consuming scanning
     * @return the regions of the document's terms, or null
     * @throws BadLocationException
     * @throws CoreException if the token stream could not be created
     *
     * @see PrologLoadUnitModel
     *
     */
    public static IRegion[] getDocumentTermRegions(IDocument documentOrNull, PrologLoadUnitModel modelOrNull, IProgressMonitor monitor) throws BadLocationException, CoreException {
        IRegion[] result;
        if (documentOrNull == null) {
            result = null; // no termRegions to offer
        } else {
            ArrayList<IRegion> termRegions = new ArrayList<IRegion>();
            // The total is the document length, and each term reports the distance from the
            // previous term's end. Terms ending at 12 and 30 report 12 and then 18.
            SubMonitor sm = SubMonitor.convert(monitor, documentOrNull.getLength());
            final TokenStream tokens = getDocumentTokenStream(documentOrNull, modelOrNull); // may throw CoreException
            int lastWorkOffset = 0;
            Token t;
            do {
                Token firstTokenOfTerm = tokens.getNext();
                Token prev = null;
                // TokenIDEnd ends a term, TokenIDEOF ends the token stream
                for (t = firstTokenOfTerm; t.getTokenId() != Scanner.TokenIDEnd && t.getTokenId() != Scanner.TokenIDEOF; t = tokens.getNext()) {
                    prev = t;
                }
                Token lastTokenOfTerm;
                // If the stream ends without a term end, the term stops at its last real token. If
                // the end-of-stream token comes first, prev is null and no region is added.
                if (t.getTokenId() == Scanner.TokenIDEOF) {
                    lastTokenOfTerm = prev;
                } else {
                    lastTokenOfTerm = t;
                }
                if (lastTokenOfTerm != null) {
                    // The region runs from the first token's start to the exclusive end of the
                    // term-ending token, so it includes that token.
                    IRegion termRegion = new Region(firstTokenOfTerm.getOffset(), lastTokenOfTerm.getExclusiveEnd() - firstTokenOfTerm.getOffset());
                    termRegions.add(termRegion);
                    // checkCanceled throws OperationCanceledException once the monitor is
                    // cancelled, which stops the scan.
                    sm.checkCanceled().worked(lastTokenOfTerm.getExclusiveEnd() - lastWorkOffset);
                    lastWorkOffset = lastTokenOfTerm.getExclusiveEnd();
                }
            } while (t.getTokenId() != Scanner.TokenIDEOF);
            // An empty document yields an empty array, not null; null is returned only for a null
            // document.
            result = termRegions.toArray(new IRegion[0]);
        }
        return result;
    }

    /**
     * Performs a lexical analysis of the given document and returns
     * the resulting token stream.  Uses the syntax of the given
     * modelOrNull if non-null, otherwise the default syntax.
     *
     * @param document the document to scan
     * @param modelOrNull the model whose syntax to use, or null
     * @return the token stream of the document
     * @throws CoreException
     */
    private static TokenStream getDocumentTokenStream(IDocument document, PrologLoadUnitModel modelOrNull) throws CoreException {
        TokenStream tokens;
        // Scans a copy of the whole text. Without a model, the builder's default syntax applies.
        Scanner.ScannerBuilder syntaxBuilder = Scanner.builder().withSource(document.get());
        if (modelOrNull != null) {
            syntaxBuilder = syntaxBuilder.withSyntax(modelOrNull.getSyntax());
        }
        Scanner scanner = syntaxBuilder.build();
        tokens = new TokenStream(scanner);
        return tokens;
    }

    /**
     * Returns the position (absolute offset) of the end of the given region
     * that lies nearest to the cursor position in the direction of this
     * Handler, or the cursor position itself if there is none.
     *
     * @param offset the position of the cursor
     * @param selection the given region or null
     * @return the new position (absolute offset)
     */
    public int nextPosition(int offset, IRegion selection) {
        // For region [10,25), forward from 5 gives 10, from 12 gives 25, and from 25 stays 25.
        // Backward from 30 gives 25, from 15 gives 10, and from 10 stays 10. The right end is
        // exclusive.
        int newOffset;
        if (selection == null) {
            newOffset = offset; // e.g end of file
        } else {
            final int leftEnd = selection.getOffset();
            final int rightEnd = RegionUtils.exclusiveEnd(selection);
            if (isForward()) { // forwards
                if (offset < leftEnd) {
                    newOffset = leftEnd;
                } else if (offset < rightEnd) {
                    newOffset = rightEnd;
                } else {
                    newOffset = offset; // e.g. at end of file
                }
            } else { // backwards
                if (rightEnd < offset) {
                    newOffset = rightEnd;
                } else if (leftEnd < offset) {
                    newOffset = leftEnd;
                } else {
                    newOffset = offset;
                }
            }
        }
        return newOffset;
    }
}
