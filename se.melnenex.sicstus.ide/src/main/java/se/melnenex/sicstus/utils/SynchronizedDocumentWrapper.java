/*
 * Makes an IDocument usable from several threads by forwarding every call to one wrapped document
 * while holding a single per-wrapper monitor. Each method takes the monitor from getLock, makes
 * the same call on the wrapped document and releases the monitor on return, so the lock covers
 * exactly one call. Two calls through one wrapper never overlap, but the document may change
 * between two calls unless the caller holds getLock around both. Calls made on the wrapped
 * document directly skip this lock.
 */
package se.melnenex.sicstus.utils;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.BadPositionCategoryException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IDocumentPartitioningListener;
import org.eclipse.jface.text.IPositionUpdater;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Position;

/** A wrapper for (mutable) documents that synchronizes every access on a common lock.
 * TODO To improve. More-or-less possible to implement fully synchronized.
 * It is better to use only short-lived synchronized blocks. This means that
 * the following will NOT work (without special care):
 * 	document.getLength();
 * 	document.get(int offset, int length);
 * 
 * Instead:
 * synchronized (lock) {
 * 	document.getLength();
 * 	document.get(int offset, int length);
 * 	
 * }
 */
public class SynchronizedDocumentWrapper implements IDocument {

	/**
	 * Built with new, so each wrapper has its own distinct monitor rather than a shared interned
	 * literal; two wrappers of the same document do not exclude each other.
	 */
	private final Object iLock = new String("ImmutableDocument Lock");

	/**
	 * Every call delegates here. The field is fixed at construction, so the lock always guards the
	 * same document.
	 */
	private final IDocument iDocument;

	/**
	 * Non-null is checked only by assert. With assertions disabled, a null document is accepted
	 * and every later call throws NullPointerException inside the lock.
	 */
	public SynchronizedDocumentWrapper(IDocument document) {
		assert document != null;
		iDocument = document;
	}

	/**
	 * Every method of this class synchronizes on the value returned here. Callers that need
	 * several calls to be atomic lock on it too, and a subclass that overrides it moves all
	 * methods onto the new monitor.
	 */
	protected Object getLock() {
		return iLock;
	}

	public char getChar(int offset) throws BadLocationException {
		synchronized (getLock()) {
			return iDocument.getChar(offset);
		}
	}

	/**
	 * The length holds only while the lock is held. If this returns 10 and another thread shortens
	 * the text to 5 before a separate get(0, 10), that get throws BadLocationException, so hold
	 * getLock around both calls.
	 */
	public int getLength() {
		synchronized (getLock()) {
			return iDocument.getLength();
		}
	}

	public String get() {
		synchronized (getLock()) {
			return iDocument.get();
		}
	}

	public String get(int offset, int length) throws BadLocationException {
		synchronized (getLock()) {
			return iDocument.get(offset, length);
		}
	}

	/**
	 * The whole content swap is one locked call, so get through this wrapper returns either the
	 * old text or the new text, never a mix.
	 */
	public void set(String text) {
		synchronized (getLock()) {
			iDocument.set(text);
		}
	}

	/**
	 * Callbacks the wrapped document makes synchronously during the replace run with the lock
	 * still held. They can call back into this wrapper on the same thread because Java monitors
	 * are reentrant.
	 */
	public void replace(int offset, int length, String text)
			throws BadLocationException {
		synchronized (getLock()) {
			iDocument.replace(offset, length, text);
		}
	}

	/**
	 * Registration shares the lock with edits, so a listener added from another thread is never
	 * attached in the middle of a replace made through this wrapper.
	 */
	public void addDocumentListener(IDocumentListener listener) {
		synchronized (getLock()) {
			iDocument.addDocumentListener(listener);
		}
	}

	public void removeDocumentListener(IDocumentListener listener) {
		synchronized (getLock()) {
			iDocument.removeDocumentListener(listener);
		}
	}

	public void addPrenotifiedDocumentListener(IDocumentListener documentAdapter) {
		synchronized (getLock()) {
			iDocument.addPrenotifiedDocumentListener(documentAdapter);
		}
	}

	public void removePrenotifiedDocumentListener(
			IDocumentListener documentAdapter) {
		synchronized (getLock()) {
			iDocument.removePrenotifiedDocumentListener(documentAdapter);
		}
	}

	public void addPositionCategory(String category) {
		synchronized (getLock()) {
			iDocument.addPositionCategory(category);
		}
	}

	public void removePositionCategory(String category)
			throws BadPositionCategoryException {
		synchronized (getLock()) {
			iDocument.removePositionCategory(category);
		}
	}

	public String[] getPositionCategories() {
		synchronized (getLock()) {
			return iDocument.getPositionCategories();
		}
	}

	public boolean containsPositionCategory(String category) {
		synchronized (getLock()) {
			return iDocument.containsPositionCategory(category);
		}
	}

	public void addPosition(Position position) throws BadLocationException {
		synchronized (getLock()) {
			iDocument.addPosition(position);
		}
	}

	public void removePosition(Position position) {
		synchronized (getLock()) {
			iDocument.removePosition(position);
		}
	}

