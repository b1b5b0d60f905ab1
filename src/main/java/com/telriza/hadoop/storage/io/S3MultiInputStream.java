package com.telriza.hadoop.storage.io;

import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.telriza.hadoop.msgpack.io.MultiInputStream;
import com.telriza.hadoop.msgpack.io.loader.LoaderInputStream;
import com.telriza.hadoop.msgpack.io.loader.prefetch.FilePrefetchLoader;
import com.telriza.hadoop.msgpack.io.loader.prefetch.MemoryPrefetchLoader;
import com.telriza.hadoop.storage.S3StorageBackend;
import com.telriza.hadoop.storage.S3StorageBackend.S3Counter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

/**
 * MultiInputStream over one S3 object. The main stream is the content of the
 * GET of the whole object; ranges are read by ranged GETs through the backend.
 * With an executor a range is read ahead in the background, into memory or,
 * with a tempdir, into a temp file.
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

    public S3MultiInputStream(S3StorageBackend backend, S3Object object, int bufferSize, ExecutorService executor) {
        this(backend, object, bufferSize, executor, null);
    }

    public S3MultiInputStream(S3StorageBackend backend, S3Object object, int bufferSize, ExecutorService executor, File tempdir) {
        super(null);
        this.backend = backend;
        this.bucketName = object.getBucketName();
        this.key = object.getKey();
        this.size = object.getObjectMetadata().getContentLength();
        this.bufferSize = bufferSize;
        this.executor = executor;
        this.tempdir = tempdir;

        this.content = object.getObjectContent();
        InputStream in = new ReportingInputStream(content, backend.getReporter(),
                S3Counter.READ_BYTES, S3Counter.READ_TIME_MSEC);
        // buffered below the limit stream, so that getPos() and setLimit() are exact
        limitStream = new LimitInputStream(new BufferedInputStream(in, bufferSize), size);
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
        // the object has no bytes past its end
        length = Math.min(length, size - offset);
        if (length <= 0) {
            return new ByteArrayInputStream(new byte[0]);
        }
        InputStream range = backend.retrieveRange(bucketName, key, offset, offset + length - 1);
        if (executor == null) {
            return new BufferedInputStream(range, bufferSize);
        }
        if (tempdir == null) {
            return new LoaderInputStream(new MemoryPrefetchLoader(range, (int) length, executor), (int) length);
        }
        final File tempfile = File.createTempFile("s3range-", ".tmp", tempdir);
        tempfile.deleteOnExit();
        return new LoaderInputStream(new FilePrefetchLoader(range, (int) length, executor, tempfile, 0), (int) length) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    tempfile.delete();
                }
            }
        };
    }

    @Override
    public void closeMainStream() throws IOException {
        if (limitStream.getPos() < size) {
            // drop the connection instead of downloading the rest of the object
            content.abort();
        }
        limitStream.close();
    }
}
