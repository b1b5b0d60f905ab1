/*
 * On-demand loader that fills its storage in the calling thread. require calls readMore until
 * limit covers the wanted position, adding each result to limit. Subclasses supply readMore and
 * copy.
 */
package com.telriza.hadoop.msgpack.io.loader.sequential;

import com.telriza.hadoop.msgpack.io.loader.Loader;

import java.io.IOException;
import java.io.InputStream;

abstract class AbstractSequentialLoader implements Loader {
	protected InputStream in;
	protected int size;
	protected int limit;

	public AbstractSequentialLoader(InputStream stream, int size) {
		this.in = stream;
		this.size = size;
	}

	public int getSize() {
		return size;
	}

	public int available() {
		return limit;
	}

	public int read(int pos) throws IOException {
		if (!require(pos + 1)) {
			return -1;
		}
		return copy(pos);
	}

	public synchronized int read(int pos, byte[] b, int off, int len)
			throws IOException {
		if (!require(pos + 1)) {
			if (len == 0) {
				return 0;
			}
			return -1;
		}

		len = Math.min(len, limit - pos);
		copy(pos, b, off, len);
		return len;
	}

	protected abstract int copy(int pos) throws IOException;

	protected abstract void copy(int pos, byte[] b, int off, int len)
			throws IOException;

	/**
	 * Synchronized so concurrent readers cannot run readMore at once and double-count limit.
	 */
	private synchronized boolean require(int pos) throws IOException {
		if (limit >= pos) {
			return true;
		}
		// Returns false, without reading, for positions beyond size.
		if (size < pos) {
			return false;
		}
		if (in == null) {
			return false;
		}
		do {
			int n = readMore();
			// A stream that ends early leaves the loaded prefix readable, and further requests
			// past it keep returning false.
			if (n < 0) {
				return false; // unexpected EOF
			}
			limit += n;
		} while (limit < pos);

		return true;
	}

	protected abstract int readMore() throws IOException;

	public synchronized void close() throws IOException {
		if (in != null) {
			in.close();
			in = null;
		}
	}

	/**
	 * Reads up to size, then closes the source stream; bytes already loaded remain readable.
	 */
	public synchronized void loadAll() throws IOException {
		require(getSize());
		close();
	}
}
