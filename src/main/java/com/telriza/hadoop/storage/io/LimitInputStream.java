package com.telriza.hadoop.storage.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the underlying stream up to an absolute position counted from the
 * point this stream was created, and keeps track of that position.
 *
 * The limit can be moved with {@link #setLimit(long)} at any time; reads
 * behave as end of stream once the position reaches the limit.
 */
public class LimitInputStream extends FilterInputStream {
    private long pos;
    private long limit;
    private long markPos = -1;

    public LimitInputStream(InputStream in, long limit) {
        super(in);
        this.limit = limit;
    }

    public long getPos() {
        return pos;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    private long remaining() {
        return limit - pos;
    }

    @Override
    public int read() throws IOException {
        // remaining() goes negative when setLimit moves the limit below pos, and that still reads
        // as end of stream.
        if (remaining() <= 0) {
            return -1;
        }
        int b = in.read();
        // pos counts only bytes actually delivered, so a -1 from the underlying stream leaves it
        // unchanged.
        if (b >= 0) {
            pos++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // A zero-length read returns 0 even at the limit, as InputStream requires.
        if (len == 0) {
            return 0;
        }
        long remaining = remaining();
        if (remaining <= 0) {
            return -1;
        }
        // The cast cannot overflow because the minimum never exceeds len, which is an int.
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n > 0) {
            pos += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long remaining = remaining();
        if (n <= 0 || remaining <= 0) {
            return 0;
        }
        long skipped = in.skip(Math.min(n, remaining));
        if (skipped > 0) {
            pos += skipped;
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        long remaining = remaining();
        if (remaining <= 0) {
            return 0;
        }
        return (int) Math.min(in.available(), remaining);
    }

    @Override
    public synchronized void mark(int readlimit) {
        // markSupported() is the underlying stream's
        in.mark(readlimit);
        markPos = pos;
    }

    @Override
    public synchronized void reset() throws IOException {
        if (markPos < 0) {
            throw new IOException("Mark not set");
        }
        in.reset();
        // Moving pos back to the mark keeps it in step with the underlying stream; the limit is
        // not restored.
        pos = markPos;
    }
}
