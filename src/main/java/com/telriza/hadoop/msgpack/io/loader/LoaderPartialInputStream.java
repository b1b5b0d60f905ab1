/*
 * Exposes the window from offset to offset plus length of a Loader as an InputStream. It keeps its
 * own absolute position, so several windows can read one loader independently. Each read asks the
 * loader for bytes at the current position and never passes the limit. Closing leaves the loader
 * open.
 */
package com.telriza.hadoop.msgpack.io.loader;

import java.io.IOException;
import java.io.InputStream;

public class LoaderPartialInputStream extends InputStream {
	protected Loader loader;
	protected int limit;
	protected int pos;
	protected int markpos;

	public LoaderPartialInputStream(Loader loader, int offset, int length) {
		this.loader = loader;
		// The limit is an absolute end position: offset 10 and length 5 give limit 15.
		this.limit = offset + length;
		this.pos = offset;
	}

	public int getPos() {
		return pos;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit (int limit) {
		this.limit = limit;
	}

	public int available() {
		// Counts loaded bytes past pos and ignores limit.
		return loader.available() - pos;
	}

    public void mark(int limit) {
    	markpos = pos;
    }

    public boolean markSupported() {
        return true;
    }

	public int read() throws IOException {
		if(limit <= pos) {
			return -1;
		}
		int b = loader.read(pos);
		// A negative loader result means no byte, so the position must stay put.
		if(b >= 0) {
			pos += 1;
		}
		return b;
	}

    public int read(byte[] b, int off, int len) throws IOException {
		if(limit <= pos) {
			return -1;
		}
		// Stops at the window end: with pos 12, limit 15 and len 8, the loader is asked for 3
		// bytes.
		len = Math.min(limit - pos , len);
		int n = loader.read(pos, b, off, len);
		if(n > 0) {
			pos += n;
		}
		return n;
    }

	public long skip(long n) {
		// Skipping stops at limit and returns the distance actually moved, which may be less than
		// n.
		long npos = Math.min(limit, pos + n);
		long diff = npos - pos;
		pos = (int) npos;
		return diff;
	}

    public void reset() {
    	pos = markpos;
    }

	public void close() throws IOException {
	}
}
