package se.melnenex.sicstus.editor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * A {@link CharSequence} backed by an {@link IDocument}.
 * 
 * I.e. an immutable character sequence that is a
 * view of an {@link IDocument}.
 * 
 * 
 * If the document is modified, the character sequence
 * will reflect the changes made to the document when 
 * methods are called.
 * 
 * Note: The character sequence is immutable from Java's
 * perspective, but not from a global perspective.
 * 
 * 
 * 
 * @see BadLocationException
 */
public
class DocumentCharSequence
implements CharSequence {
    

    private final IDocument iDocument;
    private final int iStart;
    private final int iMaxLength;
    
    
    /**
     * Constructor.
     * 
     * @param document the document containing the data.
     * @param start the document offset from which this sequence starts.
     * @param maxLength the maximum length of this sequence. 
     * @pre document != null && start >= 0
     */
    protected
    DocumentCharSequence(IDocument document, int start, int maxLength) {
        // Negative bounds would break the offset arithmetic in length() and charAt; callers whose
        // values may be negative go through valueOf, which turns them into an empty sequence.
        assert maxLength >= 0;
        assert start >= 0;
        iDocument = document;
        iStart = start;
        iMaxLength = maxLength;
    }

    /**
     * Constructor.
     * 
     * @param document the document containing the data.
     * @see #DocumentCharSequence(IDocument, int, int)
     */
    protected
    DocumentCharSequence(IDocument document) {
        // Integer.MAX_VALUE leaves the length bounded only by the document, so the sequence covers
        // the whole document as it grows or shrinks.
        this(document, 0, Integer.MAX_VALUE);
    }

    /**
     * Factory method.
     * 
     * @param document the backing document.
     * @param start the starting position in the 
     * document corresponding to offset zero.
     * @param length the maximum length of the returned
     * character sequence.
     * @return a character sequence backed by <code>document</code>.
     * 
     * @pre document != null
     * @post result != null
     * @post result.length <= length;
     */
    public static DocumentCharSequence
    valueOf(IDocument document, int start, int length) {
        // Negative start or length yields an empty sequence at offset 0 instead of tripping the
        // constructor's assertions.
        if (start < 0 || length < 0) {
            return new DocumentCharSequence(document, 0, 0);
        }
        return new DocumentCharSequence(document, start, length);
    }
    
    /**
     * Factory method.
     * 
     * @see #valueOf(IDocument, int, int)
     */
    public static DocumentCharSequence
    valueOf(IDocument document) {
        return new DocumentCharSequence(document);
    }
    
    /* (non-Javadoc)
     * @see java.lang.CharSequence#length()
     */
    public int
    length() {
        // Only the part of the document after iStart belongs to this sequence
        return Math.min(iMaxLength, Math.max(0, iDocument.getLength() - iStart));
    }

    /* (non-Javadoc)
     * @see java.lang.CharSequence#charAt(int)
     */
    public char
    charAt(int index) {
        try {
            // Indexes are relative to iStart; e.g. with start 10, index 3 reads document offset
            // 13. The document's BadLocationException becomes the IndexOutOfBoundsException that
            // the CharSequence contract requires.
            return iDocument.getChar(iStart + index);
        } catch (BadLocationException e) {
            throw new IndexOutOfBoundsException(e.getLocalizedMessage());
        }
    }

    /* (non-Javadoc)
     * @see java.lang.CharSequence#subSequence(int, int)
     */
    public CharSequence
    subSequence(int start, int end) {
        int length = end - start;
        try {
            // IDocument.get returns a String, so unlike this sequence the result is a snapshot and
            // later document edits do not show in it.
            return iDocument.get(iStart + start, length);
        } catch (BadLocationException e) {
            throw new IndexOutOfBoundsException(e.getLocalizedMessage());
        }
    }

}
