package se.melnenex.sicstus.utils;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.runtime.Assert;

/** Helper class for knowing when all users are finished with a shared object...
 */
public final class TokenHolder {
	private final ReentrantLock iLock = new ReentrantLock();
	private final Condition iCondition = iLock.newCondition();
	/** <code>!= null</code> iff some one has claimed this holder. */
	private Token iToken;

	public class Token
	{
		public void release()
		{
			TokenHolder.this.release(this);
		}
	}

	/**
	 * @param nanosTimeout the time to wait if another token is claimed; a non-positive value means no waiting.
	 * @return {@link #iToken} or <code>null</code> if another {@link #iToken}
	 *         is held by some one else.
	 */
	public Token claim(long nanosTimeout) throws InterruptedException {
		long remainingNanos = nanosTimeout;
		iLock.lock();
		try {
			// signalAll wakes every waiter, but only the first to retake the lock finds the holder
			// free. The others see the new token and wait out their remaining time.
			while (iToken != null) {
				// A non-positive timeout still claims a free holder. It returns null at once only
				// when the holder is taken.
				if (remainingNanos <= 0) {
					return null;
				}
				//throws java.lang.InterruptedException
				remainingNanos = iCondition.awaitNanos(remainingNanos);
			}
			assert iToken == null;
			iToken = new Token();
			return iToken;
		}
		finally {
			iLock.unlock();
		}
	}

	private void release(Token token)
	{
		Assert.isNotNull(token);
		iLock.lock();
		try {
			// Only the current token can release. Releasing the same token twice fails, because
			// the holder is already cleared.
			Assert.isLegal(Utils.invariant(token == iToken));
			iToken = null;
			iCondition.signalAll();
		}
		finally {
			iLock.unlock();
		}
	}

}