	public void addPosition(String category, Position position)
			throws BadLocationException, BadPositionCategoryException {
		synchronized (getLock()) {
			iDocument.addPosition(category, position);
		}
	}

	public void removePosition(String category, Position position)
			throws BadPositionCategoryException {
		synchronized (getLock()) {
			iDocument.removePosition(category, position);
		}
	}

	/**
	 * The returned positions are used after the monitor is released. To compare their offsets with
	 * text from get, hold getLock across both calls.
	 */
	public Position[] getPositions(String category)
			throws BadPositionCategoryException {
		synchronized (getLock()) {
			return iDocument.getPositions(category);
		}
	}

	public boolean containsPosition(String category, int offset, int length) {
		synchronized (getLock()) {
			return iDocument.containsPosition(category, offset, length);
		}
	}

	public int computeIndexInCategory(String category, int offset)
			throws BadLocationException, BadPositionCategoryException {
		synchronized (getLock()) {
			return iDocument.computeIndexInCategory(category, offset);
		}
	}

	public void addPositionUpdater(IPositionUpdater updater) {
		synchronized (getLock()) {
			iDocument.addPositionUpdater(updater);
		}
	}

	public void removePositionUpdater(IPositionUpdater updater) {
		synchronized (getLock()) {
			iDocument.removePositionUpdater(updater);
		}
	}

	public void insertPositionUpdater(IPositionUpdater updater, int index) {
		synchronized (getLock()) {
			iDocument.insertPositionUpdater(updater, index);
		}
	}

	public IPositionUpdater[] getPositionUpdaters() {
		synchronized (getLock()) {
			return iDocument.getPositionUpdaters();
		}
	}

	public String[] getLegalContentTypes() {
		synchronized (getLock()) {
			return iDocument.getLegalContentTypes();
		}
	}

	public String getContentType(int offset) throws BadLocationException {
		synchronized (getLock()) {
			return iDocument.getContentType(offset);
		}
	}

	public ITypedRegion getPartition(int offset) throws BadLocationException {
		synchronized (getLock()) {
			return iDocument.getPartition(offset);
		}
	}

	public ITypedRegion[] computePartitioning(int offset, int length)
			throws BadLocationException {
		synchronized (getLock()) {
			return iDocument.computePartitioning(offset, length);
		}
	}

	public void addDocumentPartitioningListener(
			IDocumentPartitioningListener listener) {
		synchronized (getLock()) {
			iDocument.addDocumentPartitioningListener(listener);
		}
	}

	public void removeDocumentPartitioningListener(
			IDocumentPartitioningListener listener) {
		synchronized (getLock()) {
			iDocument.removeDocumentPartitioningListener(listener);
		}
	}

	public void setDocumentPartitioner(IDocumentPartitioner partitioner) {
		synchronized (getLock()) {
			iDocument.setDocumentPartitioner(partitioner);
		}
	}

	public IDocumentPartitioner getDocumentPartitioner() {
		synchronized (getLock()) {
			return iDocument.getDocumentPartitioner();
		}
	}

	public int getLineLength(int line) throws BadLocationException {
		synchronized (getLock()) {
			return iDocument.getLineLength(line);
		}
	}

	/**
	 * This and getLineOffset each lock separately. Converting an offset to a line and back agrees
	 * with one document state only inside a caller-held getLock block.
	 */
	public int getLineOfOffset(int offset) throws BadLocationException {
		synchronized (getLock()) {
			return iDocument.getLineOfOffset(offset);
		}
	}

	public int getLineOffset(int line) throws BadLocationException {
		synchronized (getLock()) {
			return iDocument.getLineOffset(line);
		}
	}

	public IRegion getLineInformation(int line) throws BadLocationException {
		synchronized (getLock()) {
			return iDocument.getLineInformation(line);
		}
	}

	public IRegion getLineInformationOfOffset(int offset)
			throws BadLocationException {
		synchronized (getLock()) {
			return iDocument.getLineInformationOfOffset(offset);
		}
	}

	public int getNumberOfLines() {
		synchronized (getLock()) {
			return iDocument.getNumberOfLines();
		}
	}

	public int getNumberOfLines(int offset, int length)
			throws BadLocationException {
		synchronized (getLock()) {
			return iDocument.getNumberOfLines(offset, length);
		}
	}

	public int computeNumberOfLines(String text) {
		synchronized (getLock()) {
			return iDocument.computeNumberOfLines(text);
		}
	}

	public String[] getLegalLineDelimiters() {
		synchronized (getLock()) {
			return iDocument.getLegalLineDelimiters();
		}
	}

	public String getLineDelimiter(int line) throws BadLocationException {
		synchronized (getLock()) {
			return iDocument.getLineDelimiter(line);
		}
	}

	/**
	 * The returned offset refers to the text as it was during the call. Another thread may edit
	 * the text once the lock is released, so reading the match must also happen under getLock.
	 */
	public int search(int startOffset, String findString,
			boolean forwardSearch, boolean caseSensitive, boolean wholeWord)
			throws BadLocationException {
		synchronized (getLock()) {
			return iDocument.search(startOffset, findString, forwardSearch,
					caseSensitive, wholeWord);
		}
	}

}
