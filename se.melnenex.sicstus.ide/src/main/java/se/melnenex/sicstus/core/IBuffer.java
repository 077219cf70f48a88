package se.melnenex.sicstus.core;

public interface IBuffer extends IReferenceCounted {
	/**
	 * Returned by getModificationStamp when the buffer cannot tell its modification stamp.
	 */
	public static final long UNKNOWN_MODIFICATION_STAMP = -1;
	
	public abstract String getContents();

	public abstract void addBufferChangeListener(IBufferChangeListener listener);

	public abstract void removeBufferChangeListener(IBufferChangeListener listener);

	public abstract boolean isClosed();

	public abstract void close();

	/**
	 * Returns the current modification stamp of this buffer.
	 * 
	 * @return the buffer's current modification stamp
	 */
	long getModificationStamp();

}
