package com.telriza.hadoop.storage.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.mapred.Reporter;

/**
 * Counts the bytes read from the underlying stream and the time spent
 * reading them into two counters of a Reporter. The reporter may be null,
 * in which case the stream just passes reads through.
 *
 * Mark/reset is not supported so that bytes are never counted twice.
 */
public class ReportingInputStream extends FilterInputStream {
    private final Reporter reporter;
    private final Enum<?> bytesCounter;
    private final Enum<?> msecCounter;

    // time is measured in nanoseconds and reported in whole milliseconds;
    // the sub-millisecond remainder is carried over to the next read
    private long elapsedNanos;
    private long reportedMsec;

    public ReportingInputStream(InputStream in, Reporter reporter, Enum<?> bytesCounter, Enum<?> msecCounter) {
        super(in);
        this.reporter = reporter;
        this.bytesCounter = bytesCounter;
        this.msecCounter = msecCounter;
    }

    @Override
    public int read() throws IOException {
        if (reporter == null) {
            return in.read();
        }
        long start = System.nanoTime();
        int b = -1;
        try {
            b = in.read();
            return b;
        } finally {
            report(b >= 0 ? 1 : 0, start);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (reporter == null) {
            return in.read(b, off, len);
        }
        long start = System.nanoTime();
        int n = -1;
        try {
            n = in.read(b, off, len);
            return n;
        } finally {
            report(n > 0 ? n : 0, start);
        }
    }

    @Override
    public long skip(long n) throws IOException {
        // skipping a network stream still transfers the bytes
        if (reporter == null) {
            return in.skip(n);
        }
        long start = System.nanoTime();
        long skipped = 0;
        try {
            skipped = in.skip(n);
            return skipped;
        } finally {
            report(skipped > 0 ? skipped : 0, start);
        }
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void mark(int readlimit) {
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    private synchronized void report(long bytes, long startNanos) {
        elapsedNanos += System.nanoTime() - startNanos;
        long msec = elapsedNanos / 1000000L;
        if (bytes > 0) {
            reporter.incrCounter(bytesCounter, bytes);
        }
        if (msec > reportedMsec) {
            reporter.incrCounter(msecCounter, msec - reportedMsec);
            reportedMsec = msec;
        }
    }
}
