package com.telriza.hadoop.storage.io;

import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.telriza.hadoop.msgpack.io.MultiInputStream;
import com.telriza.hadoop.msgpack.io.loader.Loader;
import com.telriza.hadoop.msgpack.io.loader.LoaderInputStream;
import com.telriza.hadoop.msgpack.io.loader.prefetch.FilePrefetchLoader;
import com.telriza.hadoop.msgpack.io.loader.prefetch.MemoryPrefetchLoader;
import com.telriza.hadoop.storage.S3StorageBackend;
import com.telriza.hadoop.storage.S3StorageBackend.S3Counter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * MultiInputStream over one S3 object.
 *
 * The main stream is the content of the already issued GET of the whole
 * object. Ranges are read by ranged GETs through the backend. Without an
 * executor a range is streamed from S3 as the caller reads it; with an
 * executor the ranged GET and the download run in a background task
 * (MemoryPrefetchLoader, or FilePrefetchLoader into a temp file under
 * tempdir) while the caller goes on.
 */
public class S3MultiInputStream extends MultiInputStream {
    private final S3StorageBackend backend;
    private final String bucketName;
    private final String key;
    private final long size;
    private final int bufferSize;
    private final ExecutorService executor;
    private final File tempdir;

    private final S3ObjectInputStream content;
    private final LimitInputStream limitStream;
    private boolean mainClosed;
    private boolean closed;

    // range streams handed out and not closed yet
    private final Set<Closeable> ranges = new HashSet<Closeable>();

    public S3MultiInputStream(S3StorageBackend backend, S3Object object, int bufferSize, ExecutorService executor) {
        this(backend, object, bufferSize, executor, null);
    }

