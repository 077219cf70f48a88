package se.melnenex.sicstus.editor;

import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPartitioningException;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Action to enclose the selected text in a block comment.
 */
public class AddBlockCommentAction extends BlockCommentAction {

    private static final String COMMENT_END = "*/"; //$NON-NLS-1$

    public AddBlockCommentAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
        super(bundle, prefix, editor);
    }

    @Override
    protected void runInternal(ITextSelection selection,
                               IDocumentExtension3 docExtension, Edit.EditFactory factory)
                        throws BadPartitioningException, BadLocationException {
        final List<Edit> edits = new LinkedList<Edit>();
        final int offset = selection.getOffset();
        // Both offsets are taken from the unedited selection: offset 10 with length 5 gives
        // inserts at 10 and 15.
        final int endOffset = offset + selection.getLength();
        edits.add(factory.createEdit(offset, 0, getCommentStart()));
        edits.add(factory.createEdit(endOffset, 0, COMMENT_END));
        executeEdits(edits);
    }

    /**
     * Returns true for a non-empty selection.
     */
    @Override
    protected boolean isValidSelection(ITextSelection selection) {
        // A bare caret has length 0 and is refused, so the action never inserts an empty comment.
        return selection != null && !selection.isEmpty() && selection.getLength() > 0;
    }
}
