/*
 * Static helpers shared across the plugin: array appending, finding line starts and line regions
 * in character sequences, boolean helpers meant to sit inside assert statements, predicate
 * quantifiers, null-aware equality, a deadline-based progress monitor, reading a stream into a
 * StringBuilder, a multimap over persistent lists, iterables over arrays or filtered collections,
 * and running an operation as a background Job. The quantifiers all reduce to contains: all is
 * contains of the negated predicate turned around, and some and none wrap contains. The class
 * holds no mutable static state; only the timeout monitor and the job in runNonFreezing keep state
 * of their own.
 */
package se.melnenex.sicstus.utils;

import com.github.krukow.clj_lang.IPersistentList;
import com.github.krukow.clj_lang.PersistentList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.widgets.Display;

import se.melnenex.sicstus.ide.plugin.PluginLog;

public class Utils {

	/**
	 * Line-break characters for the offset methods; a CR directly followed by LF is treated as one
	 * break.
	 */
	private static final char LF = '\n';
	private static final char CR = '\r';
	
	
	
	/**
	 * Results of compare, using the Comparator sign convention: negative when the first argument
	 * orders first.
	 */
	public static final int O1_FIRST = -1;
	public static final int O2_FIRST = +1;
	public static final int O1_EQUALS_O2 = 0;
	
	/**
	 * Builds a new array one slot longer and leaves old unchanged; Arrays.copyOf keeps old's
	 * runtime component type, so the unchecked cast holds.
	 */
	public static <T> T[] append(T[] old, T value) {
		Object[] tmp = Arrays.copyOf(old, old.length + 1);
		tmp[old.length] = value;
		//noinspection unchecked
		return (T[]) tmp;
	}

