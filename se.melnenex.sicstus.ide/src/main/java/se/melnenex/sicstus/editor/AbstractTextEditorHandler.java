package se.melnenex.sicstus.editor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorExtension2;

/**
 * Base of the command handlers that work on the text selection of the active text editor.
 */
public abstract class AbstractTextEditorHandler extends AbstractHandler {

    /**
     * The active editor of the event as a text editor, or null.
     *
     * @param adapt also accept an editor that adapts to ITextEditor
     */
    protected ITextEditor getTextEditor(ExecutionEvent event, boolean adapt) {
        final IEditorPart part = org.eclipse.ui.handlers.HandlerUtil.getActiveEditor(event);
        if (part instanceof ITextEditor) {
            return (ITextEditor)part;
        }
        if (adapt && part != null) {
            return part.getAdapter(ITextEditor.class);
        }
        return null;
    }

    /**
     * The text selection of the event, or null.
     *
     * @param fromEditor take the selection of the active text editor, and the event's only when
     *            the editor has no text selection (the event's lags behind caret moves)
     */
    protected ITextSelection getTextSelection(ExecutionEvent event, boolean fromEditor) {
        if (fromEditor) {
            final ITextEditor editor = getTextEditor(event, true);
            final ISelectionProvider provider = editor != null ? editor.getSelectionProvider() : null;
            final ISelection editorSelection = provider != null ? provider.getSelection() : null;
            if (editorSelection instanceof ITextSelection) {
                return (ITextSelection)editorSelection;
            }
        }
        final ISelection selection = org.eclipse.ui.handlers.HandlerUtil.getCurrentSelection(event);
        if (selection instanceof ITextSelection) {
            return (ITextSelection)selection;
        }
        return null;
    }

    /** The document the editor shows, or null. */
    protected static IDocument getDocument(ITextEditor editor) {
        final IDocumentProvider provider = editor.getDocumentProvider();
        final IEditorInput input = editor.getEditorInput();
        if (provider == null || input == null) {
            return null;
        }
        return provider.getDocument(input);
    }

    protected static IRegion selectionRegion(ITextSelection selection) {
        return new Region(selection.getOffset(), selection.getLength());
    }

    /**
     * True if the editor's input may be changed; the editor may ask the user (e.g. to check the
     * file out).
     */
    protected static boolean validateEditorInputState(ITextEditor editor) {
        if (editor instanceof ITextEditorExtension2) {
            return ((ITextEditorExtension2)editor).validateEditorInputState();
        }
        return editor.isEditable();
    }

    protected static void selectAndReveal(ITextEditor editor, int offset, int length) {
        editor.selectAndReveal(offset, length);
    }
}
