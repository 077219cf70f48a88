/*
 * Runs the editor's indent and format-element commands for Prolog source. execute finds the editor
 * and selection, and run then takes one of two paths. A format-element request with portray
 * enabled goes to FormattingJob, which portrays each covered element and lays out stray tokens
 * into one TextEdit that is applied afterwards. Every other request re-indents whole lines: a
 * target visible indent is computed per line and only the leading whitespace is rewritten, in one
 * compound change. Both paths report where the caret should go, through fCaretOffset for indenting
 * and iNewCaretOffset for the job.
 */
package se.melnenex.sicstus.editor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentRewriteSession;
import org.eclipse.jface.text.DocumentRewriteSessionType;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.ILineTracker;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.core.IPrologLoadUnitHandle;
import se.melnenex.sicstus.core.IPrologProject;
import se.melnenex.sicstus.core.PrologCore;
import se.melnenex.sicstus.core.TermUtils;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.scanner.CSTNode;
import se.melnenex.sicstus.scanner.Operators;
import se.melnenex.sicstus.scanner.Parser;
import se.melnenex.sicstus.scanner.PrologTextItem;
import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Term;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.scanner.TokenStream;
import se.melnenex.sicstus.ui.utils.RegionUtils;
import se.melnenex.sicstus.utils.Utils;

/**
 * Handles the Indent command.
 * Lines are indented using the {@link PrologIndenter}. When formatting an element,
 * portray is used unless the preferences say that indentation should be used instead.
 */
public class IndentHandler extends AbstractTextEditorHandler {
    /**
     * Characters used to measure and rebuild leading whitespace; CR and LF appear only in the
     * assertion that a reused indent character is not a line break.
     */
    private static final char TAB = '\t';
    private static final char SPACE = ' ';
    private static final char CR = '\r';
    private static final char LF = '\n';

    /**
     * Budget handed to Utils.createTimeoutProgressMonitor for plain line indenting; a
     * format-element request that indents instead of portraying gets FORMAT_TIMEOUT.
     */
    private static final long INDENTER_TIMEOUT = 500L;

    private static final long FORMAT_TIMEOUT = 2000L;

    private static final boolean INCLUDE_RECOVERED = true;
    /**
     * Passed to getRegionInfos by the formatting job, so an info that carries only stray tokens is
     * collected and the scan goes on past it, instead of ending the collection there.
     */
    private static final boolean ALLOW_STRAYS = true;

    /**
     * Tracer called only inside assert statements, so its ENTER, EXIT and NESTING calls run only
     * when assertions are enabled.
     */
    private DebugTracer DEBUG = new DebugTracer();
    /**
     * Caret offset produced by the last command. run resets it to -1 before indenting,
     * indentLinesDoIt stores the tracked caret, and portrayFormatAll stores the job's caret; -1
     * means the caret is not moved afterwards.
     */
    private int fCaretOffset;
    
    private final boolean fIsTabAction = false;

    public IndentHandler() {
        assert Utils.noop();
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The plain command never formats an element; the protected overload takes that flag.
        return execute(event, false);
    }
        
    /**
     * Returns null in every case. It does nothing when there is no text editor, no text selection,
     * the handler is disabled, or validateEditorInputState rejects the input. getActiveSiteChecked
     * throws ExecutionException when the event has no active site, so the progress service passed
     * on is never looked up without a site.
     */
    protected Object execute(ExecutionEvent event, boolean formatElement) throws ExecutionException {
        ITextEditor editor = getTextEditor(event, true);
        if (editor == null) {
            return null;
        }
        ITextSelection selection = getTextSelection(event, true);
        if (selection == null) {
            return null;
        }

        if (!isEnabled() || !validateEditorInputState(editor)) {
            return null;
        }
        
        run(editor, selection, formatElement,
            org.eclipse.ui.handlers.HandlerUtil.getActiveSiteChecked(event).getService(IProgressService.class));
        return null;
    }

    /**
     * Formats the elements covered by the selection using portray.
     * Sets {@link #fCaretOffset}.
     */
    private void portrayFormatAll(ITextEditor editor, ITextSelection editorSelection, IProgressService progressService) {
        // All work needs a document, then a model. Without either, the command ends here without
        // touching the editor.
        final IDocument document = getDocument(editor); 
        if (null != document) {
            final PrologLoadUnitModel model;
            // Same model lookup as in run: the editor's own cached model when editor models are on
            // and the editor is a PrologEditor, otherwise the model cached for this document by
            // PrologLoadUnitModelManager, which may be absent.
            if (PrologEditor.useEditorModels() && editor instanceof PrologEditor) {
                model = ((PrologEditor)editor).getCachedModel();
            } else {
                model = PrologLoadUnitModelManager.tryGetCachedModel(document);
            }
            // FormattingJob asserts a non-null model, so without one no formatting happens at all.
            if (null != model) {
                assert DEBUG.ENTER("IndentHandler#portrayFormatAll");
                try {
                    // The job only reads the document and stores a TextEdit; the document is
                    // changed afterwards by applyEdits, back in this method, so the whole format
                    // is a single application of one edit.
                    final FormattingJob job = new FormattingJob(document, editorSelection, model);
                    final IProgressService ps;
                    if (progressService != null) {
                        ps = progressService;
                    } else {
                        // Falls back to the workbench progress service when the command handler
                        // did not pass one.
                        ps = PlatformUI.getWorkbench().getProgressService();
                    }
                    try {
                        // busyCursorWhile runs the job off the UI thread with a busy cursor and
                        // blocks until it finishes, so the job's fields are complete when
                        // applyEdits reads them.
                        ps.busyCursorWhile(job);
                        // applyEdits returns false when the job produced no edit, for example when
                        // nothing in the selection changed or the job was cancelled; the caret is
                        // then left alone.
                        if (job.applyEdits()) {
                            final int newCaretOffset = job.iNewCaretOffset;
                            // A negative value means no collapsed leaf edit covered the caret, so
                            // the caret stays wherever applying the edit left it.
                            if (newCaretOffset >= 0) {
                                this.fCaretOffset = newCaretOffset;
                                selectAndReveal(editor, newCaretOffset, 0);
                            }
                        } else {
                            assert Utils.noop();
                        }
                    } catch (InvocationTargetException | InterruptedException | CoreException | BadLocationException e) {
                        PluginLog.logError(e);
                    }
                } finally {
                    assert DEBUG.EXIT("IndentHandler#portrayFormatAll");
                }
            }
        }
    }

    /*
     * Collects the region infos covered by the selection into infos.
     * @return union of the element regions of the collected infos, or null if there is none
     */
    private static IRegion getRegionInfos(IRegion selectionRegion, IDocument document, PrologLoadUnitModel model,
            ArrayList<RegionInfo> infos, boolean allowStray, SubMonitor monitor)
                    throws BadLocationException, CoreException {
        
        // Walks the selection from left to right. Each round asks SelectElementHandler for the
        // next element or stray run at or after safeOffset, appends it to infos and moves
        // safeOffset past it. The walk ends when the selection is used up, no info is found, or an
        // info would not move the scan forward.
        SubMonitor sm = SubMonitor.convert(monitor, 1);

        
        // Everything before this offset is already covered by a collected info; it is also passed
        // to getRegionInfo as the point the lookup may start from.
        int safeOffset = 0;
        
        // Union of the clause-and-heading regions collected so far; stays null until the first
        // info with such a region is added.
        IRegion infosElementsRegion = null;

        final int selectionExclusiveEnd = RegionUtils.exclusiveEnd(selectionRegion);

        sm.setWorkRemaining(selectionRegion.getLength());

        while (true) {

            // Each lookup starts at the later of the selection start and the end of the last info.
            // Example: selection 10..40 and a first info ending at 25 give a second lookup region
            // of offset 25, length 15.
            final int regionStart = Math.max(safeOffset, selectionRegion.getOffset());
            
            // The test is strict, so an empty selection still gets one lookup, with a zero-length
            // region at the caret, and a caret at an element boundary can still find that element.
            if (selectionExclusiveEnd < regionStart) {
                assert Utils.noop();
                return infosElementsRegion;
            }

            // Work was sized to the selection length; each round splits off the part still ahead
            // of regionStart.
            sm.split(selectionExclusiveEnd - regionStart);
            
            // Copy of safeOffset taken before this round changes it.
            final int safeOffsetArg = safeOffset;
            
            final int infoExclusiveEnd;

            final RegionInfo info = SelectElementHandler.getRegionInfo(document, model, 
                    new Region(regionStart, selectionExclusiveEnd-regionStart),
                    safeOffsetArg, allowStray);
            // No element or strays left in the region, so the infos gathered so far are final.
            if (info == null) {
                return infosElementsRegion;
            }
            
            final IRegion infoFullRegion = info.getClauseAndHeadingRegionOrNull();
            
            // An info without a clause region is used only when strays are allowed and it carries
            // at least one stray token; its extent then ends with the last stray token.
            if (infoFullRegion == null) {
                if (!allowStray) {
                    assert Utils.tellme();
                    return infosElementsRegion;
                }

                final List<Token> strays;
                if (!info.isStray() || (strays = info.getStrayTokens()).isEmpty()) {
                    assert Utils.tellme();
                    return infosElementsRegion;
                }
                final Token lastStray = strays.get(strays.size() - 1);
                infoExclusiveEnd = RegionUtils.exclusiveEnd(lastStray);
            } else {
                infoExclusiveEnd = RegionUtils.exclusiveEnd(infoFullRegion);
            }
            
            // Rejects an info that ends at or before ground already covered; accepting it would
            // repeat the same lookup without end.
            if (safeOffset >= infoExclusiveEnd) {
                assert Utils.tellme();
                return infosElementsRegion;
            }
            infos.add(info);
            // For a stray-only info infoFullRegion is null and adds nothing to the union.
            // FormattingJob expects a null overall region exactly when the single info is a stray
            // one.
            infosElementsRegion = RegionUtils.union(infosElementsRegion, infoFullRegion);
            safeOffset = infoExclusiveEnd ;
        }
    }

