/*
 * Wraps a MultiInputStream and tags it with a path string. Size, position, limit, range opening
 * and main-stream closing are each forwarded to the wrapped stream by casting the inherited in
 * field back to MultiInputStream.
 */
package com.telriza.hadoop.worker.merge;

import com.telriza.hadoop.msgpack.io.MultiInputStream;

import java.io.IOException;
import java.io.InputStream;

public class LogMergeMultiInputStream extends MultiInputStream {
    /**
     * Returned unchanged by getPath; LogMergeRecordReader copies it into the key of each record
     * read from this stream.
     */
    private String path;

    public LogMergeMultiInputStream(MultiInputStream in, String path) {
        super(in);
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return ((MultiInputStream) in).getSize();
    }

    public long getPos() {
        return ((MultiInputStream) in).getPos();
    }

    public void setLimit(long limit) {
        ((MultiInputStream) in).setLimit(limit);
    }

    public InputStream openRange(long offset, long length) throws IOException {
        return ((MultiInputStream) in).openRange(offset, length);
    }

    public void closeMainStream() throws IOException {
        ((MultiInputStream) in).closeMainStream();
    }
}
