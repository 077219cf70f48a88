package se.melnenex.sicstus.ui.toplevel;

import org.eclipse.jface.text.IDocument;

/**
 * Splits one {@link IDocument} in two parts, one with the user
 * part and one with the result part.
 */
public interface ISplitDocument {

	/** For the user part of the document */
	public static final int USER_AREA = 1;
	/**
	 * Area values are bit flags, so ALL is 3 and KEEP_LAST_LINE (4) can be OR-ed with them.
	 */
	public static final int RESULT_AREA = 2;
	/** Convenience */
	public static final int ALL = USER_AREA + RESULT_AREA;
	/**
	 * To be used to prevent the user from deleting the last line of the user area.
	 */
	public static final int KEEP_LAST_LINE = 4;

	/**
	 * Listener for document changes
	 */
	public interface IListener {
		/**
		 * Reports a change at offset, giving the number of characters removed and added.
		 */
		public void hasChanged(ISplitDocument doc, int offset,
				int removedLength, int addedLength);

		public void aboutToChange(ISplitDocument doc);
	}

	public void addListener(IListener listener);

	public void removeListener(IListener listener);

	public IDocument getDocument();

	public int getUserStart();

	public String getText(int area);

	public void replace(String text, int area);

	public int getCharCount(int area);

	public void append(String text, int area);

	public void clear(int area);

	public void dispose();

}
