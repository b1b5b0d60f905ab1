/*
 * Adapts a MessagePackFileCombineReader to the old-API Hadoop RecordReader and keys each record
 * with the path of the stream it came from. next reads the value first and only then asks the
 * reader for its current stream, so the key matches the record just read.
 */
package com.telriza.hadoop.worker.merge;

import com.telriza.hadoop.msgpack.MessagePackFileCombineReader;
import com.telriza.hadoop.msgpack.MessagePackWritable;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.RecordReader;

public class LogMergeRecordReader implements RecordReader<PathWritable, MessagePackWritable> {
    private MessagePackFileCombineReader in;

    public LogMergeRecordReader(Configuration conf, MessagePackFileCombineReader in)
            throws IOException {
        this.in = in;
    }

    public boolean next(PathWritable key, MessagePackWritable value) throws IOException {
        if (in.next(value)) {
            // The cast requires every stream the combine reader hands out to be a
            // LogMergeMultiInputStream; any other type throws ClassCastException here.
            key.setPath(((LogMergeMultiInputStream) in.getCurrentStream()).getPath());
            return true;
        } else {
            return false;
        }
    }

    public PathWritable createKey() {
        return new PathWritable();
    }

    public MessagePackWritable createValue() {
        return new MessagePackWritable();
    }

    public long getPos() throws IOException {
        return in.getPos();
    }

    public float getProgress() throws IOException {
        // A zero size gives 0 instead of dividing by zero; pos 300 of size 200 gives 1.5, which is
        // clamped to 1.0 below.
        float progress = in.getSize() == 0 ? 0.0f : (float) in.getPos() / (float) in.getSize();
        return Math.min(1.0f, progress);
    }

    public void close() throws IOException {
        in.close();
    }
}
