package se.melnenex.sicstus.utils;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;

public final class DocumentUtils {

    private DocumentUtils() {
    }

    /**
     * Returns the line information of the line after the one containing offset.
     * @return the line information of the next line
     * @throws BadLocationException if there is no next line
     */        
    public static IRegion getNextLineInformationOfOffset(IDocument document, int offset)
    throws BadLocationException {
        // The +1 goes past the last line and throws BadLocationException.
        return document.getLineInformation(document.getLineOfOffset(offset) + 1);
    }

    /**
     * Returns the line information of the line before the one containing offset.
     * @return the line information of the previous line
     * @throws BadLocationException if there is no previous line
     */
    public static IRegion getPreviousLineInformationOfOffset(IDocument document, int offset)
    throws BadLocationException {
        // On line 0 this asks for line -1, which throws BadLocationException.
        return document.getLineInformation(document.getLineOfOffset(offset) - 1);
    }

}