    /**
     * Chooses between portray formatting and line indentation. Portray is used only for a
     * format-element request while the preference P_FORMAT_ELEMENT_USING_INDENT is off. Otherwise
     * the selected lines, or the element around an empty caret, are re-indented in one compound
     * change, and the selection or caret is updated afterwards.
     */
    private void run(final ITextEditor editor, ITextSelection editorSelection, boolean formatElement,
                     IProgressService progressService) {

        // The preference names the indent path, so portray is used when it is false or unset.
        final boolean usePortray = !Plugin.getDefault().getPreferenceStore().getBoolean("P_FORMAT_ELEMENT_USING_INDENT");
        final boolean portrayFormatElement = formatElement && usePortray;

        if (portrayFormatElement) {
            portrayFormatAll(editor, editorSelection, progressService);
            return;
        }

        ITextSelection selection = editorSelection;

        final IDocument document = getDocument(editor);
        if (document == null) {
            return;
        }

        assert DEBUG.ENTER("IndentHandler#run");
        
        try {
            
            // Get the model from the editor or from the cached models.
            final PrologLoadUnitModel model;
            // The model may be null; indenting still works without it, using default syntax and
            // the load unit of the editor input.
            if (PrologEditor.useEditorModels() && editor instanceof PrologEditor) {
                model = ((PrologEditor)editor).getCachedModel();
            } else {
                model = PrologLoadUnitModelManager.tryGetCachedModel(document);
            }
            
            final IPrologLoadUnitHandle unit;
            // The load unit is taken from the model when there is one, so the indenter sees the
            // same unit the model was built for.
            if (model != null) {
                unit = model.getUnit();
            } else {
                // Fall back to the load unit of the editor input
                final IEditorInput editorInput = editor.getEditorInput();
                unit = editorInput != null ? PrologLoadUnitModelManager.getLoadUnitHandle(editorInput) : null;
                assert Utils.expect(unit != null);
            }

            // If we're supposed to format an element
            // and no region is selected
            // select the element which the caret is located in.
            RegionInfo regionInfoTmp = null;
            IRegion elementRegionTmp = null;
            IRegion clauseAndHeadingRegionTmp = null;
            // Only a format-element request can widen the selection, and only when it is empty. A
            // non-empty selection is re-indented exactly as given, even for a format-element
            // request.
            if (formatElement) {
                int safeOffset = 0;
                IRegion selectionRegion = new Region(selection.getOffset(), selection.getLength());
                regionInfoTmp = SelectElementHandler.getRegionInfo(document, model, selectionRegion, safeOffset);
                // The clause-and-heading region becomes the new selection when it contains the
                // caret; otherwise a comment token that contains the caret, before the element's
                // code, is used.
                if (regionInfoTmp != null && selectionRegion.getLength() == 0) {
                    clauseAndHeadingRegionTmp = regionInfoTmp.getClauseAndHeadingRegionOrNull();
                    if (!RegionUtils.coveredBy(selectionRegion, clauseAndHeadingRegionTmp)) {
                        // Scans the info's tokens in order: whitespace is skipped, the first code
                        // token ends the search, and a comment containing the caret becomes the
                        // element, so formatting from inside a leading comment re-indents only
                        // that comment.
                        for (Token token : regionInfoTmp.getAllTokens()) {
                            if (!token.isComment()) {
                                if (!token.isWhitespace()) {
                                    assert Utils.noop();
                                    break;
                                } else {
                                    assert Utils.noop();
                                }
                            } else {
                                if (RegionUtils.coveredBy(selectionRegion, token)) {
                                    elementRegionTmp = token;
                                    break;
                                }
                            }
                        }
                    } else {
                        elementRegionTmp = clauseAndHeadingRegionTmp;
                    }
                    // This can happen in e.g. an empty file
                    if (elementRegionTmp != null) {
                        // Replaces the caret with the whole element; the line range below is then
                        // taken from the element.
                        selection = new TextSelection(document, elementRegionTmp.getOffset(), elementRegionTmp.getLength());
                    } else {
                        assert Utils.happens();
                    }
                }
            }
            
            final int off;
            final int len;
            off = selection.getOffset();
            len = selection.getLength();
            /*
             * Set a Position marking the end of the selection,
             * will be moved after modifications to document.
             */
            final Position end = new Position(off + len);
            // Reset before indenting so that, if indenting fails early, -1 stops the caret move.
            fCaretOffset = -1;
            try {
                document.addPosition(end);
            } catch (BadLocationException e) {
                PluginLog.logError(e);
                return;
            }
            // The caret to track is taken from the editor's own selection, not the widened one, so
            // the caret stays where the user had it inside the element.
            final int caretOffset = editorSelection.getOffset();
            
            final int firstLine = selection.getStartLine();
            final int nLines = selection.getEndLine() - firstLine + 1;
            final boolean multiLine = nLines > 1;

            final IProgressMonitor timeoutMonitor;
            // The monitor is handed to the indenter, which is expected to give up once the time
            // budget runs out; a format-element request gets the larger budget.
            if (formatElement) {
                timeoutMonitor = Utils.createTimeoutProgressMonitor(FORMAT_TIMEOUT);
            } else {
                timeoutMonitor = Utils.createTimeoutProgressMonitor(INDENTER_TIMEOUT);
            }
            SubMonitor sm = SubMonitor.convert(timeoutMonitor, 5);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // If more than one line is selected, indent all of these
                    // and highlight the entire processed region.
                    final IRewriteTarget target = editor.getAdapter(IRewriteTarget.class);
                    if (target != null) {
                        target.beginCompoundChange();
                    }
                    
                    try {
                        boolean hasChanged = false;
                        
                        // Each run builds a new indenter and syntax over the current document,
                        // model and unit.
                        PrologIndenter indenter = new PrologIndenter(document, model, unit);
                        String lineDelimiter = PrologCore.getDefaultLineDelimiter(model, document, null);
                        final PortraySyntax portraySyntax;
                        // With a model, the syntax active at the selection start is used, so
                        // operator declarations earlier in the file affect indentation. Without
                        // one, a fresh default operator table is used with strict ISO and legacy
                        // character classification both off.
                        if (model != null) {
                            portraySyntax = new PortraySyntax(model.getSyntaxAt(off),
                                                              indenter, lineDelimiter);
                        } else {
                            final boolean strictISO = false;
                            final boolean legacyCharClassification = false;
                            portraySyntax = new PortraySyntax(indenter, lineDelimiter, new Operators(1), strictISO, legacyCharClassification);
                        }
                        // indentLines changes the document and stores the tracked caret in
                        // fCaretOffset as a side effect; that value is read just below.
                        hasChanged = indentLines(document, off, caretOffset, firstLine,
                                                 nLines, portraySyntax, sm.split(1), model);
                        
                        // Determine selection start+length
                        final int selectionOffset;
                        final int selectionLength;
                        // A multi-line plain indent reselects the whole processed range, from the
                        // old start to the moved end position. A single line, or a formatted
                        // element, collapses the selection to the tracked caret.
                        if (multiLine && !formatElement) {
                            selectionOffset = off;
                            selectionLength = end.getOffset() - off;
                        } else {
                            selectionOffset = fCaretOffset;
                            selectionLength = 0;
                        }
                        // Skips selectAndReveal when the document did not change and the selection
                        // would be the same, and also when the caret is -1.
                        if (selectionOffset != -1 && (hasChanged 
                                                      || selectionOffset != off || selectionLength != len)) {
                            selectAndReveal(editor, selectionOffset, selectionLength);
                        }
                    } catch (BadLocationException e) {
                        /*
                         * Log and ignore
                         */
                        PluginLog.logError("Concurrent modification in IndentHandler", e);
                    } catch (CoreException e) {
                        PluginLog.logError(e);
                    } finally {
                        if (target != null) {
                            target.endCompoundChange();
                        }
                    }
                }
            };
            
