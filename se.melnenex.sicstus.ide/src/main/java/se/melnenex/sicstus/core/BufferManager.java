/*
 * Process-wide registry of reference-counted buffers keyed by load-unit handle, reached through
 * getDefault. The map holds its own reference to each stored buffer, and getBuffer adds a further
 * reference for the caller. All map access happens under the instance lock.
 */
package se.melnenex.sicstus.core;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;

public class BufferManager {

	private static boolean NO_BUFFER_CACHING = false;

	private static final BufferManager DEFAULT = new BufferManager();

	public static BufferManager getDefault() {
		return DEFAULT;
	}

	private final Map<IPrologLoadUnitHandle, IBuffer> map = new HashMap<IPrologLoadUnitHandle, IBuffer>();


	public IBuffer newBuffer(IPrologLoadUnitHandle prologLoadUnitHandle, long lengthLimit) throws CoreException {
		return new DocumentAdapter(prologLoadUnitHandle, lengthLimit);
	}

	/**
	 * Returns null when no buffer is cached for the unit; otherwise the returned buffer carries an
	 * extra reference taken for this caller.
	 */
	public IBuffer getBuffer(IPrologLoadUnitHandle unit)
	{
		synchronized(this)
		{
			IBuffer buf = map.get(unit);
			if (buf != null)
			{
				buf.addRef();
				return buf;
			}
		}
		return null;
	}

	public IBuffer removeBuffer(PrologLoadUnitHandle unit)
	{
		synchronized(this)
		{
			return map.remove(unit);
		}
	}

	public void addBuffer(PrologLoadUnitHandle unit, IBuffer buffer)
	{
		IBuffer oldBuffer = null;
		synchronized(this)
		{
			// Takes the map's reference first. If caching is off, the finally block drops that
			// reference again. On the caching path buffer is set to null, so the finally block
			// keeps the reference in the map.
			buffer.addRef();
			try {
				if (NO_BUFFER_CACHING)
				{
					oldBuffer = map.remove(unit);
				}
				else
				{
					oldBuffer = map.put(unit, buffer);
					buffer = null;
				}
			}
			finally{
				if (buffer != null)
					buffer.release();
			}
		}

		// The displaced buffer's map reference is released after the lock is left, so its release
		// work does not run while the manager is locked.
		if (oldBuffer != null)
			oldBuffer.release();
	}

}
