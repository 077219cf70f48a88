/*
 * Adjusts each typed or pasted command in the Prolog editor before it reaches the document.
 * customizeDocumentCommand first refreshes the insert mode and preference store through setup,
 * then routes the command. Outside smart insert mode it goes to the platform's line-indent
 * strategy. A typed line delimiter goes to smartIndentAfterNewLine, which builds a PrologIndenter
 * over a cached load-unit model and rewrites the command with the computed edit. Single-character
 * and longer inserts go to smartIndentOnKeypress and smartPaste when their preference flags are
 * set. isSmartMode and iPreferenceStore are rewritten on every command.
 */
package se.melnenex.sicstus.editor;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultIndentLineAutoEditStrategy;
import org.eclipse.jface.text.DocumentCommand;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditorExtension3;

import se.melnenex.sicstus.core.PrologModelException;
import se.melnenex.sicstus.core.model.PrologLoadUnitModel;
import se.melnenex.sicstus.core.model.PrologLoadUnitModelManager;
import se.melnenex.sicstus.ide.plugin.DebugTracer;
import se.melnenex.sicstus.ide.plugin.Plugin;
import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.utils.Utils;

public class PrologAutoEditStrategy
    implements IAutoEditStrategy
{
    private final DebugTracer DEBUG = new DebugTracer();
    /**
     * Whether the active editor is in smart insert mode; refreshed by setup at the start of every
     * command.
     */
    private boolean isSmartMode;
    private IPreferenceStore iPreferenceStore;
    /**
     * Created on first use by defaultAutoIndentAfterNewLine and reused afterwards.
     */
    private IAutoEditStrategy defaultIndentLineAutoEditStrategy;

    private static final long INDENTER_TIMEOUT = 500;

    /**
     * Scans from offset toward end, skipping only spaces and tabs, and returns the first offset
     * holding any other character, or end when the range is blank; e.g. for "  foo" with offset 0
     * and end 5 it returns 2. An offset already at or past end returns end.
     */
    protected int findEndOfWhiteSpace(IDocument document, int offset, int end)
        throws BadLocationException
    {
        while (offset < end)
        {
            char c = document.getChar(offset);
            if (c != ' ' && c != '\t') {
                return offset;
            }
            ++offset;
        }
        return end;
    }

    /**
     * Returns the store captured by the latest setup call; it is null until
     * customizeDocumentCommand has run once.
     */
    private IPreferenceStore getPreferenceStore()
    {
        return iPreferenceStore;
    }

    /**
     * Both arguments are required; the asserts check this only when assertions are enabled.
     */
    public PrologAutoEditStrategy(ISourceViewer sourceViewer, PrologEditor editor)
    {
        assert sourceViewer != null;
        iSourceViewer = sourceViewer;
        assert editor != null;
        iEditor = editor;
    }
    
    private final ISourceViewer iSourceViewer;
    private final PrologEditor iEditor;

    /**
     * True only when text exactly matches one of the document's legal delimiters
     * (TextUtilities.equals gives the matching index or -1), so a delimiter followed by more text
     * does not count.
     */
    private boolean isLineDelimiter(IDocument document, String text)
    {
        String[] delimiters = document.getLegalLineDelimiters();
        if (delimiters != null && TextUtilities.equals(delimiters, text) > -1) {
            return true;
        }
        return false;
	}

    private void smartPaste(IDocument document, DocumentCommand cmd)
    {
    }
    
    private void smartIndentOnKeypress(IDocument document, DocumentCommand cmd)
    {
        final boolean useAfterNewLineHeuristics = false;
        if (useAfterNewLineHeuristics)
        {
            smartIndentAfterNewLine(document, cmd);
        }
    }
    
    /**
     * Asks the indenter for the edit that follows a newline at cmd.offset and writes it into cmd
     * in place. The return value tells the caller whether to run the default indent strategy: it
     * is true only for edit flag -2, and other negative flags, applied edits and a
     * BadLocationException all return false.
     */
    private boolean smartIndentAfterNewLine(IDocument document, DocumentCommand cmd)
    {
        assert DEBUG.ENTER("Enter smartIndentAfterNewLine(" + document + ", " + cmd + ")");

        try
        {
            int pos = cmd.offset;
            
            // The model comes from the editor when editor models are enabled, otherwise from the
            // manager's cache for this document; a model failure is logged and indenting goes on
            // with a null model.
            PrologLoadUnitModel modelOrNull;
            try
            {
                if (PrologEditor.useEditorModels())
                {
                    modelOrNull = iEditor.getCachedModel();
                }
                else
                {
                    modelOrNull = PrologLoadUnitModelManager.getCachedModel(document);
                }
            }
            catch (PrologModelException e)
            {
                PluginLog.logError(e);
                modelOrNull = null;
            }
            
            // The unit argument follows the model and is null when no model could be obtained.
            PrologIndenter indenter = new PrologIndenter(document, 
                                                         getPreferenceStore(), 
                                                         modelOrNull,
                                                         (modelOrNull != null ? modelOrNull.getUnit() : null));
            
            // Limits how long the indenter may work, using INDENTER_TIMEOUT (500) for the timeout
            // monitor.
            final IProgressMonitor monitor = Utils.createTimeoutProgressMonitor(INDENTER_TIMEOUT);
            final PrologIndenter.ISmartEditDescription edit = indenter.computeEditAfterNewline(pos,
                                                                                modelOrNull,
                                                                                monitor);
            
            int flag = edit.getFlag();
            
            // Negative flags mean no edit is applied: -2 asks the caller for the default strategy,
            // any other negative value leaves cmd as typed.
            if (flag < 0)
            {
                if (flag == -2)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            
            IRegion r = edit.getRegion();
            String replacementString = edit.getReplacementString();
            assert Utils.invariant(r != null && replacementString != null);
            
            // Replaces the typed delimiter with the computed region and text. When the edit fixes
            // a caret offset, shiftsCaret is cleared so the caret goes to that offset rather than
            // after the inserted text.
            if (r != null && replacementString != null)
            {
                cmd.offset = r.getOffset();
                cmd.length = r.getLength();
                cmd.text = replacementString;
                if (edit.getCaretOffset() != -1)
                {
                    cmd.caretOffset = edit.getCaretOffset();
                    cmd.shiftsCaret = false;
                }
                return false;
            }
            
            int indent = r.getOffset();
            Assert.isTrue(indent >= 0);
            // convert line start to command: use gap + insertion
            cmd.length += r.getLength();
            final String text = cmd.text;
            cmd.text = text + indenter.indentString(indent);

        }
        catch (BadLocationException e)
        {
            // A BadLocationException ends smart indenting and returns false, so the default
            // strategy is not run either.
            assert Utils.noop(); // stop work
            return false;
        }
        finally
        {
            assert DEBUG.EXIT("Exit smartIndentAfterNewLine(" + document + ", " + cmd + ")");
        }
        return false;
    }
    
    /**
     * Returns the active page of the active workbench window, or null when there is no active
     * window.
     */
    static IWorkbenchPage getActivePage()
    {
        IWorkbenchWindow window =
            PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window != null)
        {
            return window.getActivePage();
        }
        return null;
    }
    
    /**
     * Recomputed on every command because the user can switch insert mode or change preferences
     * between keystrokes; the document argument is not read.
     */
    private void setup(IDocument document)
    {
        isSmartMode = computeSmartMode();
        iPreferenceStore = Plugin.getDefault().getCombinedPreferenceStore();
    }
    
    /**
     * Defaults to smart mode when there is no active page, no active editor or no
     * ITextEditorExtension3 adapter; otherwise it is true only for SMART_INSERT. It reads the
     * workbench's active editor, not the editor passed to the constructor.
     */
    private boolean computeSmartMode()
    {
        boolean smartMode = true;
        {
            IWorkbenchPage page = getActivePage();
            if (page != null)
            {
                IEditorPart part = page.getActiveEditor();
                if (part != null)
                {
                    ITextEditorExtension3 extension =
                        part
                            .getAdapter(ITextEditorExtension3.class);
                    if (extension != null)
                    {
                        smartMode =
                            extension.getInsertMode() == ITextEditorExtension3.SMART_INSERT;
                    }
                }
            }
        }
        return smartMode;
    }

    /**
     * Delegates the command to the platform DefaultIndentLineAutoEditStrategy, which copies the
     * previous line's leading whitespace onto a new line.
     */
    private void defaultAutoIndentAfterNewLine(IDocument doc, DocumentCommand cmd)
    {
        if (defaultIndentLineAutoEditStrategy == null)
        {
            defaultIndentLineAutoEditStrategy = 
                    new DefaultIndentLineAutoEditStrategy();
        }
        defaultIndentLineAutoEditStrategy.customizeDocumentCommand(doc, cmd);
    }

    @Override
    public void customizeDocumentCommand(IDocument document, DocumentCommand cmd)
    {
        // Commands already cancelled by another strategy are left alone.
        if (!cmd.doit)
        {
            return;
        }
        
        try
        {
            setup(document);
            
            if (!isSmartMode)
            {                
                defaultAutoIndentAfterNewLine(document, cmd);
                return;
            }
            
            // A newline is a pure insertion (length 0) whose whole text is a legal delimiter, so
            // typing a newline over a selection does not take the smart path.
            boolean isNewLine =
            cmd.length == 0 && cmd.text != null
            && isLineDelimiter(document, cmd.text);
            
            // Newlines get smart indenting and fall back to the default when it returns true; one
            // character with P_EDITOR_AUTO_INDENT set goes to keypress handling; longer text with
            // P_EDITOR_SMART_PASTE set goes to paste handling; anything else passes through
            // unchanged.
            if (isNewLine)
            {
                boolean doDefault = smartIndentAfterNewLine(document, cmd);
                if (doDefault)
                {
                    defaultAutoIndentAfterNewLine(document, cmd);
                }
            }
            else
                if (cmd.text.length() == 1
                        && getPreferenceStore().getBoolean("P_EDITOR_AUTO_INDENT"))
                {
                    smartIndentOnKeypress(document, cmd);
                }
                else
                    if (cmd.text.length() > 1
                            && getPreferenceStore().getBoolean("P_EDITOR_SMART_PASTE"))
                    {
                        smartPaste(document, cmd);
                    }
        }
        catch (Exception e)
        {
            // Any failure is logged and swallowed, so an error in indenting does not cancel the
            // edit.
            PluginLog.logError(e);
        }
    }
}