            try {
                // Above 50 lines the work runs under a busy cursor on the editor's display; either
                // way it runs synchronously on the current thread.
                if (nLines > 50) {
                    // Indenting lots of lines? Change cursor to busy!
                    Display display = editor.getEditorSite().getWorkbenchWindow()
                        .getShell().getDisplay();
                    BusyIndicator.showWhile(display, runnable);
                } else {
                    runnable.run();
                }
            } finally {
                // make sure this gets removed
                document.removePosition(end);
            }

            } catch (BadLocationException e) {
                PluginLog.logError(e);
            } catch (CoreException e) {
                PluginLog.logError(e);
            } finally {
                assert DEBUG.EXIT("IndentHandler#run");
            }
    }

    /**
     * Same widening rule as in run: returns the clause-and-heading region when an empty selection
     * lies inside it, otherwise a comment token containing the caret before the first non-comment
     * token. It reads getTokens rather than getAllTokens and stops at any non-comment token,
     * whitespace included. Returns null for a non-empty selection or when nothing contains the
     * caret.
     */
    protected IRegion getElementRegionFromSelection(ITextSelection selection, IDocument document,
                                                    PrologLoadUnitModel model,
                                                    int safeOffset)
                                                            throws BadLocationException, CoreException {
        final Region selectionRegion = new Region(selection.getOffset(), selection.getLength());
        final RegionInfo regionInfo = SelectElementHandler.getRegionInfo(document, model, 
                selectionRegion, safeOffset);
        IRegion r = null;
        if (regionInfo != null && selectionRegion.getLength() == 0) {
            final IRegion clauseAndHeadingRegion = regionInfo.getClauseAndHeadingRegionOrNull();
            if (!RegionUtils.coveredBy(selectionRegion, clauseAndHeadingRegion)) {
                // Use a leading comment token covering the caret, if any
                for (Token token : regionInfo.getTokens()) {
                    if (token.isComment()) {
                        if (RegionUtils.coveredBy(selectionRegion, token)) {
                            r = token;
                            break;
                        }
                    } else {
                        break;
                    }
                }
            } else {
                r = clauseAndHeadingRegion;
            }
        }
        return r;
    }

    private static ReplaceData computeReplaceData(IDocument document 
                    , final int line, final int caretOffset
                    , final PortraySyntax syntax
                    , boolean multiLine
                    , final boolean isTabAction
                    , final IPrologProject project
                    , final PrologLoadUnitModel model
                    , final IProgressMonitor monitor
                    , IRegion safeBOLRegion)
            throws BadLocationException {
        // Computes how to replace the leading whitespace of one line: the range from line start to
        // the first non-whitespace character, or the whole line if blank, plus the whitespace
        // string that reaches the indenter's target column.
        final PrologIndenter indenter = syntax.getIndenter();
        final int tabWidth = indenter.getTabWidth();
        
        final IRegion currentLine = document.getLineInformation(line);
        final int lineOffset = currentLine.getOffset();
  
        int wsStart = lineOffset;
        
        // column to indent the line to.
        int indentColumn = indenter.computeIndentation(lineOffset, document, syntax, model, monitor, safeBOLRegion);
        // A negative column means the indenter could not decide; an empty range with an empty
        // string makes indentLine see no difference and leave the line alone.
        if (indentColumn < 0) {
            assert Utils.expect(indentColumn == -3);
            // Unable to determine correct indentation.
            return new ReplaceData(lineOffset,
                                   lineOffset, "");
        }
        final int lineExclusiveEnd = RegionUtils.exclusiveEnd(currentLine);
        // end of the existing indentation, -1 if the line is blank
        int end = -1;
        int limit = lineExclusiveEnd;
        for (int i = wsStart; i < limit; i++) {
            if (!Character.isWhitespace(document.getChar(i))) {
                end = i;
                break;
            }
        }

        // Visible column of the existing indentation.
        int tabOffset = 0;
        for (int i = lineOffset; i < lineExclusiveEnd; i++) {
            final char c = document.getChar(i);
            if (c == TAB) {
                tabOffset += remainingToNextTabColumn(tabOffset, tabWidth);
            } else if (c == SPACE || Character.isWhitespace(c)) { 
                tabOffset++;
            } else {
                break;
            }
        }

        // For a blank line the whole line is replaced, so trailing whitespace on it is rewritten
        // too.
        if (end == -1) {
            // Blank line
            end = lineExclusiveEnd;

            // In a multi-line indent, a blank line that does not hold the caret is set to column 0
            // unless indentEmptyLines allows indenting empty lines; as shown it never does.
            if (multiLine && (currentLine.getOffset() > caretOffset || caretOffset > RegionUtils.exclusiveEnd(currentLine))) {
                if (!indentEmptyLines(project)) {
                    indentColumn = 0;
                }
            }
        }
        
        // When the visible column is unchanged, the old whitespace characters are copied one for
        // one where possible, so a line that already looks right gets identical text and is not
        // edited.
        final boolean visibleIndentChange = indentColumn != tabOffset;

        // off walks the old whitespace, i counts the columns still to fill, and col is the visible
        // column reached so far; the replacement always covers the range from line start to end,
        // whatever off reaches.
        int off = lineOffset;
        int i = indentColumn;
        int col = wsStart - lineOffset;

        final List<Character> replace = new ArrayList<Character>(indentColumn);
        final boolean useSpacesForTabs = indenter.useSpacesForTabs();
        for (;;) {
            if (i <= 0) {
                break;
            }
            // While old whitespace remains: a kept space stays a space; other characters become
            // spaces when spaces-for-tabs is on; otherwise a tab is used when its whole stop fits
            // in the columns left, else a space.
            if (off < end) {
                // Reuse the existing whitespace characters unless the visible indent changes.
                final boolean reuseExistingIndentChars = !visibleIndentChange;
                final int existingChar;
                if (reuseExistingIndentChars) {
                    existingChar = document.getChar(off);
                    assert Utils.invariant(Character.isWhitespace(existingChar));
                    assert Utils.invariant(existingChar != CR && existingChar != LF);
                } else {
                    existingChar = -1;
                }
                if (existingChar == SPACE) {
                    replace.add(Character.valueOf(SPACE));
                    off++;
                    i--;
                    col++;
                } else if (existingChar != TAB && useSpacesForTabs) {
                    replace.add(Character.valueOf(SPACE));
                    off++;
                    i--;
                    col++;
                } else {
                    // Example with tab width 4, col 2 and 5 columns left: the tab needs 2 columns,
                    // fits, and brings col to 4 with 3 left.
                    final int tabEquivalentWidth = remainingToNextTabColumn(col, tabWidth);
                    if (tabEquivalentWidth <= i) {
                        replace.add(Character.valueOf(TAB));
                        off++;
                        i -= tabEquivalentWidth;
                        col += tabEquivalentWidth;
                    } else {
                        replace.add(Character.valueOf(SPACE));
                        off++;
                        i--;
                        col++;
                    }
                }
            } else {
                // Past the existing indentation, fill up with tabs and spaces.
                do {
                    int tabEquivalentWidth;
                    if (!useSpacesForTabs && (tabEquivalentWidth = remainingToNextTabColumn(col, tabWidth)) <= i) {
                        replace.add(Character.valueOf(TAB));
                        off++;
                        i -= tabEquivalentWidth;
                        col += tabEquivalentWidth;
                    } else {
                        replace.add(Character.valueOf(SPACE));
                        off++;
                        i--;
                        col++;
                    }
                } while (i > 0);
            }
            // A tab is only added when its width is at most i, so i never goes below zero.
            assert Utils.invariant(i >= 0);
        }
        
        char[] c = new char[replace.size()];
        for (int index = 0; index < c.length; index++) {
            c[index] = replace.get(index).charValue();
        }
        final String indent = new String(c);
        // Replacement range runs from line start to the exclusive end of the old indentation, or
        // to line end for a blank line.
        return new ReplaceData(lineOffset,
                               end, indent);
    }


    /**
     * Determines the number of columns to the next tab column
     * from the column given.
     * (column is the number of spaces from the beginning of the line)
     * @param column non-negative column
     * @param tabWidth positive tab width
     * @return number of columns, between 1 and tabWidth
     */
    public static int remainingToNextTabColumn(final int column, final int tabWidth) {
        // Example with tab width 4: from column 5 the remainder is 3, reaching column 8; from
        // column 8 it is a full 4. A tabWidth of 0 would make the modulo throw
        // ArithmeticException.
        final int remainingWidth = tabWidth - (column % tabWidth);
        assert Utils.invariant(remainingWidth > 0 && remainingWidth <= tabWidth);
        return remainingWidth;
    }

    /**
     * Indent the given number of lines, starting at line.
     * Also adjust caretOffset.
     * @return true if the document was changed
     * @throws BadLocationException 
     */
    private boolean indentLines(IDocument document, int offset, int caretOffset, int firstLine,
            int nLines, PortraySyntax syntax,
            IProgressMonitor monitor, PrologLoadUnitModel model) throws BadLocationException {
        // The caret is passed on by value; the tracked result reaches fCaretOffset through
        // indentLinesDoIt, not through this method's return value.
        final boolean multiLine = nLines > 1;
        boolean hasChanged = false;
        int effectiveCaretOffset = caretOffset;

        long st = System.nanoTime();
        IDocumentExtension4 document4 = null;
        DocumentRewriteSession rewriteSession = null;
        // A SEQUENTIAL rewrite session lets the document batch the many small replacements;
        // stopRewriteSession runs in finally so the session always ends, even when indenting
        // throws.
        if (document instanceof IDocumentExtension4) {
            document4 = (IDocumentExtension4)document;
            rewriteSession = document4.startRewriteSession(DocumentRewriteSessionType.SEQUENTIAL);
        }
        
        try {
            hasChanged = indentLinesDoIt(document, offset, firstLine, nLines, syntax, monitor, model,
                                         multiLine, effectiveCaretOffset);
        } finally {
            if (rewriteSession != null) {
                document4.stopRewriteSession(rewriteSession);
            }
        }
        final long nsec = System.nanoTime() - st;
        final long msec = nsec/1000000;

        // Slow runs are logged with their line count; nanoTime difference divided by one million
        // gives milliseconds.
        if (msec > 20) {
            PluginLog.logInfo("Indented " + nLines + " lines in " + msec + "ms");
        }
        
        return hasChanged;
    }

    protected boolean indentLinesDoIt(IDocument document, int offset, int firstLine/* inclusive */,
                                      int nLines, PortraySyntax syntax, 
                                      IProgressMonitor monitor, PrologLoadUnitModel model,
                                      boolean multiLine, int effectiveCaretOffset)
                                      throws BadLocationException {
        boolean hasChanged;
        {
            // A one-element array carries the caret in and out, so the static indenters can return
            // both the changed flag and the new caret.
            int[] effectiveCaretOffsetHolder = new int[] {effectiveCaretOffset};
            
            // The map-based indenter is used unless either legacy flag in PortrayedTermUtils asks
            // for the line-by-line one.
            final boolean useNewIndentLines = !PortrayedTermUtils.ObscureSetting.USE_LEGACY_INDENT_LINES
                    && !PortrayedTermUtils.USE_LEGACY_INDENT_LINES_OVERRIDE;
            
            if (useNewIndentLines) {
                // For a single line the caret jumps to the end of the new indentation whenever it
                // sat inside the old one; for several lines it keeps its visible column where
                // possible.
                final boolean moveCaret = !multiLine;
                hasChanged = indentLinesDoItVersion20211103(document, firstLine, nLines, syntax, monitor,
                                                            moveCaret, effectiveCaretOffsetHolder);
            } else {
                hasChanged = indentLinesDoIt(document, offset, firstLine, nLines, syntax, monitor,
                                             model, multiLine, DEBUG, false, effectiveCaretOffsetHolder);
            }
            effectiveCaretOffset = effectiveCaretOffsetHolder[0];
        }
        
        // The caret is stored even when nothing changed, so fCaretOffset then equals the caret
        // passed in.
        fCaretOffset = effectiveCaretOffset;
        return hasChanged;
    }

    /**
     * @return true if the document was changed
     * @throws BadLocationException
     */
    private static boolean indentLinesDoItVersion20211103(IDocument document, int firstLine/* inclusive */, int nLines,
                                                          PortraySyntax syntax, 
                                                          IProgressMonitor monitor,
                                                          boolean moveCaret,
                                                          int[] effectiveCaretOffsetHolder
                                                          )
                                                          throws BadLocationException {
        // force stays false in this method, so only moveCaret can make a caret inside the old
        // indent jump to the end of the new indent.
        boolean force = false;
        boolean hasChanged = false;
        // A null holder gives -1, which turns off all caret tracking below.
        int effectiveCaretOffset = (effectiveCaretOffsetHolder != null? effectiveCaretOffsetHolder[0] : -1);
        
        SubMonitor sm = SubMonitor.convert(monitor, nLines);

        // All target indents are computed first, without touching the document, and only then
        // applied.
        final Map<Integer, Integer> newDocumentVisibleIndent
                = indentLinesDoItVersion20211103(document, firstLine, nLines, syntax, sm);

        // Character view over the live document, used to measure old indents as lines are
        // replaced.
        final CharSequence text = new DocumentCharSequence(document);
        
        /*
         * Change indentation.
         */
        final PrologIndenter indenter = syntax.getIndenter();
        final int tabWidth = indenter.getTabWidth();
        
        final List<Map.Entry<Integer, Integer>> entries = new ArrayList<>(newDocumentVisibleIndent.entrySet());
        
        // Last line first, so that earlier offsets stay valid
        entries.sort(Collections.reverseOrder((e1, e2)->e1.getKey().compareTo(e2.getKey())));

        // Caret line and columns are measured once, before any edit. Because lines are edited from
        // the last upward, the caret line's start has not moved by the time it is edited.
        final int caretLine;
        final int caretColumn;
        final int caretVisibleColumn;
        if (effectiveCaretOffset >= 0) {
            caretLine = document.getLineOfOffset(effectiveCaretOffset);
            final IRegion info = document.getLineInformation(caretLine);
            final int bol = info.getOffset();
            caretColumn = effectiveCaretOffset - bol;
            caretVisibleColumn = PortrayedTermUtils.visibleColumnWidth(text, bol, effectiveCaretOffset, tabWidth);
        } else {
            caretVisibleColumn = -1;
            caretColumn = -1;
            caretLine = -1;
        }

        for (final Map.Entry<Integer, Integer> e : entries) {
            final int line = e.getKey();
            final int newVisualIndent = e.getValue();
            
            final IRegion info = document.getLineInformation(line);
            final int bol = info.getOffset();
            
            final int lineExclusiveEnd = RegionUtils.exclusiveEnd(info);
            // Only lines whose visible indent differs are rewritten; a line whose indent merely
            // uses other tab and space characters for the same width is left as is.
            final int oldVisualIndent = PortrayedTermUtils.visibleIndent(text, bol, lineExclusiveEnd, tabWidth);
            if (newVisualIndent != oldVisualIndent) {
                final int indentOffset = PortrayedTermUtils.skipWhitespace(text, bol, lineExclusiveEnd);
                final int oldIndentLength = indentOffset - bol;

                final String indentString = indenter.indentString(newVisualIndent);
                if (effectiveCaretOffset >= 0) {
                    // delta is the change in character count of the indent. Edited lines above the
                    // caret line shift the caret by it; lines below it do not affect the caret
                    // offset.
                    final int delta = indentString.length() - oldIndentLength;
                    if (line < caretLine) {
                        effectiveCaretOffset += delta;
                    } else if (line == caretLine) {
                        // Caret at or inside the old indent. Example: old indent of two spaces,
                        // caret at column 1, new indent of four spaces, moveCaret false: 4 exceeds
                        // 1 and 1 is not the old width 2, so the caret stays at column 1 of the
                        // new indent. A caret at column 2, the end of the old indent, goes to the
                        // end of the new one.
                        if (caretColumn <= oldIndentLength) {
                            if (force||moveCaret) {
                                effectiveCaretOffset = bol + indentString.length();
                            } else if (newVisualIndent > caretVisibleColumn && caretVisibleColumn != oldVisualIndent) {
                                int newCaretColumn = indentString.length();
                                // Finds the character index in the new indent whose visible column
                                // matches the caret's; if a tab straddles that column no index
                                // matches, and the caret goes to the end of the indent.
                                for (int i = 0, c; i < indentString.length(); i += Character.charCount(c)) {
                                    c = indentString.codePointAt(i);
                                    final int visibleColumn = PortrayedTermUtils.visibleColumnWidth(indentString, 0, i, tabWidth);
                                    if (visibleColumn == caretVisibleColumn) {
                                        newCaretColumn = i;
                                        break;
                                    }
                                }
                                effectiveCaretOffset = bol + newCaretColumn;
                            } else {
                                effectiveCaretOffset = bol + indentString.length();
                            }
                        } else {
                            // Caret after the indent keeps its place in the line's text by
                            // shifting with the indent's length change.
                            effectiveCaretOffset += delta;
                        }
                    }
                }
                        
                // Replaces only the old leading whitespace; the rest of the line is not touched.
                document.replace(bol, oldIndentLength, indentString);
                hasChanged = true;
            }
        }
        if (effectiveCaretOffset >= 0) {
            // The assertion states that an unchanged document leaves the caret where it was.
            assert Utils.invariant(hasChanged || effectiveCaretOffsetHolder[0] == effectiveCaretOffset);
            effectiveCaretOffsetHolder[0] = effectiveCaretOffset;
        }
        
        return hasChanged;
    }
    
    /**
     * Compute the indentation of the given number of lines, starting at line.
     * 
     * @return new visible indentation for each document line in range
     * @throws BadLocationException
     */
    private static Map<Integer, Integer> indentLinesDoItVersion20211103(IDocument document, int firstLine/* inclusive */, int nLines,
            PortraySyntax syntax, IProgressMonitor monitor) throws BadLocationException {
        // Computes target visible indents for lines firstLine to firstLine + nLines - 1 without
        // editing. Each round tokenises a safe region around the current line, lets computeIndent
        // return indents for the lines of that region, keeps those in range and jumps ahead, so
        // one region serves many lines.
        SubMonitor sm = SubMonitor.convert(monitor, nLines);
        
        final boolean legacyCharClassification = syntax.getLegacyCharClassification();
        
        // safeBOL is a position just outside a term which is safe to indent from.
        int safeBOL1 = 0;
        // The start and end of the previous safe region are the hints for the next one; before any
        // region exists they are the document start and length.
        int safeBOL2 = document.getLength();

        Map<Integer, Integer> newDocumentVisibleIndent = new LinkedHashMap<Integer, Integer>();
        final int lastLineExclusive = firstLine + nLines;
        int line = firstLine;
        while(line < lastLineExclusive) {

            final IRegion lineInfo = document.getLineInformation(line);
            
            final int lineOffset = lineInfo.getOffset();

            // Get a suitable safeBOLRegion which we're allowed to
            //   tokenise from, taking the previous position into account.
            final int safeBOL = maxSafeBOL(safeBOL1, safeBOL2, lineOffset);
            
        
            assert Utils.invariant(safeBOL <= lineOffset);
            // The region returned starts at or before the current line, so the line can be indexed
            // relative to the region's first line below.
            final IRegion safeBOLRegion = PrologIndenter.getSafeBOLRegion(lineOffset, document, safeBOL, legacyCharClassification);
            assert Utils.invariant(safeBOLRegion.getOffset() <= document.getLength());
            
            final int safeBOL1Line;
            {
                // This region's bounds become the hints that maxSafeBOL weighs for the next round.
                safeBOL1 = safeBOLRegion.getOffset();
                safeBOL2 = RegionUtils.exclusiveEnd(safeBOLRegion);
                safeBOL1Line = document.getLineOfOffset(safeBOL1);
            }
            
            final String safeBolRegionText = document.get(safeBOLRegion.getOffset(),
                                                 safeBOLRegion.getLength());
            // Line numbers from this tracker are relative to the region's first line,
            // safeBOL1Line.
            final ILineTracker lineTracker = PortrayedTermUtils.lineTracker(safeBolRegionText);
            final int n = lineTracker.getNumberOfLines();

            // Iterate over the safe region, as much as needed.
            assert Utils.invariant(line >= safeBOL1Line);
            final IRegion info1 = lineTracker.getLineInformation(line - safeBOL1Line);
            final IRegion info2 = lineTracker.getLineInformation(Math.min(n, lastLineExclusive - safeBOL1Line) - 1);
            IRegion limitRegion = new Region(info1.getOffset(), RegionUtils.exclusiveEnd(info2) - info1.getOffset());
            String s = null;
            assert Utils.ignore(s = safeBolRegionText.substring(limitRegion.getOffset(), RegionUtils.exclusiveEnd(limitRegion)));
            assert Utils.ignore(s);
            // A limit equal to the whole region text is dropped, and null then means no limit.
            if (limitRegion.getLength() == safeBolRegionText.length()) {
                assert Utils.invariant(limitRegion.getOffset() == 0);
                limitRegion = null;
            }

            // Compute the new indentation level for each line
            final Map<Integer, Integer> newVisibleIndent
                    = PortrayedTermUtils.computeIndent(PortrayedTermUtils.LimitedString.create(safeBolRegionText, limitRegion), lineTracker, syntax, sm.split(1));
            // Without a result no further lines are computed; lines lacking an entry are not
            // changed by the caller.
            if (newVisibleIndent == null) {
                break;
            }
            
            for (final Map.Entry<Integer, Integer> e : newVisibleIndent.entrySet()) {
                // Region-relative line numbers are turned into document lines, and lines of the
                // region outside the requested range are dropped.
                final int documentLine = safeBOL1Line + e.getKey();
                
                if (firstLine<= documentLine && documentLine < firstLine + nLines) {
                    newDocumentVisibleIndent.put(documentLine, e.getValue());
                }
            }

            line = Math.max(line + 1, 
                            safeBOL1Line + (n - 1));
        }

        return newDocumentVisibleIndent;
    }

    /**
     * If one of them is usable, use it.
     * If both are usable, use the greatest of them (so as to limit scanner resource consumption).
     * If neither is usable, use 0.
     * @return the safe beginning of line to tokenise from
     */
    private static int maxSafeBOL(final int safeBOL1, final int safeBOL2, final int lineOffset) {
        // Example: hints 100 and 300. A line at 250 gets 100, since 300 lies past it; a line at
        // 400 gets 300; a line at 50 gets 0, the document start.
        final int minSafeBOL = Math.min(safeBOL1, safeBOL2);
        final int maxSafeBOL = Math.max(safeBOL1, safeBOL2);
        final int safeBOL;
        if (maxSafeBOL >= 0 && maxSafeBOL <= lineOffset) {
            // max
            safeBOL = maxSafeBOL;
        } else if (minSafeBOL >= 0 && minSafeBOL <= lineOffset) {
            // min
            safeBOL = minSafeBOL;
        } else {
            // 0
            safeBOL = 0;
        }
        return safeBOL;
    }
    
    /**
     * @return true if the document was changed
     */
    private static boolean indentLinesDoIt(IDocument document, int offset, int firstLine/* inclusive */, 
                                           int nLines, PortraySyntax syntax, IProgressMonitor monitor, PrologLoadUnitModel model,
                                           boolean multiLine,  DebugTracer DEBUG, boolean isTabAction, int[] effectiveCaretOffsetHolder
                                           )
            throws BadLocationException {
        // Line-by-line indenter: each line is computed and written at once, so the caret and both
        // safe region hints must be shifted by that line's length change before the next line.
        int effectiveCaretOffset = effectiveCaretOffsetHolder[0];
        SubMonitor sm = SubMonitor.convert(monitor, nLines);
        
        // safeBOL is a position just outside a term which is safe to indent from.
        int safeBOL1 = 0;
        int safeBOL2 = document.getLength();

        boolean hasChanged = false;
        
        final boolean legacyCharClassification = (model != null) ? model.getLegacyCharClassification() : false;
        
        for (int i = 0; i < nLines; i++) {
            final int line = firstLine + i;

            
            assert DEBUG.NESTING("Calling indentLine(line==" + line + ", offset==" + offset
                                 + ", effectiveCaretOffset==" + effectiveCaretOffset + ")");
            final IRegion lineInfo = document.getLineInformation(line);
            
            final int lineOffset = lineInfo.getOffset();

            // Get a suitable safeBOLRegion which we're allowed to
            //   tokenise from, taking the previous position into account.
            final int safeBOL = maxSafeBOL(safeBOL1, safeBOL2, lineOffset);
            
        
            assert Utils.invariant(safeBOL <= lineOffset);
            final IRegion safeBOLRegion;
            // The previous region is reused while it still holds this line and neither bound
            // touches the document start or end; otherwise PrologIndenter supplies a new region
            // and its bounds become the new hints.
            if (safeBOL1 > 0 && safeBOL1 <= lineOffset && lineOffset < safeBOL2 && safeBOL2 < document.getLength()) {
                assert Utils.noop();
                safeBOLRegion = new Region(safeBOL1, safeBOL2 - safeBOL1);
                assert Utils.invariant(safeBOLRegion.getOffset() <= document.getLength());
            } else {
                safeBOLRegion = PrologIndenter.getSafeBOLRegion(lineOffset, document, safeBOL, legacyCharClassification);
                assert Utils.invariant(safeBOLRegion.getOffset() <= document.getLength());
                safeBOL1 = safeBOLRegion.getOffset();
                safeBOL2 = RegionUtils.exclusiveEnd(safeBOLRegion);
            }

            // indentLine writes the new indent into the document immediately, so later lines are
            // computed against the updated text.
            final Indent indent = indentLine(document
                    , line, effectiveCaretOffset
                    , syntax, model
                    , multiLine, isTabAction
                    , sm.split(1)
                    , safeBOLRegion
            );
            {
                final int delta;
                // Positive when the new indent is longer than the old one, negative when shorter,
                // zero when the line was left alone.
                delta = indent.iIndent - indent.iLength;
                final int indentOffset;
                indentOffset = indent.iOffset;
                {
                    assert Utils.expect(indentOffset == lineOffset);
                    if (!indent.isNoOp()) {
                        hasChanged = true;
                    
                        // The line info was read before the edit. A caret before this line is
                        // unaffected, a caret after the line moves by delta, and a caret inside
                        // the line is handled below.
                        if (effectiveCaretOffset < lineOffset) {
                            assert Utils.noop();
                        } else if (RegionUtils.inclusiveEnd(lineInfo) < effectiveCaretOffset) {
                            effectiveCaretOffset += delta;
                        } else {
                            final int effectiveCaretColumn = (effectiveCaretOffset - lineInfo.getOffset());
                            assert Utils.ignore(effectiveCaretColumn);
                            // Since the indent starts at the line start, a caret on this line is
                            // either after the old indent and shifts by delta, or inside or at the
                            // end of it and moves to the end of the new indent.
                            if (effectiveCaretOffset < indentOffset) {
                                // not in indented region
                                assert Utils.noop();
                            } else if (RegionUtils.inclusiveEnd(indentOffset, indent.iLength) < effectiveCaretOffset) {
                                // in line, but not in indent
                                effectiveCaretOffset = effectiveCaretOffset + delta;
                            } else {
                                // in indent
                                effectiveCaretOffset = indentOffset + indent.iIndent;
                            }
                        }
                    }

                    {
                        {
                            // A region start lying after this line's start is moved by delta so it
                            // keeps pointing at the same text; if the replaced whitespace reached
                            // it, the hint falls back to 0.
                            final boolean ooMinus = safeBOL1 > indentOffset;
                            if (ooMinus && delta != 0) {
                                assert Utils.unexpected();
                                assert Utils.invariant(indentOffset < safeBOL1 && delta != 0);
                                boolean leftOfLastNontrivial = indentOffset + indent.iLength < safeBOL1;
                                if (leftOfLastNontrivial) {
                                    safeBOL1 += delta;
                                } else {
                                    assert Utils.unexpected();
                                    safeBOL1 = 0;
                                }
                            } else {
                                assert Utils.noop();
                            }
                        }
                        {
                            // The region end is moved the same way; if the replaced whitespace ran
                            // past it, it falls back to the start hint.
                            final boolean ooPlus = safeBOL2 > indentOffset;
                            if (ooPlus && delta != 0) {
                                assert Utils.invariant(indentOffset < safeBOL2 && delta != 0);
                                boolean leftOfLastNontrivial = indentOffset + indent.iLength <= safeBOL2;
                                if (leftOfLastNontrivial) {
                                    safeBOL2 += delta;
                                } else {
                                    assert Utils.unexpected();
                                    // Fall back to safeBOL1.
                                    safeBOL2 = safeBOL1;
                                }
                            } else {
                                assert Utils.expect(safeBOL2 >= indentOffset);
                            }
                        }
                    }
                
                }
            }
        }
        
        // The caret is written back once, after all lines.
        effectiveCaretOffsetHolder[0] = effectiveCaretOffset;
        return hasChanged;
    }

    /**
     * Replaces the indentation of the given line, if it differs from the computed one.
     */
    private static Indent indentLine(IDocument document, int line, int caretOffset, PortraySyntax syntax,
                                     PrologLoadUnitModel model, boolean multiLine, boolean isTabAction,
                                     IProgressMonitor monitor, IRegion safeBOLRegion)
            throws BadLocationException {
        // getPrologProject returns null as shown; the project is only handed to indentEmptyLines.
        final IPrologProject project = getPrologProject();
        final ReplaceData data = computeReplaceData(document, line, caretOffset, syntax, multiLine, isTabAction,
                                                    project, model, monitor, safeBOLRegion);
        final int lineOffset = data.getLineOffset();
        final String indent = data.iIndentString;
        final int end = data.iEnd;
        final int offset = data.iOffset;
        final int length = end - offset;
        final String currentIndent = document.get(offset, length);
        // The line is replaced only when the text differs, not merely the width, so an indent with
        // identical characters causes no edit and no undo entry.
        if (!indent.equals(currentIndent)) {
            document.replace(offset, length, indent);
            return new Indent(lineOffset, offset, length, indent);
        }
        // Zero length and empty indent mark the line as unchanged for isNoOp.
        return new Indent(lineOffset, offset, 0, "");
    }

    /*
     * A section of a single line whitespace (spaces or tabs)
     * and its replacement, may be a simple whitespace string.
     */
    private static final class ReplaceData {

        /**
         * Whitespace to put in place of the range from iOffset to iEnd.
         */
        public final String iIndentString;
        /**
         * Always the line start, which is why getLineOffset returns it.
         */
        public final int iOffset;
        /**
         * Exclusive end of the old indentation, or the line end for a blank line.
         */
        public final int iEnd;

        public ReplaceData(int offset, int end, String indentString) {
            iIndentString = indentString;
            iEnd = end;
            iOffset = offset;
        }
        
        public int getLineOffset() {
            return iOffset;
        }
    }

    private static final class Indent {
        /**
         * Document offset
         */
        private final int iOffset;
        /**
         * Number of old whitespace characters
         */
        private final int iLength;
        /**
         * Length in new whitespace characters
         */
        private final int iIndent;

        /**
         * @param lineOffset (document offset of the line containing iOffset)
         * @param offset Document offset
         * @param length a.k.a. {@link #iLength} Number of old whitespace characters
         * @param indent replacement whitespace
         */
        public Indent(int lineOffset, int offset, int length, String indent) {
            // The assertion requires the indent to start inside its line and the old length to be
            // non-negative.
            assert Utils.invariant(lineOffset <= offset) && Utils.invariant(length >= 0);
            this.iOffset = offset;
            this.iLength = length;
            this.iIndent = indent.length();
        }
        /**
         * True only when nothing was removed and nothing inserted, as for lines indentLine left
         * unchanged.
         */
        public boolean isNoOp()
        {return 0 == iLength && 0 == iIndent;}
    }

    /**
     * Returns null; computeReplaceData passes it only to indentEmptyLines, which does not read it.
     */
    private static IPrologProject getPrologProject() {
        return null;
    }

    /**
     * Returns false in every case, so blank lines that do not hold the caret are reset to column 0
     * in a multi-line indent.
     */
    private static boolean indentEmptyLines(IPrologProject project) {
        return false;
    }

    // ------------------------------------------------------------------------
    // Position matching helpers
    // ------------------------------------------------------------------------
    protected Token preToken(final int offset, Token t, Token currentToken) {
        // Reducer for the last token starting at or before offset: called once per token with the
        // best so far, it takes t when t starts no earlier than the current choice. A token
        // starting exactly at offset does not replace a choice that is already set.
        if (t.getOffset() <= offset) {
            if (currentToken == null) {
                currentToken = t;
            } else if (t.getOffset() == offset) {
                assert Utils.expect(currentToken.getOffset() < offset);
            } else if (currentToken.getOffset() <= t.getOffset()) {
                currentToken = t;
            }
        } else {
            assert Utils.noop();
        }
        return currentToken;
    }

    protected Token postToken(final int offset, Token t, Token currentToken) {
        // Reducer for the first valid token starting at or after offset; a strictly smaller start
        // wins, so on equal starts the token seen first is kept.
        if (offset <= t.getOffset() && (currentToken == null || t.getOffset() < currentToken.getOffset())
            && (RegionUtils.isValid(t))) {
            return t;
        } else {
            return currentToken;
        }
    }

    protected CSTNode preCST(int offset, CSTNode t, CSTNode currentToken) {
        // Reducer for the node ending at or before offset whose end is latest; on equal ends the
        // node seen later wins.
        int exclusiveEnd = RegionUtils.exclusiveEnd(t.getOffset(), t.getLength());
        if (exclusiveEnd <= offset && (currentToken == null
                                       || RegionUtils.exclusiveEnd(currentToken.getOffset(), currentToken.getLength()) <= exclusiveEnd)) {
            currentToken = t;
        }
        return currentToken;
    }
    
    protected CSTNode postCST(int offset, CSTNode t, CSTNode currentToken) {
        // Takes t only while no node is chosen yet, so the first node in call order that starts at
        // or after offset is kept.
        if (currentToken == null
            && offset <= t.getOffset() && (currentToken == null || t.getOffset() <= currentToken.getOffset())) {
            currentToken = t;
        }
        return currentToken;
    }

    public static String portrayElementRegion(IDocument document, IRegion elementRegion, PrologLoadUnitModel model,
                                              IProgressMonitor monitor)
    throws CoreException {
        // Public entry point: portrays the whole element, with the syntax in force at its region
        // and no limit region.
        final PortraySyntax portraySyntax = PortraySyntax.create(model, document, elementRegion);
        final IRegion ilimitRegion = null;
        return portrayElementRegion(document, elementRegion, ilimitRegion, portraySyntax, model, monitor);
    }
    /**
     * Portrays the element in <code>elementRegion</code>.
     * 
     * @return the portrayed text, or null if the element could not be read
     *         or the portrayed text does not read back as an equivalent term
     */
    private static String portrayElementRegion(IDocument document, IRegion elementRegion, IRegion ilimitRegion,
            PortraySyntax portraySyntax, PrologLoadUnitModel model, IProgressMonitor monitor)
            throws CoreException {
        // Reads the element, portrays it, then reads the portrayed text back. The text is returned
        // only when the two terms are equivalent by TermUtils.equivalent; otherwise null is
        // returned and the source is logged. The three ticks are the first read, the portray and
        // the second read.
        SubMonitor sm = SubMonitor.convert(monitor, 3);

        // The element has an implicit end of line if it ends the document or the line of its last character.
        final boolean implicitEOL;
        // The element ends at an implicit line end when it reaches the document end or ends
        // exactly at the end of the line holding its last character. Example: "foo." followed by "
        // % note" on the same line is not an implicit line end.
        if (document.getLength() <= RegionUtils.exclusiveEnd(elementRegion)) {
            implicitEOL = true;
        } else {
            IRegion inclusiveEndLineInfo = null;
            try {
                inclusiveEndLineInfo = document.getLineInformationOfOffset(RegionUtils.inclusiveEnd(elementRegion));
            } catch (BadLocationException e) {
                PluginLog.logError(e);
            }
            if (inclusiveEndLineInfo != null) {
                if (RegionUtils.exclusiveEnd(elementRegion) == RegionUtils.exclusiveEnd(inclusiveEndLineInfo)) {
                    implicitEOL = true;
                } else {
                    implicitEOL = false;
                }
            } else {
                assert Utils.unexpected();
                implicitEOL = false;
            }
        }

        String tmp;
        try {
            tmp = document.get(elementRegion.getOffset(), elementRegion.getLength());
        } catch (BadLocationException e) {
            PluginLog.logError(e);
            tmp = null;
        }
        final String source = tmp;

        final IRegion limitRegion;
        // The limit is cut to the element and made relative to the element's start. Example:
        // element at 100 with length 50 and limit 120 with length 10 give the relative limit 20
        // with length 10. A null intersection means nothing of the element is selected, and
        // nothing is portrayed.
        if (source != null && ilimitRegion != null) {
            IRegion limitRegion2 = RegionUtils.intersection(elementRegion, ilimitRegion);
            if (limitRegion2 != null) {
                assert Utils.invariant(limitRegion2.getOffset() >= elementRegion.getOffset());
                limitRegion = new Region(limitRegion2.getOffset()-elementRegion.getOffset(), limitRegion2.getLength());
            } else {
                return null;
            }
        } else {
            limitRegion = null;
        }

        // This scanner also tokenises layout, unlike the one that reads the portrayed text back.
        Scanner scanner = Scanner.builder().withTokenizeLayout().withSyntax(portraySyntax).
                                                     withSource(source)
                .build();
        TokenStream tokenStream = new TokenStream(scanner);
        Parser parser = new Parser(tokenStream, portraySyntax);
        // Only the first Prolog text item is read, so the region is treated as a single element.
        PrologTextItem readItem = parser.nextPrologTextItem(sm.split(1));
        final Term originalTerm;
        if (readItem != null) {
            originalTerm = readItem.getTerm(false);
        } else {
            assert Utils.tellme();
            return null;
        }
        if (originalTerm != null) {
            final String portrayedElementString = PortrayedTermUtils.portrayElement(source, limitRegion, model,
                                                                           portraySyntax,
                                                                           implicitEOL,
                                                                           sm.split(1));
            boolean hasValidResultTerm = false;

            // The portrayed text is read with the same syntax, so operators resolve the same way
            // in both terms.
            Scanner scanner1 = Scanner.builder().withSyntax(portraySyntax).
                                                      withSource(portrayedElementString)
            .build();
            TokenStream tokenStream1 = new TokenStream(scanner1);
            Parser parser1 = new Parser(tokenStream1, portraySyntax);
            PrologTextItem tmpReadItem = parser1.nextPrologTextItem(sm.split(1));
            Term resultTerm;
            if (tmpReadItem != null
                    && (resultTerm = tmpReadItem.getTerm(false)) != null) {
                    hasValidResultTerm = TermUtils.equivalent(
                            originalTerm,
                            resultTerm);
            } else {
                assert Utils.unexpected();
            }
            assert Utils.expect(hasValidResultTerm);
            // Output that does not read back as an equivalent term is discarded, so the document
            // keeps its original text for this element.
            if (hasValidResultTerm) {
                return portrayedElementString;
            } else {
                // Portray produced broken output!
                PluginLog.logError("Parse error after portray:\n" +
                                   "SOURCE START\n" + source + "\nSOURCE END\n");
            }
        }
        return null;
    }

    /**
     * Computes one TextEdit that portrays each element covered by a selection and lays out its
     * stray tokens, without changing the document, and records the innermost leaf edit covering
     * the caret. run must complete before applyEdits, which reads iEdit, iSurroundingEdit and
     * iElementsRegion, applies the edit and derives iNewCaretOffset.
     */
    public static class FormattingJob implements IRunnableWithProgress {
        private DebugTracer DEBUG = new DebugTracer();
        private TextEdit iEdit;
        private final IDocument iDocument;
        private final int iCaretOffset;
        private final PrologLoadUnitModel iModel;
        private TextEdit iSurroundingEdit;
        /**
         * Caret offset after applyEdits, or -1 when no collapsed edit covered the caret; read
         * directly by portrayFormatAll.
         */
        int iNewCaretOffset;
        private IRegion iElementsRegion;
        private final IRegion iSelectionRegion;

        public FormattingJob(IDocument document, ITextSelection editorSelection, PrologLoadUnitModel model) {
            this(document, new Region(editorSelection.getOffset(), editorSelection.getLength()), model);
        }
        public FormattingJob(IDocument document, IRegion selectionRegion, PrologLoadUnitModel model) {
            assert Utils.invariant(document != null);
            iDocument = document;
            // The caret is taken as the selection start; it decides which edit becomes the
            // surrounding edit.
            iCaretOffset = selectionRegion.getOffset();
            assert Utils.invariant(model != null);
            iModel = model;
            iNewCaretOffset = -1;
            assert Utils.invariant(selectionRegion != null);
            iSelectionRegion = selectionRegion;
        }

        @Override
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
            final boolean optimizeEdits = true;
            // Thirty ticks to start with; the count is reset to one per info once the infos are
            // known.
            SubMonitor subMonitor = SubMonitor.convert(monitor, 30);
            subMonitor.setTaskName("Formatting Code");
            final int caretOffset = this.iCaretOffset;
            final IDocument document = this.iDocument;
            final PrologLoadUnitModel model = this.iModel;
            final IRegion selectionRegion = this.iSelectionRegion;

            assert DEBUG.ENTER("FormattingJob#run");
            try {
                
            final boolean usePortraySelect = !PortrayedTermUtils.ObscureSetting.USE_LEGACY_PORTRAY_SELECT;

            final IRegion limitRegion;
            if (usePortraySelect) {
                // With an empty selection whole elements are portrayed; a non-empty selection
                // becomes the limit region, which restricts portraying to the selected text.
                if (0 == selectionRegion.getLength()) {
                    // No selected text.
                    limitRegion = null;
                } else {
                    limitRegion = selectionRegion;
                }
            } else {
                limitRegion = null;
            }
            
            ArrayList<RegionInfo> infos = new ArrayList<>();
            // Collects every element and stray run touched by the selection, left to right, plus
            // the union of their element regions.
            final IRegion infosElementsRegion = IndentHandler.getRegionInfos(selectionRegion, document, model, infos, ALLOW_STRAYS, subMonitor.split(1));
            // Nothing under the selection: no edit is stored, so applyEdits later returns false.
            if (infos.isEmpty()) {
                assert Utils.happens();
                return;
            } else {
                assert Utils.expect((null==infosElementsRegion) == (infos.size() == 1 && infos.get(0).isStray()));
            }

            this.iElementsRegion = infosElementsRegion;
            
            final ArrayList<TextEdit> edits = new ArrayList<>(infos.size());

            TextEdit surroundingEdit = null;

            { // for each info
                subMonitor.setWorkRemaining(infos.size());

                final boolean filterStrays = true;

                int lastOffset = -1;

                RegionInfo prevInfo = null;

                for (final RegionInfo regionInfo : infos) {

                    final SubMonitor infoMonitor = subMonitor.split(1).setWorkRemaining(10);

                    final List<Token> strays;
                    {
                        final List<Token> allStrays = regionInfo.getStrayTokens();
                        if (filterStrays) {
                            // Without a limit only strays that overlap the selection, or touch the
                            // caret when the selection is empty, are formatted; with a limit every
                            // stray of the info is passed on and the limit restricts formatting.
                            if (null == limitRegion) {
                                // Only the strays touched by the selection
                                strays = new ArrayList<>();
                                for (final Token t : allStrays) {
                                    if (RegionUtils.overlaps(t, selectionRegion)) {
                                        strays.add(t);
                                    } else {
                                        if (0 == selectionRegion.getLength() && RegionUtils.touches(t, selectionRegion.getOffset())) {
                                            strays.add(t);
                                        }
                                    }
                                }
                            } else {
                                strays = allStrays;
                            }
                        } else {
                            strays = allStrays;
                        }
                    }
                    assert Utils.noop();
                    {{
                            /*
                             * Format the stray tokens.
                             */
                            if (null != strays && ! strays.isEmpty()) {
                                final Token firstStrayToken = strays.get(0);
                                final Token lastStrayToken = strays.get(strays.size() - 1);
                                {{
                                        final Token firstToken = firstStrayToken;
                                        final Token lastToken = lastStrayToken;
                                        {
                                            // Region from the first selected stray to the end of
                                            // the last one; its syntax is looked up for that
                                            // region.
                                            final IRegion region = new Region(firstToken.getOffset(),
                                                                              lastToken.getExclusiveEnd() - firstToken.getOffset());

                                            final PortraySyntax portraySyntax = PortraySyntax.create(model, document, region);
                                            String regionText = null;
                                            assert Utils.ignore(regionText = document.get(region.getOffset(), region.getLength()));
                                            assert Utils.ignore(regionText);

                                            final int firstTokenLine = document.getLineOfOffset(firstToken.getOffset());
                                            final IRegion firstTokenLinenfo = document.getLineInformation(firstTokenLine);
                                            final int lastTokenLine = document.getLineOfOffset(lastToken.getOffset());
                                            document.getLineInformation(lastTokenLine);
                                            final DocumentCharSequence documentChars = DocumentCharSequence.valueOf(document);
                                            // Visible column of the first stray on its line, the
                                            // starting indent for formatStrayLayout.
                                            final int initialVisibleIndent
                                            = portraySyntax.getIndenter().visualColumn(
                                                    documentChars
                                                    , firstTokenLinenfo.getOffset()
                                                    , firstToken.getOffset());

                                            // True when the first stray is the first
                                            // non-whitespace text on its line.
                                            final boolean inIndentRegion = firstToken.getOffset() <= PortrayedTermUtils.skipWhitespace(documentChars, firstTokenLinenfo.getOffset(), RegionUtils.exclusiveEnd(firstTokenLinenfo));  
                                            int precedingBlankLinesCount = 0;
                                            // Count the blank lines before the first stray token
                                            for (int l = firstTokenLine - 1; 0 <= l; --l) {
                                                final IRegion linfo = document.getLineInformation(l);
                                                String lText = null;
                                                assert Utils.ignore(lText = document.get(linfo.getOffset(), linfo.getLength()));
                                                assert Utils.ignore(lText);
                                                boolean allBlank = true;
                                                final int lineStart = linfo.getOffset();
                                                int k = 0, cp;
                                                for (final int n = linfo.getLength(); k < n; k += Character.charCount(cp)) {
                                                    char high = document.getChar(lineStart + k);
                                                    char low;
                                                    if (Character.isHighSurrogate(high)
                                                            && k+1 < n && Character.isLowSurrogate(low = document.getChar(lineStart + k+1)) ) {
                                                        cp = Character.toCodePoint(high, low);
                                                    } else {
                                                        cp = high;
                                                    }
                                                    if (! Character.isWhitespace(cp)) {
                                                        allBlank = false;
                                                        break;
                                                    } else {
                                                        assert Utils.tellme();
                                                    }
                                                }
                                            
                                                if (! allBlank) {
                                                    break;
                                                } else {
                                                    precedingBlankLinesCount += 1;
                                                }
                                            }
                                            int initialPrecedingBlankLinesCount = precedingBlankLinesCount;

                                            int followingBlankLinesCount = 0;
                                            for (int l = lastTokenLine + 1, n = document.getNumberOfLines(); l < n; ++l) {
                                                final IRegion linfo = document.getLineInformation(l);
                                                if (RegionUtils.exclusiveEnd(linfo) == PortrayedTermUtils.skipWhitespace(documentChars, firstTokenLinenfo.getOffset(), RegionUtils.exclusiveEnd(linfo))) {
                                                    assert Utils.tellme();
                                                    followingBlankLinesCount += 1;
                                                } else {
                                                    break;
                                                }
                                            }
                                            int initialFollowingBlankLinesCount = followingBlankLinesCount;
                                            assert Utils.expect(0 == initialFollowingBlankLinesCount);
                                        
                                            // filterStrays is true, so this test always passes
                                            // here.
                                            if (null != limitRegion || filterStrays) {
                                                // formatStrayLayout gets the strays, the limit,
                                                // whether the first stray begins its line, its
                                                // visible column and the blank line count above it,
                                                // and returns the new text for the stray range.
                                                String s = PortrayedTermUtils.formatStrayLayout(strays.toArray(new Token[0]), limitRegion,
                                                                                                inIndentRegion,
                                                                                                initialVisibleIndent,
                                                                                                initialPrecedingBlankLinesCount,
                                                                                                portraySyntax);
                                            
                                                final String changedRegionNewText = s; 

                                                final IRegion changedRegion = new Region(firstStrayToken.getOffset(), lastStrayToken.getExclusiveEnd() - firstStrayToken.getOffset());

                                                final String changedRegionOldText = document.get(changedRegion.getOffset(),
                                                                                                 changedRegion.getLength());

                                                final int editSize = edits.size();
                                                // addReplaceEdit appends the edit for the stray
                                                // range to edits. A fatal status aborts the whole
                                                // job as a CoreException, which is logged, and no
                                                // edit is stored.
                                                final RefactoringStatus status = RefactoringCommandUtil.addReplaceEdit(
                                                    changedRegion,
                                                    changedRegionOldText,
                                                    changedRegionNewText,
                                                    edits, RefactoringStatus.create(Status.OK_STATUS), infoMonitor.split(1));
                
                                                if (status.hasFatalError()) {
                                                    throw new CoreException(PluginLog.createStatus(IStatus.ERROR, 0,
                                                                                                   status.getMessageMatchingSeverity(IStatus.ERROR), null));
                                                }
                                                // Find the innermost new edit covering the caret
                                                if (null == surroundingEdit && RegionUtils.coveredBy(caretOffset, changedRegion)) {
                                                    for (TextEdit edit : edits.subList(editSize, edits.size())) {
                                                        final ArrayDeque<TextEdit> stack = new ArrayDeque<>();
                                                        TextEdit e = edit;
                                                        do {
                                                            final TextEdit[] children = e.getChildren();
                                                            if (0 != children.length) {
                                                                for (int j=children.length-1; j >= 0; --j) {
                                                                    stack.push(children[j]);
                                                                }
                                                            } else {
                                                                if (
                                                                    RegionUtils.coveredBy(caretOffset, e.getRegion())
                                                                        && null == surroundingEdit) {
                                                                    surroundingEdit = e;
                                                                    break;
                                                                }
                                                            }
                                                        } while (null != (e = stack.poll()));
                                                        if (null != surroundingEdit) {
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }}
                            }}
                    }

                    // Stray-only infos have no element to portray.
                    if (regionInfo.isStray()) {
                        continue;
                    }

                    final IRegion elementRegion = regionInfo.getClauseAndHeadingRegionOrNull();
                    
                    String elementRegionText = null;
                    assert Utils.ignore(elementRegionText = document.get(elementRegion.getOffset(),
                                                                         elementRegion.getLength()));
                    assert Utils.ignore(elementRegionText);
                    
                    final IRegion clauseProperRegion = regionInfo.getClauseProperRegionOrNull();                    
                    
                    // Ensure all parts not null
                    assert Utils.invariant(clauseProperRegion != null);
                    assert Utils.invariant(elementRegion != null);
                    // ensure no overlapping with previous item. 
                    assert Utils.invariant(lastOffset < elementRegion.getOffset());
                    {
                        assert Utils.ignore(lastOffset = RegionUtils.inclusiveEnd(elementRegion));
                        prevInfo = regionInfo;
                        assert Utils.ignore(prevInfo);
                    }

                    final PortraySyntax portraySyntax = PortraySyntax.create(model, document, elementRegion);
                    // Portraying may return null, for an unreadable element, output that does not
                    // read back, or a limit that misses the element; the element is then left
                    // unchanged.
                    final String portrayedElementString = IndentHandler.portrayElementRegion(document, elementRegion, limitRegion,
                      portraySyntax,
                     model, infoMonitor.split(1));
                           // Assertion-only check that portraying does not break validateEOL
                           // unless the current document already fails it.
                           assert PortrayedTermUtils.validateEOL(portrayedElementString, document, elementRegion, model)
                            || !PortrayedTermUtils.validateEOL(document.get(), document, elementRegion, model);
                    if (null == portrayedElementString) {
                        assert Utils.noop();
                    } else {

                        /*
                         * Restrict the edit to the text between the common
                         * prefix and the common suffix of the old and the
                         * portrayed text.
                         */

                        int commonPrefixLength = 0, commonSuffixLength = 0;

                        final int oldStart = elementRegion.getOffset();
                        int oldEnd = RegionUtils.exclusiveEnd(oldStart, elementRegion.getLength());

                        int limit = Math.min(elementRegion.getLength(), portrayedElementString.length());
                        while (commonPrefixLength < limit
                               && document.getChar(oldStart + commonPrefixLength) == portrayedElementString.charAt(commonPrefixLength)) {
                            commonPrefixLength += 1;
                        }

                        // The suffix may only use characters the prefix did not, so prefix and
                        // suffix never overlap in the old text.
                        limit -= commonPrefixLength;
                        while (commonSuffixLength < limit
                               && document.getChar(oldEnd - commonSuffixLength - 1) == portrayedElementString.charAt(portrayedElementString.length()
                                                                                                                    - commonSuffixLength - 1)) {
                            commonSuffixLength += 1;
                        }

                        limit -= commonSuffixLength;
                        assert Utils.invariant(limit >= 0);

                        assert Utils.invariant(commonPrefixLength + commonSuffixLength <= elementRegion.getLength());

                        // Identical old and new text produce no edit.
                        if (elementRegion.getLength() != portrayedElementString.length()
                            || commonPrefixLength + commonSuffixLength != elementRegion.getLength()) {
                            final int changedRegionOffset = elementRegion.getOffset() + commonPrefixLength;
                            final int changedRegionLength = elementRegion.getLength() - commonPrefixLength - commonSuffixLength;
                            final IRegion changedRegion;
                            changedRegion = new Region(changedRegionOffset, changedRegionLength);

                            final String changedRegionOldText = document.get(changedRegion.getOffset(),
                                                                             changedRegion.getLength());
                                    
                            String changedRegionNewText = portrayedElementString.substring(commonPrefixLength,
                                                                                                 portrayedElementString.length() - commonSuffixLength);
                            final boolean checkIndents = true;
                            // optimizeIndents restores the old whitespace on lines whose visible
                            // indent is the same. If that turns the new text back into the old,
                            // the only change was tab and space layout, and the edit is dropped;
                            // otherwise the full portrayed middle is applied.
                            if (checkIndents) {
                                final IRegion info = document.getLineInformationOfOffset(changedRegionOffset);
                                // When the change starts at a line end, past the line's last
                                // character, no visible column is taken and the edit is kept.
                                if (info.getOffset() <= changedRegionOffset && changedRegionOffset < RegionUtils.exclusiveEnd(info)) {
                                    String line = document.get(info.getOffset(), info.getLength());
                                    final int column = changedRegionOffset - info.getOffset();
                                    assert Utils.invariant(column <= info.getLength());
                                    final int visibleColumn = visibleColumnWidth(line, 0, 0, column, portraySyntax.getIndenter().getTabWidth());
                                    final String changedRegionNewText2 = optimizeIndents(changedRegionOldText, changedRegionNewText, visibleColumn, portraySyntax);
                                    final boolean onlyIndentRepresentationChanged = changedRegionOldText.equals(changedRegionNewText2);
                                    if (onlyIndentRepresentationChanged) {
                                        // Skip edits that only change tabs into spaces or vice versa.
                                        changedRegionNewText = null;
                                    }
                                } else {
                                    assert Utils.happens();
                                }
                            }
                            
                            if (null != changedRegionNewText) {
                                TextEdit edit = RefactoringCommandUtil.createReplaceEdit(
                                    changedRegion,
                                    changedRegionOldText,
                                    changedRegionNewText,
                                    infoMonitor.split(1));
                                // Find the innermost edit covering the caret
                                if (null == surroundingEdit) {
                                    final ArrayDeque<TextEdit> stack = new ArrayDeque<>();
                                    TextEdit e = edit;
                                    do {
                                        final TextEdit[] children = e.getChildren();
                                        if (0 != children.length) {
                                            for (int j=children.length-1; j >= 0; --j) {
                                                stack.push(children[j]);
                                            }
                                        } else {
                                            if (
                                                RegionUtils.coveredBy(caretOffset, e.getRegion())
                                                    && null == surroundingEdit) {
                                                surroundingEdit = e;
                                                break;
                                            }
                                        }
                                    } while (null != (e = stack.poll()));
                                }
                                edits.add(edit);
                            }
                        }
                    }
                }
            }

            if (!edits.isEmpty()) {
                
                {
                    
                    final TextEdit e;
                    // Several edits are wrapped in a MultiTextEdit, which requires that its
                    // children do not overlap; elements are collected left to right without
                    // overlap.
                    if (edits.size() == 1) {
                        e = edits.get(0);
                    } else {

                        e = new MultiTextEdit();
                        e.addChildren(edits.toArray(new TextEdit[edits.size()]));
                    }
                    setEdit(e);
                    setSurroundingEdit(surroundingEdit);
                }
            }
            } catch (BadLocationException e) {
                PluginLog.logError(e);
            } catch (CoreException e) {
                PluginLog.logError(e);
            } catch (OperationCanceledException e) {
                PluginLog.logError(e);
                final InterruptedException interruptedWithCause = new InterruptedException() {
                    @Override
                    public synchronized Throwable getCause() {
                        return e;
                    }
                };
                throw interruptedWithCause;
            } finally {
                assert DEBUG.EXIT("FormattingJob#run");
            }
        }
    
        /**
         * Returns the code point at offset, combining a surrogate pair if present.
         */
        static int codePointAt(final CharSequence s, final int offset) {
            // An unpaired high surrogate, or one at the end of the text, is returned as its own
            // char value.
            int i = offset;
            char c1 = s.charAt(i);
            if (Character.isHighSurrogate(c1)) {
                i += 1;
                if (i < s.length()) {
                    char c2 = s.charAt(i);
                    if (Character.isLowSurrogate(c2)) {
                        return Character.toCodePoint(c1, c2);
                    }
                }
            }
            return c1;
        }
        private static int bolOffset(final CharSequence s, final int offset) {
            // Returns the start of the line after the one holding offset, or the text length when
            // no line break follows. Example: in "a\r\nb" from 0 the break is "\r\n" and the
            // result is 3.
            int i = offset;
            final int n = s.length();
            int cp;
            do {
                if (i >= n) {
                    return s.length();
                }

                cp = codePointAt(s, i);
                i += Character.charCount(cp);
            } while (cp != '\r' && cp != '\n');
            if (cp == '\r' && i+1 < n) {
                i += Character.charCount('\r');
            }
            return i;
        }

        private static int indentPrefixLength(CharSequence s, int offset) {
            // Counts spaces and tabs from offset; both are single chars, so stepping by one is
            // exact.
            int i = offset;
            final int m = s.length();
            for (; i < m; ++i) {
                final int cp;
                cp = codePointAt(s, i);
                if (cp != ' ' && cp != '\t') {
                    break;
                } else {
                    continue;
                }
            }
            final int indentPrefixLength = i - offset;
            return indentPrefixLength;
        }
        
        private static int visibleColumnWidth(CharSequence s, int columnAtStart, int start, int exclusiveEnd, int tabWidth) {
            // Visible column reached after the characters from start to exclusiveEnd, starting
            // from columnAtStart. Example with tab width 4, "\t ab" from column 0: 4, 5, 6, 7.
            int visibleColumn = columnAtStart;
            for (int i = start, c; i < exclusiveEnd; i += Character.charCount(c)) {
                c = codePointAt(s, i);
                if (c=='\t') {
                    final int tabWidthRemaining = tabWidth - (visibleColumn % tabWidth);
                    assert Utils.invariant(tabWidthRemaining > 0);
                    assert Utils.invariant(tabWidthRemaining <= tabWidth);
                    visibleColumn += tabWidthRemaining;
                } else if (c=='\n' || c=='\r') {
                    assert Utils.unexpected();
                    visibleColumn = 0;
                } else {
                    visibleColumn += 1;
                }
            }
            return visibleColumn;
        }

        /**
         * Keeps the old indentation characters of each line in newText whose
         * visible indentation is unchanged.
         */
        private String optimizeIndents(String oldText, String newText_, int visibleColumn, PortraySyntax portraySyntax) {
            // Pairs the lines of old and new text in order. Where a pair's indent characters
            // differ but their visible width matches, the new line gets the old whitespace back.
            // Example with tab width 4: old "\tfoo" and new "    foo" both have width 4, so the
            // new line becomes "\tfoo".
            final int tabWidth = portraySyntax.getIndenter().getTabWidth();
            final StringBuilder newText = new StringBuilder(newText_);
            int i = 0, j = 0;
            final int n = oldText.length();
            // A change that starts mid-line has an incomplete first line in both texts, so
            // comparison starts at each text's second line.
            if (visibleColumn != 0) {
                // Incomplete start line, start at the next line.
                {
                    i = bolOffset(newText, 0);
                    j = bolOffset(oldText, 0);
                    visibleColumn = 0;
                }
            }
            boolean anyIndentChanged = false;
            boolean anyVisibleIndentChanged = false;
            // Comparison stops at the end of the shorter text; lines left over in the new text
            // keep their portrayed indent.
            while (i < newText.length() && j < n) {
                final int iPrefixLen, jPrefixLen;
                iPrefixLen = indentPrefixLength(newText, i);
                jPrefixLen = indentPrefixLength(oldText, j);
                boolean indentChanged = false;
                boolean visibleIndentChanged = false;
                if (iPrefixLen == jPrefixLen) {
                    int commonPrefixLen = 0;
                    while(commonPrefixLen < iPrefixLen) {
                        if (newText.codePointAt(i + commonPrefixLen) != oldText.codePointAt(j + commonPrefixLen)) {
                            indentChanged = true;
                            break;
                        } else {
                            commonPrefixLen += Character.charCount(newText.codePointAt(i + commonPrefixLen));
                        }
                    }                    
                } else {
                    indentChanged = true;
                }
                if (indentChanged) {
                
                    final int iVisibleColumn = visibleColumnWidth(newText, 0, i, i + iPrefixLen, tabWidth);
                    final int jVisibleColumn = visibleColumnWidth(oldText, 0, j, j + jPrefixLen, tabWidth);
                    if (iVisibleColumn != jVisibleColumn) {
                        assert Utils.noop();
                        visibleIndentChanged = true;
                    } else {
                        // Indent only changes in tab/space distribution.
                        newText.delete(i, i  +iPrefixLen);
                        newText.insert(i , oldText, j , j + jPrefixLen);
                    }
                } else {
                    assert Utils.noop();
                }
                anyIndentChanged |= indentChanged;
                anyVisibleIndentChanged |= visibleIndentChanged;
                
                i = bolOffset(newText, i);
                j = bolOffset(oldText, j);
            }
            return newText.toString();
        }

        public boolean applyEdits() throws CoreException, BadLocationException
        {
            // Applies the stored edit, if any, and returns whether there was one; the caret offset
            // is taken from the surrounding edit after application.
            final TextEdit edit = this.getEdit();
            final TextEdit surroundingEdit = this.getSurroundingEdit();

            iNewCaretOffset = -1;
            if (null != edit) {
                final IRegion elementsRegion = this.iElementsRegion;
                Position editorPosition = null;
                if (null != editorPosition) {
                    try {
                        this.iDocument.addPosition(editorPosition);
                    } catch (BadLocationException e) {
                        PluginLog.logError(e);
                        editorPosition = null;
                    }
                }

                final int nLines;
                if (null != elementsRegion) {
                    final int startLine = this.iDocument.getLineOfOffset(elementsRegion.getOffset());
                    final int endLine = this.iDocument.getLineOfOffset(RegionUtils.exclusiveEnd(elementsRegion));
                    nLines = 1 + endLine - startLine;
                } else {
                    nLines = 100;
                }
                final IDocumentExtension4 document4;
                final DocumentRewriteSession rewriteSession;
                if (this.iDocument instanceof IDocumentExtension4) {
                    document4 = (IDocumentExtension4) this.iDocument;
                    final DocumentRewriteSessionType sessionType;
                    if (nLines < 50) {
                        sessionType = DocumentRewriteSessionType.UNRESTRICTED_SMALL;
                    } else {
                        sessionType = DocumentRewriteSessionType.SEQUENTIAL;
                    }
                    rewriteSession = document4.startRewriteSession(sessionType);
                } else {
                    document4 = null;
                    rewriteSession = null;
                }
                try {
                    // UPDATE_REGIONS makes every edit's region, the surrounding edit's included,
                    // describe the document after application, so its offset is valid in the new
                    // text.
                    edit.apply(this.iDocument, TextEdit.UPDATE_REGIONS);
                    if (null != surroundingEdit) {
                        // Only a leaf that collapsed to a point, such as a deletion, gives a caret
                        // position; a leaf with length leaves iNewCaretOffset at -1.
                        if (0 == surroundingEdit.getLength()) {
                            // result is a point
                            assert Utils.expect(surroundingEdit instanceof DeleteEdit);
                            iNewCaretOffset = surroundingEdit.getOffset();
                        } else {
                            assert Utils.happens();
                        }
                    }
                } finally {
                    if (null != document4) {
                        // The session is stopped in finally, so a failing apply does not leave the
                        // document in rewrite mode.
                        document4.stopRewriteSession(rewriteSession);
                    }
                    if (null != editorPosition) {
                        this.iDocument.removePosition(editorPosition);
                    }
                }
                return true;
            } else {
                return false;
            }
        }
        public TextEdit getEdit() {
            return this.iEdit;
        }
        protected void setEdit(final TextEdit edit) {
            this.iEdit = edit;
        }
        public TextEdit getSurroundingEdit() {
            return this.iSurroundingEdit;
        }
        protected void setSurroundingEdit(final TextEdit surroundingEdit) {
            this.iSurroundingEdit = surroundingEdit;
        }

    }

}
