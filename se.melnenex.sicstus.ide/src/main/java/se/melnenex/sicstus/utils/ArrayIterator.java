/*
 * Walks the array from index 0 upward, returning one element per next call, cast to T.
 */
package se.melnenex.sicstus.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over an array without copying it; remove is unsupported.
 */
public final class ArrayIterator<T> 
implements Iterator<T> 
{
	/**
	 * Index of the next element to return; it equals the array length once all are returned.
	 */
	private int iIdx;
	private final Object[] iElements;
	public ArrayIterator(Object[] elements) {
		this.iElements = elements;
		this.iIdx = 0;
	}
	@Override
	public boolean hasNext() {
		if (iIdx < iElements.length)
			return true;
		else
			return false;
	}
	@Override
	public T next() {
		// Past the end, next throws and the index stays unchanged.
		if (!hasNext())
			throw new NoSuchElementException();
		return (T) iElements[iIdx++];
	}
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
