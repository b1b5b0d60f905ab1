/*
 * Lets the old mapred API read MessagePack files as records, each keyed by a row number and
 * carried in a MessagePackWritable. It is abstract, so a concrete subclass must be supplied.
 * Because files are never split, each split handed to getRecordReader covers one whole file.
 */
package com.telriza.hadoop.msgpack.mapred;

import com.telriza.hadoop.msgpack.MessagePackWritable;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public abstract class MessagePackFileInputFormat extends FileInputFormat<LongWritable, MessagePackWritable> {
    @Override
    public RecordReader<LongWritable, MessagePackWritable> getRecordReader(InputSplit split, JobConf conf,
            Reporter reporter) throws IOException {
        reporter.setStatus(split.toString());
        // The split is cast to FileSplit only to get the file path, and the reader opens that file
        // from its start.
        return new MessagePackFileRecordReader(conf, ((FileSplit) split).getPath());
    }

    @Override
    protected boolean isSplitable(FileSystem fs, Path filename) {
        return false;
    }
}
