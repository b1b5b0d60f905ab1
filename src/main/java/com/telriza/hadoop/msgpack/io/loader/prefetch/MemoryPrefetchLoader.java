/*
 * Prefetch loader that reads the stream straight into an in-memory array of the declared size.
 */
package com.telriza.hadoop.msgpack.io.loader.prefetch;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

public class MemoryPrefetchLoader extends AbstractPrefetchLoader {
	protected byte[] buffer;

	public MemoryPrefetchLoader(InputStream stream, int size, Executor executor)
			throws IOException {
		super(stream, size);
		this.buffer = new byte[size];
		startPrefetch(executor);
	}

	protected int copy(int pos) {
		return buffer[pos] & 0xff;
	}

	protected void copy(int pos, byte[] b, int off, int len) {
		System.arraycopy(buffer, pos, b, off, len);
	}

	protected void prefetch(InputStream stream) throws IOException {
		while (limit < size) {
			// Because limit never exceeds size, this always comes to size - limit.
			int len = Math.min(size - limit, buffer.length);
			// Writes directly at offset limit, so loaded bytes stay contiguous from position zero.
			int n = stream.read(buffer, limit, len);
			if (n <= 0) {
				break;
			}
			limit += n;
			readNotify();
		}
	}
}
