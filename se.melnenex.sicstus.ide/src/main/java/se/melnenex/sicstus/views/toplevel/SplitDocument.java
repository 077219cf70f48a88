package se.melnenex.sicstus.views.toplevel;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;

import se.melnenex.sicstus.ide.plugin.PluginLog;
import se.melnenex.sicstus.ui.toplevel.ISplitDocument;

/**
 * The document of a toplevel: the result area (output and echoed input) from offset 0 to the user
 * start, then the user area, the input being typed. Edits typed by the user only ever touch the
 * user area (SplitDocumentProtector), so the user start is the length of the result area.
 * Listeners get the changed area as the offset argument of hasChanged. Use from the UI thread.
 */
class SplitDocument implements ISplitDocument {

	private final IDocument document = new Document();
	private int resultLength = 0;
	private final ListenerList<IListener> listeners = new ListenerList<>(ListenerList.IDENTITY);

	public void addListener(IListener listener) {
		listeners.add(listener);
	}

	public void removeListener(IListener listener) {
		listeners.remove(listener);
	}

	public IDocument getDocument() {
		return document;
	}

	public int getUserStart() {
		return resultLength;
	}

	private int start(int area) {
		return (area & RESULT_AREA) != 0 ? 0 : resultLength;
	}

	private int end(int area) {
		return (area & USER_AREA) != 0 ? document.getLength() : resultLength;
	}

	public String getText(int area) {
		try {
			return document.get(start(area), end(area) - start(area));
		} catch (BadLocationException e) {
			PluginLog.logError(e);
			return "";
		}
	}

	public int getCharCount(int area) {
		return end(area) - start(area);
	}

	public void replace(String text, int area) {
		int start = start(area);
		int end = end(area);
		if ((area & KEEP_LAST_LINE) != 0) {
			// Keeps the last line of the area; for the result area that is the current prompt.
			try {
				end = Math.max(start, document.getLineOffset(document.getLineOfOffset(end)));
			} catch (BadLocationException e) {
				PluginLog.logError(e);
				return;
			}
		}
		change(start, end - start, text, area);
	}

	public void append(String text, int area) {
		int at = (area & USER_AREA) != 0 ? document.getLength() : resultLength;
		change(at, 0, text, area);
	}

	public void clear(int area) {
		replace("", area);
	}

	private void change(int offset, int length, String text, int area) {
		for (IListener listener : listeners) {
			listener.aboutToChange(this);
		}
		try {
			document.replace(offset, length, text);
		} catch (BadLocationException e) {
			PluginLog.logError(e);
			return;
		}
		if ((area & USER_AREA) == 0) {
			resultLength += text.length() - length;
		} else if ((area & RESULT_AREA) != 0) {
			resultLength = text.length();
		}
		for (IListener listener : listeners) {
			listener.hasChanged(this, area & ALL, length, text.length());
		}
	}

	public void dispose() {
		listeners.clear();
	}
}
