package se.melnenex.sicstus.core;

import org.eclipse.core.runtime.CoreException;

/**
 * Gives access to source text by 0-based offsets. The code-point accessors only accept offsets
 * inside the current text item.
 */
public interface ISourceCharsProvider {
    /**
     * Get a substring of the source code.
     * 
     * @param start
     *            0-based starting offset in source space
     * @param end
     *            0-based ending offset in source space, exclusive
     * @return the characters of the source from {@code start} up to
     *         {@code end}.
     */
    CharSequence getSourceChars(int start, int end)
	    throws CoreException;

    /**
     * @param i
     *            0-based offset in source space which must fall within a {@code
     *            PrologTextItem
     *            .getOffset()..getOffset()+PrologTextItem.getLength()}.
     * @return the 0-based {@code i}:th code point in the source.
     */
    int getSourceCodePointAt(int i)
	    throws CoreException;

    /**
     * @param i
     *            0-based offset in source space which must fall within a {@code
     *            PrologTextItem
     *            .getOffset()..getOffset()+PrologTextItem.getLength()}.
     * @return the code point in the source before offset {@code i}.
     */
    int getSourceCodePointBefore(int i)
	    throws CoreException;

    /**
     * Offset where this provider's source begins. The offsets used by the accessors above are in
     * the same source space.
     */
    int getSourceStart()
	    throws CoreException;

    /**
     * Length of the source that starts at getSourceStart.
     */
    int getSourceLength()
	    throws CoreException;
}
