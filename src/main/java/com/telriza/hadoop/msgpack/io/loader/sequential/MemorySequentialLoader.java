/*
 * On-demand loader that keeps the whole stream in an array of the declared size.
 */
package com.telriza.hadoop.msgpack.io.loader.sequential;

import java.io.IOException;
import java.io.InputStream;

public class MemorySequentialLoader extends AbstractSequentialLoader {
	protected byte[] buffer;

	public MemorySequentialLoader(InputStream stream, int size) {
		super(stream, size);
		this.buffer = new byte[size];
	}

	protected int copy(int pos) {
		return buffer[pos] & 0xff;
	}

	protected void copy(int pos, byte[] b, int off, int len) {
		System.arraycopy(buffer, pos, b, off, len);
	}

	protected int readMore() throws IOException {
		// Reads as much of the remaining range as the stream gives; a short read is fine because
		// require loops.
		return in.read(buffer, limit, size - limit);
	}
}
