/*
 * Prefetch loader that stages the stream in a temporary file. The background task writes chunks
 * through a RandomAccessFile, and readers see them through a read-only memory map of the same
 * region.
 */
package com.telriza.hadoop.msgpack.io.loader.prefetch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.Executor;

public class FilePrefetchLoader extends AbstractPrefetchLoader {
	private RandomAccessFile fout;
	private MappedByteBuffer buffer;

	public FilePrefetchLoader(InputStream stream, int size, Executor executor,
			File tempfile, long tempFileOffset) throws IOException {
		super(stream, size);

		this.fout = new RandomAccessFile(tempfile, "rw");
		FileChannel fc = fout.getChannel();
		// The map covers size bytes starting at tempFileOffset, so position 0 maps to that offset.
		this.buffer = fc.map(FileChannel.MapMode.READ_ONLY, tempFileOffset,
				size);
		// Moves the write position to the start of the mapped region so written bytes line up with
		// mapped positions.
		fout.seek(tempFileOffset);

		startPrefetch(executor);
	}

	protected int copy(int pos) {
		return buffer.get(pos) & 0xff;
	}

	protected void copy(int pos, byte[] b, int off, int len) {
		// Setting the position and then doing a relative get are two steps on one shared buffer,
		// so they must not interleave.
		synchronized (buffer) {
			buffer.position(pos);
			buffer.get(b, off, len);
		}
	}

	protected void prefetch(InputStream stream) throws IOException {
		byte[] tmp = new byte[16384];
		while (limit < size) {
			// Chunks are capped at 16384 bytes: with size 40000 and limit 32768, only 7232 are
			// read.
			int len = Math.min(size - limit, tmp.length);
			int n = stream.read(tmp, 0, len);
			if (n <= 0) {
				break;
			}
			fout.write(tmp, 0, n);
			limit += n;
			// Signals only after limit has grown, so a woken reader sees the new bytes.
			readNotify();
		}
	}

	public synchronized void close() throws IOException {
		super.close();
		if (fout != null) {
			fout.close();
			fout = null;
		}
	}
}