    public S3MultiInputStream(S3StorageBackend backend, S3Object object, int bufferSize, ExecutorService executor, File tempdir) {
        super(null);

        this.backend = backend;
        this.bucketName = object.getBucketName();
        this.key = object.getKey();
        this.size = object.getObjectMetadata().getContentLength();
        this.bufferSize = bufferSize > 0 ? bufferSize : 4096;
        this.executor = executor;
        this.tempdir = tempdir;

        this.content = object.getObjectContent();
        InputStream in = new ReportingInputStream(content, backend.getReporter(),
                S3Counter.READ_BYTES, S3Counter.READ_TIME_MSEC);
        // buffered below the limit stream: the limit stream then supports
        // mark/reset, is not wrapped again and getPos() is exact
        limitStream = new LimitInputStream(new BufferedInputStream(in, this.bufferSize), size);
        setInputStream(limitStream);
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getPos() {
        return limitStream.getPos();
    }

    @Override
    public void setLimit(long limit) {
        limitStream.setLimit(limit);
    }

    @Override
    public InputStream openRange(long offset, long length) throws IOException {
        if (offset < 0 || length < 0) {
            throw new IOException("invalid range: offset=" + offset + " length=" + length);
        }
        synchronized (this) {
            if (closed) {
                throw new IOException("stream closed: s3://" + bucketName + "/" + key);
            }
        }

        // the object has no bytes past its end; asking S3 for them would only
        // make the read-ahead buffer bigger than what can arrive
        length = Math.min(length, size - offset);
        if (length <= 0) {
            return new ByteArrayInputStream(new byte[0]);
        }

        RangeSource source = new RangeSource(offset, length);

        if (executor == null || executor.isShutdown() || length > Integer.MAX_VALUE) {
            return track(new DirectRangeStream(new BufferedInputStream(source, bufferSize), length));
        }

        File tempfile = null;
        Loader loader;
        try {
            if (tempdir == null) {
                loader = new MemoryPrefetchLoader(source, (int) length, executor);
            } else {
                tempfile = createTempFile();
                loader = new FilePrefetchLoader(source, (int) length, executor, tempfile, 0);
            }
        } catch (IOException e) {
            cleanup(source, tempfile);
            throw e;
        } catch (RuntimeException e) {
            cleanup(source, tempfile);
            throw e;
        }
        return track(new PrefetchRangeStream(loader, (int) length, source, tempfile));
    }

    @Override
    public synchronized void closeMainStream() throws IOException {
        if (mainClosed) {
            return;
        }
        mainClosed = true;
        if (limitStream.getPos() < size) {
            // drop the connection instead of downloading the rest of the object
            content.abort();
        }
        limitStream.close();
    }

    @Override
    public void close() throws IOException {
        List<Closeable> open;
        synchronized (this) {
            closed = true;
            open = new ArrayList<Closeable>(ranges);
            ranges.clear();
        }

        IOException error = null;
        for (Closeable range : open) {
            try {
                range.close();
            } catch (IOException e) {
                if (error == null) {
                    error = e;
                }
            }
        }
        try {
            closeMainStream();
        } catch (IOException e) {
            if (error == null) {
                error = e;
            }
        }
        if (error != null) {
            throw error;
        }
    }

    private synchronized InputStream track(InputStream range) {
        ranges.add(range);
        return range;
    }

    private synchronized void untrack(Closeable range) {
        ranges.remove(range);
    }

    private File createTempFile() throws IOException {
        if (!tempdir.isDirectory()) {
            tempdir.mkdirs();
        }
        File tempfile = File.createTempFile("s3range-", ".tmp", tempdir);
        tempfile.deleteOnExit();
        return tempfile;
    }

    private static void cleanup(RangeSource source, File tempfile) {
        try {
            source.close();
        } catch (IOException ex) {
            // ignore
        }
        if (tempfile != null) {
            tempfile.delete();
        }
    }

    /**
     * Bytes [offset, offset + length) of the object, by a ranged GET issued on
     * the first read, so that with an executor the request latency is spent in
     * the background task, not by the caller.
     *
     * Failures are IOExceptions (AmazonClientException and the SDK's
     * AbortedException are unchecked and would otherwise escape the prefetch
     * task, which only handles IOException, and leave readers waiting), an early
     * end of the response is an EOFException, and the last failure is kept for
     * PrefetchRangeStream.
     */
    private class RangeSource extends InputStream {
        private final long offset;
        private final long length;
        private InputStream in;
        private long count;
        private boolean closed;
        private volatile IOException failure;

        RangeSource(long offset, long length) {
            this.offset = offset;
            this.length = length;
        }

        IOException getFailure() {
            return failure;
        }

        private String describe() {
            return "s3://" + bucketName + "/" + key + " bytes " + offset + "-" + (offset + length - 1);
        }

        private InputStream stream() throws IOException {
            synchronized (this) {
                if (closed) {
                    throw new IOException("range stream closed: " + describe());
                }
                if (in != null) {
                    return in;
                }
            }

            InputStream s;
            try {
                s = backend.retrieveRange(bucketName, key, offset, offset + length - 1);
            } catch (RuntimeException e) {
                throw fail(new IOException("failed to get " + describe(), e));
            }
            if (s == null) {
                throw fail(new IOException("s3 object not found: " + describe()));
            }

            synchronized (this) {
                if (!closed) {
                    in = s;
                    return s;
                }
            }
            abort(s);
            s.close();
            throw new IOException("range stream closed: " + describe());
        }

        private IOException fail(IOException e) {
            synchronized (this) {
                if (closed) {
                    // closed by the reader; not a failure of the download
                    return e;
                }
            }
            failure = e;
            return e;
        }

        private int eof() throws IOException {
            if (count < length) {
                throw fail(new EOFException("unexpected end of " + describe()
                        + " after " + count + " bytes"));
            }
            return -1;
        }

        @Override
        public int read() throws IOException {
            int b;
            try {
                b = stream().read();
            } catch (IOException e) {
                throw fail(e);
            } catch (RuntimeException e) {
                throw fail(new IOException("failed to read " + describe(), e));
            }
            if (b < 0) {
                return eof();
            }
            count++;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            int n;
            try {
                n = stream().read(b, off, len);
            } catch (IOException e) {
                throw fail(e);
            } catch (RuntimeException e) {
                throw fail(new IOException("failed to read " + describe(), e));
            }
            if (n < 0) {
                return eof();
            }
            count += n;
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped;
            try {
                skipped = stream().skip(n);
            } catch (IOException e) {
                throw fail(e);
            } catch (RuntimeException e) {
                throw fail(new IOException("failed to read " + describe(), e));
            }
            if (skipped > 0) {
                count += skipped;
            }
            return skipped;
        }

        @Override
        public synchronized int available() throws IOException {
            return in != null ? in.available() : 0;
        }

        @Override
        public void close() throws IOException {
            InputStream s;
            synchronized (this) {
                closed = true;
                s = in;
                in = null;
            }
            if (s != null) {
                if (count < length) {
                    abort(s);
                }
                s.close();
            }
        }

        private void abort(InputStream s) {
            if (s instanceof ReportingInputStream) {
                ((ReportingInputStream) s).abort();
            }
        }
    }

    /**
     * Range streamed from S3 while the caller reads it.
     */
    private class DirectRangeStream extends LimitInputStream {
        DirectRangeStream(InputStream in, long length) {
            super(in, length);
        }

        @Override
        public void close() throws IOException {
            untrack(this);
            super.close();
        }
    }

    /**
     * Range loaded by a background task into memory or a temp file.
     */
    private class PrefetchRangeStream extends LoaderInputStream {
        private final RangeSource source;
        private File tempfile;

        PrefetchRangeStream(Loader loader, int length, RangeSource source, File tempfile) {
            super(loader, length);
            this.source = source;
            this.tempfile = tempfile;
        }

        @Override
        public int read() throws IOException {
            return check(super.read());
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return check(super.read(b, off, len));
        }

        // the loader reports a failed download as the end of the data
        // when it has already given up before the read comes; do not let a
        // failed or short download look like a complete range
        private int check(int n) throws IOException {
            if (n < 0 && pos < limit) {
                IOException failure = source.getFailure();
                if (failure != null) {
                    throw new IOException(failure.getMessage(), failure);
                }
                throw new EOFException("range ended after " + pos + " of " + limit + " bytes");
            }
            return n;
        }

        @Override
        public void close() throws IOException {
            untrack(this);
            try {
                super.close();
            } finally {
                if (tempfile != null) {
                    tempfile.delete();
                    tempfile = null;
                }
            }
        }
    }
}
