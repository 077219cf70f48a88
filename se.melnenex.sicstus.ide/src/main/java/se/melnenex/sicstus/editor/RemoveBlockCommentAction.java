/*
 * An editor action that removes the comment markers from the block comments touching the
 * selection. runInternal tokenises the whole document text, including comments and whitespace, and
 * skips tokens that end before the selection. For each block comment token that starts before the
 * selection end, it queues two edits: one deleting the opening marker and one deleting the closing
 * marker. The list is handed to the superclass's executeEdits. Only non-empty selections are
 * accepted, and the action works only when the document extension is also an IDocument.
 */
package se.melnenex.sicstus.editor;

import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPartitioningException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.ui.texteditor.ITextEditor;

import se.melnenex.sicstus.scanner.Scanner;
import se.melnenex.sicstus.scanner.Token;
import se.melnenex.sicstus.scanner.TokenStream;

/**
 * Action to remove Block comment characters
 * from the block comments that intersect the selected region.
 */
public class RemoveBlockCommentAction extends BlockCommentAction  {

    /**
     * Partitioning name passed to getPartition in runInternal1.
     */
    private final String fDocumentPartitioning = "se.melnenex.sicstus.prologpartitioner";

    public RemoveBlockCommentAction(ResourceBundle bundle, String prefix, ITextEditor editor) {
        super(bundle, prefix, editor);
    }

    /**
     * If docExtension is not an IDocument, nothing is scanned and no edits are executed.
     */
    @Override
    protected void runInternal(ITextSelection selection,
                               IDocumentExtension3 docExtension, Edit.EditFactory factory) 
                        throws BadPartitioningException, BadLocationException {
        boolean useTokenizer = true;
        /* Block comments are located with the tokenizer; the partition based
         * runInternal1 is not used.
         */
        if (docExtension instanceof IDocument) {
            IDocument document = (IDocument) docExtension;
            runInternal2(selection, document, factory);
        }
    }
    /**
     * Walks partitions of fDocumentPartitioning, starting at the partition containing the
     * selection offset, until it reaches one that ends at or beyond the selection end. It then
     * passes the edits list to executeEdits.
     */
    private void runInternal1(ITextSelection selection,
                              IDocumentExtension3 docExtension, Edit.EditFactory factory) 
                    throws BadPartitioningException, BadLocationException {
        List<Edit> edits = new LinkedList<Edit>();
        int offset = selection.getOffset();
        int endOffset = offset + selection.getLength();
        
        ITypedRegion partition = docExtension.getPartition(fDocumentPartitioning, offset, false);
        int partOffset = partition.getOffset();
        int partEndOffset = partOffset + partition.getLength();
        while (partEndOffset < endOffset) {
            partition = docExtension.getPartition(fDocumentPartitioning, partEndOffset, false);
            partOffset = partition.getOffset();
            partEndOffset = partOffset + partition.getLength();
        }
        executeEdits(edits);
        return;
    }

    private void runInternal2(ITextSelection selection,
                              IDocument document, Edit.EditFactory factory)
                    throws BadPartitioningException, BadLocationException {
        List<Edit> edits = new LinkedList<Edit>();
        // The opening marker's length is used for both edits, so the closing marker is taken to be
        // the same length as the opening one.
        int tokenLength = getCommentStart().length();
        int offset = selection.getOffset();
        int endOffset = offset + selection.getLength();
        // Comments and whitespace must be tokenised so that block comments appear as tokens with
        // their own offsets. The scan always covers the whole document text, so token offsets are
        // document offsets.
        Scanner scanner = Scanner.builder()
                                 .withTokenizeComments()
                                 .withTokenizeWhiteSpace()
                                 .withSource(document.get())
                                 .build();
        TokenStream tokenStream = new TokenStream(scanner);
        Token token;
        // Skips tokens that end before the selection, stopping early at TokenIDEOF. A token ending
        // exactly at the selection offset is kept, so a comment directly before the selection is
        // still included.
        do {
            token = tokenStream.getNext();
        } while (token.getOffset() + token.getLength() < offset &&
                 token.getTokenId() != Scanner.TokenIDEOF);
        // The loop stops at the first token that starts at or after the selection end, or at EOF.
        // A comment that starts inside the selection and runs past its end is still stripped. For
        // example, with selection (10, 5), the end offset is 15, and a comment at offset 14 with
        // length 8 is handled: its markers at 14..16 and 20..22 are removed.
        for (; token.getOffset() < endOffset && token.getTokenId() != Scanner.TokenIDEOF;  token = tokenStream.getNext()) {
            switch (token.getTokenId()) {
            case Scanner.TokenIDBracketedComment: { // block comment: strip its start and end markers
                int commentStart = token.getOffset();
                int commentEnd = commentStart + token.getLength();
                // Both edits are computed from offsets in the unmodified document, and the
                // closing-marker edit starts tokenLength before the comment's exclusive end.
                edits.add(factory.createEdit(commentStart, tokenLength, ""));
                edits.add(factory.createEdit(commentEnd - tokenLength, tokenLength, ""));
                break;
            }
            // Every other known token id leaves the text unchanged. The default branch asserts, so
            // it flags any id not listed here.
            case Scanner.TokenIDEOF:
            case Scanner.TokenIDSyntaxError:
            case Scanner.TokenIDDecimalIntegerConstant:
            case Scanner.TokenIDBinaryIntegerConstant:
            case Scanner.TokenIDOctalIntegerConstant:
            case Scanner.TokenIDHexadecimalIntegerConstant:
            case Scanner.TokenIDCharacterCodeConstant:
            case Scanner.TokenIDFloatNumber:
            case Scanner.TokenIDName:
            case Scanner.TokenIDNameCT:
            case Scanner.TokenIDComma:
            case Scanner.TokenIDHTSep:
            case Scanner.TokenIDOpenCurly:
            case Scanner.TokenIDCloseCurly:
            case Scanner.TokenIDCloseCurlyCT:
            case Scanner.TokenIDOpenList:
            case Scanner.TokenIDCloseList:
            case Scanner.TokenIDCloseListCT:
            case Scanner.TokenIDOpen:
            case Scanner.TokenIDOpenCT:
            case Scanner.TokenIDClose:
            case Scanner.TokenIDDoubleQuotedList:
            case Scanner.TokenIDQuotedName:
            case Scanner.TokenIDQuotedNameCT:
            case Scanner.TokenIDVar:
            case Scanner.TokenIDWhitespace:
            case Scanner.TokenIDSingleLineComment:
            case Scanner.TokenIDEnd:
                break;
            default: {
                Assert.isTrue(false);
                break;
            }
            } 
        }
        executeEdits(edits);
    }

    /**
     * Returns true for a non-empty selection.
     * @param selection the text selection to be validated.
     * @return true, if there is a valid selection
     */
    @Override
    protected boolean isValidSelection(ITextSelection selection) {
        if (selection == null || selection.isEmpty()) {
            return false;
        }
        return true;
    }

}
