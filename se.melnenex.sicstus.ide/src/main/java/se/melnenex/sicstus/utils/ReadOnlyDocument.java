package se.melnenex.sicstus.utils;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;

/**
 * A document whose text is fixed at construction. Every attempt to change the text throws
 * {@link UnsupportedOperationException}; positions, partitioning and reading work as in
 * {@link Document}.
 */
public class ReadOnlyDocument extends Document {

	public ReadOnlyDocument(String contents) {
		super(contents);
	}

	@Override
	public void replace(int pos, int length, String text, long modificationStamp) throws BadLocationException {
		throw new UnsupportedOperationException("Read-only document");
	}

	@Override
	public void replace(int pos, int length, String text) throws BadLocationException {
		throw new UnsupportedOperationException("Read-only document");
	}

	@Override
	public void set(String text) {
		throw new UnsupportedOperationException("Read-only document");
	}

	@Override
	public void set(String text, long modificationStamp) {
		throw new UnsupportedOperationException("Read-only document");
	}
}