	public static <T,TB extends T> T[] append(T[] a, TB[] b) {
		// With nothing to add, a itself is returned rather than a copy, so callers must not count
		// on a fresh array.
		if (b == null || b.length == 0)
			return a;
		Object[] tmp = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, tmp, a.length, b.length);
		//noinspection unchecked
		return (T[]) tmp;
	}
	
	public static int[] append(int[] old, int value) {
		int [] tmp = Arrays.copyOf(old, old.length + 1);
		tmp[old.length] = value;
		return tmp;
	}

	/**
	 * Accepts offsets from 0 to source.length() inclusive and returns the index of the first
	 * character of the line holding offset. For "ab\r\ncd", offsets 0 to 3 give 0, and offsets 4
	 * to 6 give 4.
	 */
	public static int getLineStartOfOffset(final int offset, final CharSequence source) throws BadLocationException {
		if (offset < 0 || offset > source.length())
			throw new BadLocationException();
		final int exclusiveEnd;
		// An offset on the CR or LF of a break is moved back to where the break begins, so the
		// break counts as part of the line it ends. For example, offset 3 (the LF) in "ab\r\ncd"
		// backs up to 2.
		if (offset < source.length()) {
			int c;
			if ((c = source.charAt(offset)) == LF) {
				if (offset > 0 && source.charAt(offset - 1) == CR)
					exclusiveEnd = offset - 1;
				else
					exclusiveEnd = offset;
			} else if (c == CR) {
				// A lone CR is flagged, but expect always returns true, so this assertion reports
				// the case and never fails.
				assert expect(offset + 1 < source.length() && source.charAt(offset + 1) == LF);
				exclusiveEnd = offset;
			} else {
				exclusiveEnd = offset;
			}
		} else {
			// An offset equal to the length is allowed and yields the start of the last line.
			exclusiveEnd = offset;
		}
		int i = exclusiveEnd;
		// Walks back until the previous character is a terminator or the text begins.
		while (i > 0) {
			int c = source.charAt(i - 1);
			boolean stop = (c == LF || c == CR);
			if (stop)
				break;
			i--;
		}
		// Compares the result with the older implementation, but only for offsets inside the text,
		// because that version throws at offset == length.
		assert invariant((offset < 0 || offset >= source.length()) || i == getLineStartOfOffset_LEGACY(offset, source));
		return i;
	}
	
	private static int getLineStartOfOffset_LEGACY(final int offset, final CharSequence source) throws BadLocationException {
		int i = offset;
		
		// Unlike the newer method, offset == length is rejected here.
		if (i < 0 || i >= source.length())
			throw new BadLocationException();
		
		// An offset on the LF of a CR LF pair is treated as if it were on the CR.
		if (i > 0 && source.charAt(i) == LF && source.charAt(i - 1) == CR) {
			i = i - 1;
		}
		
		if (i == 0 || source.length() <= 1) {
			return 0;
		}
		assert (i > 0 && source.length() > 1);
		if (source.charAt(i) == LF || source.charAt(i) == CR) {
			i--;
		}
		// If the character now at i is a terminator, the line starts just after it.
		switch (source.charAt(i)) {
		case LF:
		case CR:
			i++;
			Assert.isTrue(i < source.length());
			return i;
		}
		if (i == 0)
			return 0;
		assert (i > 0);
		assert (source.charAt(i) != LF && source.charAt(i) != CR);
		while (i != 0) {
			if (source.charAt(i - 1) == CR || source.charAt(i - 1) == LF)
				break;
			else
				i--;
		}
		return i;
	}

	/**
	 * @param offset 0-based offset
	 */
	public static IRegion getLineInformationOfOffset(final int offset,
			final CharSequence source) throws BadLocationException {
		// The line length stops before any terminator: for offset 5 in "ab\r\ncd" the start is 4,
		// the scan stops at 6, and the result is Region(4, 2).
		final int lineStart = getLineStartOfOffset(offset, source);
		int i = lineStart;
		int n = source.length();
		while (i < n && source.charAt(i) != CR && source.charAt(i) != LF) {
			i++;
		}
		final int lineLength = i - lineStart;
		return new Region(lineStart, lineLength);
	}

	/**
	 * These helpers always return true and do nothing else, so they can be placed inside assert
	 * statements, which only run when assertions are enabled.
	 */
	public static boolean noop() {
		return true;
	}
	public static boolean happens() {
		return true;
	}
	public static boolean happens(@SuppressWarnings("unused") boolean ignored) {
		return true;
	}
	public static boolean unexpected() {
		noop();
		return true;
	}


	/**
	 * Returns the object, flagging a null value as unexpected.
	 */
	public static <T> T expectNonNull(T object) {
		assert(expect(object != null));
		return object;
	}
	/**
	 * Flags an unexpected null and returns null.
	 */
	public static <T> T unexpectedNull() {
		assert unexpected();
		return null;
	}

	public static boolean tellme() {
		noop();
		return true;
	}
	public static boolean todo() {
		noop();
		return true;
	}
	public static boolean todo(@SuppressWarnings("unused") String msg) {
		return todo();
	}
	/**
	 * Returns true whatever value holds, so assert expect(x) never throws; a false value only
	 * passes through unexpected.
	 */
	public static boolean expect(boolean value) {
		if (!value)
			unexpected();
		return true;
	}
	public static boolean expectEqual(Object o1, Object o2) {
		// Equal references, including two nulls, pass; a null o1 with a non-null o2 is flagged;
		// otherwise o1.equals decides.
		if (o1 != o2) {
			if (o1 == null) {
				unexpected();
			} else if (!o1.equals(o2)) {
				unexpected();
			}
		}
		return true;
	}
	
	
	/**
	 * A null array counts as containing no null.
	 */
	public static boolean containsNull(Object [] a) {
		if (a != null) {
			for (int i = 0; i < a.length; i++) {
				if (a[i] == null) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	public static interface IPredicate<T> {
		boolean valueOf(T element);
	}

	public static interface IBooleanResult {
		boolean apply();
	}

	public static <T> 
	boolean contains (
			final Iterable<? extends T> elements,
			final IPredicate<T> pred)
	{
		// Stops at the first element that matches; an empty iterable gives false.
		for (T e:elements)
			if (pred.valueOf(e)) 
				return true;
		return false;
	}
	public static <T> 
	IPredicate<T> negate (final IPredicate<T> pred) {
		return new IPredicate<T>() {
			public boolean valueOf (final T param) {
				return !pred.valueOf(param);
			}
		};
	}
	public static <T> boolean all (
			final Iterable<? extends T> elements,
			IPredicate<T> pred) {
		// True for an empty iterable, since no element can fail the predicate.
		return ! contains (elements, negate (pred));
	}

	public static <T> boolean all (
			final T[] elements,
			IPredicate<T> pred) {
		// Arrays.asList wraps the array as a list; a null array throws NullPointerException.
		return all(java.util.Arrays.asList(elements), pred);
	}

	
	
	
	
	public static <T> boolean some (
			final Iterable<T> elements,
			IPredicate<T> pred)
	{
		return contains (elements, pred);
	}
	
	public static <T> boolean some (final T[] elements,IPredicate<T> pred) {
		return some(java.util.Arrays.asList(elements), pred);
	}
	public static <T> boolean none (final Iterable<T> elements, final IPredicate<T> pred) {
		return ! some (elements, pred);
	}

	public static <T> boolean none (final T[] elements, final IPredicate<T> pred) {
		return none(java.util.Arrays.asList(elements), pred);
	}
	
	@SuppressWarnings("unused")
	public static void purgeSoftReferences () {
		// The list is unreachable once the method returns, so the memory it filled can be
		// reclaimed.
		List<Object[]> s = new LinkedList<Object[]>();
		// allocate until memory runs out so that soft references get cleared
		try {
			while (true)
				s.add(new Object[1000]);
		} catch (OutOfMemoryError e) {
		}
	}
	
	/**
	 * Monitor that reports cancellation once a deadline in milliseconds has passed or once
	 * setCanceled(true) is called. The deadline is set at construction and pushed back by the full
	 * timeout on each beginTask, and all other progress callbacks are ignored.
	 */
	private static final class ProgressMonitorWithTimeout implements IProgressMonitor {
		private final long timeout;
		private long endTime;
		boolean cancelled = false;
		private ProgressMonitorWithTimeout(long timeout) {
			this.timeout = timeout;
			resetTimeout(this.timeout);
		}
		@Override
		public void beginTask(String name, int totalWork) {
			resetTimeout(timeout);
		}
		private void resetTimeout(long timeout) {
			endTime = System.currentTimeMillis() + timeout;
		}
		@Override
		public void done() {}
		@Override
		public void internalWorked(double work) {}
		@Override
		public boolean isCanceled() {
			// A timeout of zero or less makes the monitor cancelled from the start, since endTime
			// is already at or before the current time.
			boolean c = cancelled || endTime <= System.currentTimeMillis();
			assert (!c || logCancelled());
			return c;
		}
		private boolean logCancelled() {
			return true;
		}
		@Override
		public void setCanceled(boolean value) {
			cancelled = value;
		}
		@Override
		public void setTaskName(String name) {}
		@Override
		public void subTask(String name) {}
		@Override
		public void worked(int work) {}
	}
	public static IProgressMonitor createTimeoutProgressMonitor(final long timeout) {
		return new ProgressMonitorWithTimeout(timeout);
	}

	public static StringBuilder readAll(final BufferedReader bufferedReader, final int BUFFER_SIZE) throws IOException {
		StringBuilder builder = new StringBuilder();
		CharBuffer target = CharBuffer.allocate(BUFFER_SIZE);
		// The read fills target from its position; flip limits it to the chars just read so that
		// append copies only those, and clear readies it for the next read.
		while (bufferedReader.read(target) != -1) {
			target.flip();
			builder.append(target);
			target.clear();
		}
		return builder;
	}
	/**
	 * Returns null if the encoding is unsupported, and also if reading fails, because builder is
	 * only assigned when the inner readAll returns.
	 */
	public static StringBuilder readAll(final InputStream inputStream, final String encoding) {
		BufferedReader bufferedReader = null;
		StringBuilder builder = null;
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding));
		} catch (UnsupportedEncodingException e) {
			PluginLog.logError(e);
			return null;
		}
		try {
			final int BUFFER_SIZE = 2048;
			builder = readAll(bufferedReader, BUFFER_SIZE);
		} catch (IOException e) {
			PluginLog.logError(e);
		}
		return builder;
	}
	/**
	 * Unlike expect, returns b itself, so assert invariant(x) fails when x is false.
	 */
	public static boolean invariant(boolean b) {
		if (!b)
			unexpected();
		return b;
	}
	/**
	 * Gives false when either argument is null, even when both are; eq treats two nulls as equal.
	 */
	public static boolean equals(Object x, Object y) {
		return x != null && y != null && x.equals(y);
	}
	
	/** returns true if both x and y are null or if x.equals(y) */
	public static boolean eq(Object x, Object y) {
	    return (x == y || x != null && x.equals(y));
	}
	
	public static int hashCode(Object o) {
	    // Gives null the hash 0, consistent with eq.
	    return o == null ? 0 : o.hashCode(); 
	}
	public static boolean contains(IRegion region, int offset) {
	    if (region == null) return false;
        final int regionOffset = region.getOffset();
        final int regionLength = region.getLength();
        // Half-open range: Region(4, 2) contains 4 and 5 but not 6; a zero-length region or a
        // negative offset contains nothing.
        return regionOffset >= 0 && regionOffset <= offset && offset < regionOffset + regionLength; 
	}
	public static boolean ignore(Object ignored) {
		return true;
	}
	public static boolean ignore(int ignored) {
		return true;
	}
	public static boolean ignore(boolean ignored) {
		return true;
	}

	/**
	 * Map values are consed onto List.
	 */
	public static <K,V> void putMultiMap(K key, V value, Map<K ,IPersistentList<V>> pairMap) {
		// A missing key starts a one-element list; otherwise value is added to the existing bucket
		// and the new list replaces it in the map.
		IPersistentList<V> oldBucket = pairMap.get(key);
		IPersistentList<V> newBucket;
		if (oldBucket != null) {
			newBucket = PersistentUtils.cons(oldBucket, value);
		} else {
			newBucket = (IPersistentList<V>) new PersistentList(value);
		}
		pairMap.put(key, newBucket);
	}
	
	/**
	 * Iterable over an array reference stored as given; each iterator() call creates a fresh
	 * ArrayIterator, so the iterable can be walked more than once.
	 */
	private static final class ArrayIterable<T> implements Iterable<T> {
		
		private final Object[] iElements;
		
		ArrayIterable(Object[] elements) {
			this.iElements = elements;
		}
		
		public ArrayIterable(T e1, T e2) {
			this(new Object[] {e1,e2});
		}
		
		public ArrayIterable(T e1, T e2, T e3) {
			this(new Object[] {e1,e2,e3});
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public Iterator<T> iterator() {
			return new ArrayIterator<T>(iElements);
		}

	}
	
	
	public static <T> Iterable<T> iterable(T e1, T e2) {
		return new ArrayIterable<T>(e1, e2);
	}
	
	public static <T> Iterable<T> iterable(T e1, T e2, T e3) {
		return new ArrayIterable<T>(e1, e2, e3);
	}

	@SafeVarargs
	public static <T> Iterable<T> iterable(T ... elements) {
		return new ArrayIterable<T>(elements);
	}
	

    /**
     * Throws t unchanged, even when it is a checked exception. TE is inferred as RuntimeException
     * here and the cast is erased, so nothing checks it. The method never returns normally; the
     * return type lets callers write throw rethrowUnchecked(t).
     */
    public static RuntimeException rethrowUnchecked(Throwable t) {
        return uncheckHelper(t);
	}
	
	@SuppressWarnings("unchecked")
	private static <TE extends Throwable> TE uncheckHelper(Throwable t) throws TE {
		throw (TE) t;
	}
	
	public static int compare(int x, int y) {
		return x < y ? O1_FIRST : (x > y ? O2_FIRST : O1_EQUALS_O2);
	}
	
	/**
	 * Runs operation as a Job and waits for it while polling the caller's monitor. Returns true if
	 * the job finished during a join, and false if it was cancelled or interrupted while waiting.
	 */
	public static boolean runNonFreezing(final String name, final IRunnableWithProgress operation,IProgressMonitor progressMonitor) {
		SubMonitor sm = SubMonitor.convert(progressMonitor);
		Job job = new Job(name) {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				try {
					// The operation sees cancellation from either the caller's monitor or the
					// job's own monitor.
					IProgressMonitor combinedMonitor = new NullProgressMonitor() {
						@Override
						public boolean isCanceled() {
							if (sm.isCanceled())
								return true;
							if (monitor.isCanceled())
								return true;
							return false;
						}
					};
					operation.run(combinedMonitor);
				} catch (OperationCanceledException e) {
					PluginLog.log(e);
					return Status.CANCEL_STATUS;
				} catch (InterruptedException e) {
					assert unexpected();
					PluginLog.log(e);
					Thread.currentThread().interrupt();
					return Status.CANCEL_STATUS;
				} catch (InvocationTargetException e) {
					assert unexpected();
					PluginLog.log(e);
				}
				return Status.OK_STATUS;
			}
		};
		// Display.getCurrent is non-null only on a UI thread, so work started from there gets
		// interactive priority.
		int priority = Display.getCurrent() != null ? Job.INTERACTIVE : Job.SHORT;
		job.setPriority(priority);
		job.schedule();
		final long timeoutMillis = 1000;
		boolean monitorCanceled;
		do {
			try {
				// Waits up to one second at a time, with sm passed so the join can be cancelled;
				// the loop repeats until the job ends or sm is cancelled, after which the job is
				// cancelled.
				if (job.join(timeoutMillis, sm))
					return true;
			} catch (OperationCanceledException e) {
				return false;
			} catch (InterruptedException e) {
				assert unexpected();
				PluginLog.log(e);
				Thread.currentThread().interrupt(); return false;
			}
		} while(!(monitorCanceled = sm.isCanceled()));
		job.cancel();
		return false;
	}

	/**
	 * Lazy view: each iterator() call streams the collection again, so later changes are seen;
	 * elements that are not clazz instances, nulls included, are skipped.
	 */
	public static <T> Iterable<T> instances(final Collection<?> elements, final Class<T> clazz) {
		return () -> (
				elements
				.stream()
				.filter(clazz::isInstance)
				.map(clazz::cast)
				.iterator());
	}


}
