package se.melnenex.sicstus.utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.util.concurrent.BlockingQueue;

/**
 * A Reader over the chunks that a TunnelInputStream queues for one tunnel. An empty string in the
 * queue marks the end of the stream. A read blocks until a chunk is available.
 */
public class BlockingStringQueueReader extends Reader {

	private final BlockingQueue<String> queue;
	private String current = "";
	private int pos = 0;
	private boolean eof = false;

	public BlockingStringQueueReader(BlockingQueue<String> queue) {
		this.queue = queue;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		if (pos >= current.length()) {
			if (eof)
				return -1;
			try {
				current = queue.take();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
			pos = 0;
			if (current.length() == 0) {
				eof = true;
				return -1;
			}
		}
		int n = Math.min(len, current.length() - pos);
		current.getChars(pos, pos + n, cbuf, off);
		pos += n;
		return n;
	}

	@Override
	public boolean ready() {
		return pos < current.length() || !queue.isEmpty();
	}

	@Override
	public void close() {
		eof = true;
		current = "";
		pos = 0;
	}
}
