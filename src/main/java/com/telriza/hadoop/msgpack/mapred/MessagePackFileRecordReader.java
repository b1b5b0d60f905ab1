/*
 * Wraps a MessagePackFile.Reader in the mapred RecordReader contract. Each next call fills the
 * caller's value from the reader and sets the key to a running count. Position, progress and close
 * go to the wrapped reader, which this object then owns.
 */
package com.telriza.hadoop.msgpack.mapred;

import com.telriza.hadoop.msgpack.MessagePackFile;
import com.telriza.hadoop.msgpack.MessagePackWritable;
import com.telriza.hadoop.msgpack.io.MultiInputStream;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.RecordReader;

public class MessagePackFileRecordReader implements RecordReader<LongWritable, MessagePackWritable> {
    private MessagePackFile.Reader in;
    /**
     * Counts only the records returned, so it is also the zero-based key of the next record.
     */
    protected long rowNum = 0L;

    public MessagePackFileRecordReader(Configuration conf, Path path) throws IOException {
        this(MessagePackFile.createReader(conf, path));
    }

    public MessagePackFileRecordReader(Configuration conf, MultiInputStream file) throws IOException {
        this(MessagePackFile.createReader(conf, file));
    }

    public MessagePackFileRecordReader(MessagePackFile.Reader in) {
        this.in = in;
    }

    @Override
    public boolean next(LongWritable key, MessagePackWritable value) throws IOException {
        if (in.next(value)) {
            // Post-increment gives the key the count before it advances, so the first record gets
            // 0 and the third gets 2.
            key.set(rowNum++);
            return true;
        }

        return false;
    }

    @Override
    public LongWritable createKey() {
        return new LongWritable();
    }

    @Override
    public MessagePackWritable createValue() {
        return new MessagePackWritable();
    }

    @Override
    public long getPos() throws IOException {
        return in.getPos();
    }

    @Override
    public float getProgress() throws IOException {
        // A zero size reports 0 instead of dividing by zero. The min caps overshoot: position 120
        // over size 100 reports 1.0, not 1.2.
        float progress = in.getSize() == 0 ? 0.0f : (float) in.getPos() / in.getSize();
        return Math.min(1.0f, progress);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
