/*
 * On-demand loader that writes stream chunks to a temporary file and reads them back through a
 * read-only memory map of that region.
 */
package com.telriza.hadoop.msgpack.io.loader.sequential;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class FileSequentialLoader extends AbstractSequentialLoader {
	protected RandomAccessFile fout;
	protected MappedByteBuffer buffer;
	private byte[] tmp;

	public FileSequentialLoader(InputStream stream, int size, File tempfile,
			long tempFileOffset) throws IOException {
		super(stream, size);

		this.fout = new RandomAccessFile(tempfile, "rw");
		FileChannel fc = fout.getChannel();
		this.buffer = fc.map(FileChannel.MapMode.READ_ONLY, tempFileOffset,
				size);
		// Aligns file writes with mapped position zero at tempFileOffset.
		fout.seek(tempFileOffset);

		this.tmp = new byte[16384];
	}

	protected int copy(int pos) {
		return buffer.get(pos) & 0xff;
	}

	protected void copy(int pos, byte[] b, int off, int len) {
		// Position followed by a relative get must not interleave between threads.
		synchronized (buffer) {
			buffer.position(pos);
			buffer.get(b, off, len);
		}
	}

	protected int readMore() throws IOException {
		// Chunks are capped at 16384: with size 20000 and limit 16384, 3616 bytes are requested.
		int len = Math.min(tmp.length, size - limit);
		int n = in.read(tmp, 0, len);
		if (n > 0) {
			fout.write(tmp, 0, n);
		}
		return n;
	}

	public synchronized void close() throws IOException {
		super.close();
		if (fout != null) {
			fout.close();
			fout = null;
		}
	}
}
