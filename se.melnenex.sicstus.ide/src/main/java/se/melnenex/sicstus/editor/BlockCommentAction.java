package se.melnenex.sicstus.editor;

import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPartitioningException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.DefaultPositionUpdater;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorExtension2;
import org.eclipse.ui.texteditor.TextEditorAction;

import se.melnenex.sicstus.ide.plugin.PluginLog;

/**
 * Base of the actions that add or remove block comment markers around the selection. A subclass
 * computes its {@link Edit}s with offsets of the unchanged document; {@link #executeEdits(List)}
 * applies them in order, each at its position as moved by the edits before it.
 */
public abstract class BlockCommentAction extends TextEditorAction {

    private static final String COMMENT_START = "/*"; //$NON-NLS-1$

    /** The document of the running action. */
    private IDocument fDocument;

    /**
     * A replacement of a document range. Its range is a document position, so it follows the
     * edits done before it.
     */
    public static final class Edit extends Position {

        private final String fText;

        private Edit(int offset, int length, String text) {
            super(offset, length);
            fText = text;
        }

        /** Replaces the range, as it stands now, by the text. */
        void perform(IDocument document) throws BadLocationException {
            document.replace(getOffset(), getLength(), fText);
        }

        /**
         * Creates the edits of one action on one document, as positions of a category of their
         * own; {@link #release()} removes the category.
         */
        public static final class EditFactory {

            private final IDocument fDocument;
            private final String fCategory;
            private final IPositionUpdater fUpdater;

            EditFactory(IDocument document) {
                fDocument = document;
                fCategory = toString();
                fUpdater = new DefaultPositionUpdater(fCategory);
                fDocument.addPositionCategory(fCategory);
                fDocument.addPositionUpdater(fUpdater);
            }

            public Edit createEdit(int offset, int length, String text) throws BadLocationException {
                final Edit edit = new Edit(offset, length, text);
                try {
                    fDocument.addPosition(fCategory, edit);
                } catch (BadPositionCategoryException e) {
                    throw new IllegalStateException(e);
                }
                return edit;
            }

            void release() {
                fDocument.removePositionUpdater(fUpdater);
                try {
                    fDocument.removePositionCategory(fCategory);
                } catch (BadPositionCategoryException e) {
                    PluginLog.logError(e);
                }
            }
        }
    }

    public BlockCommentAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
        super(bundle, prefix, editor);
    }

    @Override
    public void run() {
        if (!isEnabled()) {
            return;
        }
        final ITextEditor editor = getTextEditor();
        if (editor == null || !validateEditorInputState(editor)) {
            return;
        }
        final ITextSelection selection = getCurrentSelection();
        if (!isValidSelection(selection)) {
            return;
        }
        final IDocument document = getDocument(editor);
        if (!(document instanceof IDocumentExtension3)) {
            return;
        }
        final IRewriteTarget target = editor.getAdapter(IRewriteTarget.class);
        if (target != null) {
            target.beginCompoundChange();
        }
        final Edit.EditFactory factory = new Edit.EditFactory(document);
        fDocument = document;
        try {
            runInternal(selection, (IDocumentExtension3)document, factory);
        } catch (BadLocationException | BadPartitioningException e) {
            PluginLog.logError(e);
        } finally {
            fDocument = null;
            factory.release();
            if (target != null) {
                target.endCompoundChange();
            }
        }
    }

    /**
     * Computes the edits for the selection and executes them with {@link #executeEdits(List)}.
     */
    protected abstract void runInternal(ITextSelection selection, IDocumentExtension3 docExtension, Edit.EditFactory factory)
        throws BadPartitioningException, BadLocationException;

    /** Whether the action applies to the selection. */
    protected abstract boolean isValidSelection(ITextSelection selection);

    /** Applies the edits, in order, to the document of the running action. */
    protected void executeEdits(List<Edit> edits) throws BadLocationException {
        for (Edit edit : edits) {
            edit.perform(fDocument);
        }
    }

    protected String getCommentStart() {
        return COMMENT_START;
    }

    @Override
    public void update() {
        super.update();
        if (!isEnabled()) {
            return;
        }
        final ITextEditor editor = getTextEditor();
        setEnabled(editor != null && editor.isEditable() && getDocument(editor) instanceof IDocumentExtension3);
    }

    private ITextSelection getCurrentSelection() {
        final ISelectionProvider provider = getTextEditor().getSelectionProvider();
        final ISelection selection = provider != null ? provider.getSelection() : null;
        return selection instanceof ITextSelection ? (ITextSelection)selection : null;
    }

    private static IDocument getDocument(ITextEditor editor) {
        final IDocumentProvider provider = editor.getDocumentProvider();
        return provider != null ? provider.getDocument(editor.getEditorInput()) : null;
    }

    private static boolean validateEditorInputState(ITextEditor editor) {
        if (editor instanceof ITextEditorExtension2) {
            return ((ITextEditorExtension2)editor).validateEditorInputState();
        }
        return editor.isEditable();
    }
}
