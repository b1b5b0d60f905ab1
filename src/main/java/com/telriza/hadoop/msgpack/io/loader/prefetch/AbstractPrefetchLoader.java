/*
 * Loads a stream on a background task while readers wait for the bytes they need. The task runs
 * prefetch, which raises limit and signals lock after each chunk. Readers block in require until
 * limit covers their position or the stream is closed. Closing nulls the stream, records any error
 * and wakes all waiters, which then rethrow that error or report end of data.
 */
package com.telriza.hadoop.msgpack.io.loader.prefetch;

import com.telriza.hadoop.msgpack.io.loader.Loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.Executor;

abstract class AbstractPrefetchLoader implements Loader {
	class PrefetchTask implements Runnable {
		private InputStream stream;

		public PrefetchTask(InputStream stream) {
			this.stream = stream;
		}

		@Override
		public void run() {
			try {
				try {
					prefetch(stream);
				} catch (IOException ex) {
					// readers get the error, not an end of data
					close(ex);
				} finally {
					// Runs after an error as well; the second close finds in already null and does
					// nothing.
					close();
				}
			} catch (IOException exx) {
			}
		}
	}

	protected InputStream in;
	/**
	 * Count of bytes loaded so far, written by the prefetch task and read by readers.
	 */
	protected int limit;
	protected int size;
	protected IOException error;
	protected Object lock;

	public AbstractPrefetchLoader(InputStream stream, int size) {
		this.in = stream;
		this.limit = 0;
		this.size = size;
		this.lock = new Object();
	}

	protected void startPrefetch(Executor executor) throws IOException {
		executor.execute(new PrefetchTask(in));
	}

	public int getSize() {
		return size;
	}

	public int available() {
		return limit;
	}

	public int read(int pos) throws IOException {
		// Requiring pos + 1 bytes means the byte at pos itself is loaded.
		if (!require(pos + 1)) {
			return -1;
		}
		return copy(pos);
	}

	public int read(int pos, byte[] b, int off, int len) throws IOException {
		if (!require(pos + 1)) {
			if (len == 0) {
				return 0;
			}
			return -1;
		}

		// Hands back only bytes already loaded, so the result can be shorter than requested.
		len = Math.min(len, limit - pos);
		copy(pos, b, off, len);
		return len;
	}

	protected abstract int copy(int pos) throws IOException;

	protected abstract void copy(int pos, byte[] b, int off, int len)
			throws IOException;

	protected abstract void prefetch(InputStream stream) throws IOException;

	/**
	 * Wakes one reader waiting in require after limit has grown.
	 */
	protected void readNotify() {
		synchronized (lock) {
			lock.notify();
		}
	}

	private boolean require(int pos) throws IOException {
		if (limit >= pos) {
			return true;
		}

		// A null stream with no error means loading ended normally, so no lock or wait is needed.
		if (in == null && error == null) {
			return false;
		}

		// Positions beyond the declared size can never arrive.
		if (size < pos) {
			return false;
		}

		synchronized (lock) {
			// Loops because a wakeup may bring too few bytes, or may come from close rather than
			// from new data.
			while (limit < pos) {
				if (in == null) {
					if (error != null) {
						throw error;
					}
					return false;
				}
				try {
					lock.wait();
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException();
				}
			}
			return true;
		}
	}

	private synchronized void close(IOException ex) throws IOException {
		if (in != null) {
			synchronized (lock) {
				in.close();
				in = null;
				this.error = ex;
				// wake readers still waiting for data that will never arrive
				lock.notifyAll();
			}
		}
	}

	public void close() throws IOException {
		close(null);
	}
}
