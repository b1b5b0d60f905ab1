/*
 * Provides an old-API Hadoop OutputFormat that discards all output. Each writer it returns ignores
 * written pairs and does nothing on close, and the output-spec check accepts any job.
 */
package com.telriza.hadoop.worker.merge;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.OutputFormat;
import org.apache.hadoop.mapred.RecordWriter;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Progressable;

public class NullOutputFormat implements OutputFormat<Text, Text> {
    public static class NullRecordWriter implements RecordWriter<Text, Text> {
        public void write(Text key, Text value) throws IOException {
        }

        public void close(Reporter reporter) throws IOException {
        }
    }

    /**
     * Returns a new writer on each call; the file system, job, name and progress arguments are not
     * used.
     */
    public RecordWriter<Text, Text> getRecordWriter(
            FileSystem ignored, JobConf job, String name, Progressable progress)
            throws IOException {
        return new NullRecordWriter();
    }

    public void checkOutputSpecs(FileSystem ignored, JobConf job) throws IOException {
    }
}
