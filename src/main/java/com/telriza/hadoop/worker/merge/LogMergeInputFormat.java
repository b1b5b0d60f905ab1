/*
 * Plans and opens the input of the merge job. getSplits lists the realtime files due for the merge
 * time, passing each path and size through an AddMergeTarget callback into a
 * LogMergeInputSplitBuilder. It then stores a hash of the listed paths in the job configuration
 * and cuts the files into splits. getRecordReader turns one split back into MessagePack records: a
 * prefetching provider opens the split's files, and a combining reader joins them into one stream.
 */
package com.telriza.hadoop.worker.merge;

import com.telriza.hadoop.hive.mapred.TDInputFormat;
import com.telriza.hadoop.msgpack.MessagePackFileCombineReader;
import com.telriza.hadoop.msgpack.MessagePackWritable;
import com.telriza.hadoop.msgpack.io.MultiInputStreamProvider;
import com.telriza.hadoop.msgpack.io.PrefetchStreamProvider;
import com.telriza.hadoop.storage.ListFileCallback;
import com.telriza.hadoop.storage.S3StorageBackend;
import com.telriza.hadoop.storage.StorageBackend;
import com.telriza.hadoop.storage.StorageBackendFactory;
import com.telriza.hadoop.storage.TDRealtimeStorage;
import com.telriza.hadoop.util.MemoryReporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class LogMergeInputFormat
    implements InputFormat<PathWritable, MessagePackWritable>
{
    public static final Log LOG = LogFactory.getLog(LogMergeInputFormat.class.getName());

    /**
     * Listing callback that hands each file to the split builder and also remembers its path. It
     * keeps the paths in the order the listing delivered them, which is the order the job hash is
     * computed over.
     */
    private static class AddMergeTarget implements ListFileCallback {
        private LogMergeInputSplitBuilder builder;
        private List<String> paths;

        public AddMergeTarget(LogMergeInputSplitBuilder builder) {
            this.builder = builder;
            this.paths = new ArrayList<String>();
        }

        public void run(String path, long size) {
            builder.addRtFile(path, size);
            paths.add(path);
        }

        public List<String> getPaths() {
            return paths;
        }
    }

    @Override
    public InputSplit[] getSplits(JobConf conf, int numSplits)
            throws IOException
    {
        // Throws when the merge time is unset or zero, so no listing happens without it.
        long mergeTime = LogMergeJob.getMergeTime(conf);
        LogMergeInputSplitBuilder builder = new LogMergeInputSplitBuilder();
        MemoryReporter reporter = new MemoryReporter();
        StorageBackend sb = StorageBackendFactory.create(conf, reporter);
        TDRealtimeStorage rt = new TDRealtimeStorage(sb, conf);
        AddMergeTarget at = new AddMergeTarget(builder);
        rt.listMergeTargetFiles(mergeTime, at);
        // Must run after the listing has finished, since the hash covers every path the callback
        // saw.
        LogMergeJob.setMergeJobHash(conf, at.getPaths());

        S3StorageBackend.reportCounters(conf, reporter.getCounters(), "merge");

        // Zero, the default, means no minimum split size.
        long minSize = conf.getLong("td.query.s3.min.split.size", 0);

        // numSplits must be non-zero, because the builder divides the total size by it.
        return builder.getSplits(numSplits, minSize);
    }

    public RecordReader<PathWritable, MessagePackWritable> getRecordReader(
            InputSplit split, JobConf conf, Reporter reporter)
            throws IOException {
        reporter.setStatus(split.toString());

        StorageBackend sb = StorageBackendFactory.create(conf, reporter);
        TDRealtimeStorage rt = new TDRealtimeStorage(sb, conf);
        LogMergeInputSplit is = (LogMergeInputSplit) split;

        reportSplitInfo( reporter, is );

        // Passed to the prefetching provider as its concurrency; defaults to 3.
        int input_concurrency = conf.getInt("td.mapred.input.concurrency", 3);
        MultiInputStreamProvider sp = new PrefetchStreamProvider(
                new LogMergeInputSplitStreamProvider(is, conf, rt),
                input_concurrency);

        return new LogMergeRecordReader(conf,
                new MessagePackFileCombineReader(conf, sp, is.getLength())
                );
    }

    /**
     * For each file in the split, adds one to the file-count counter and the file's size to the
     * byte counter, so the job counters sum over all splits.
     */
    private static void reportSplitInfo( Reporter reporter, LogMergeInputSplit is )
    {
        for ( int i = 0; i < is.getCount(); i++ ) {
            reporter.incrCounter( TDInputFormat.InputCounter.RT_FILE_COUNT, 1 );
            reporter.incrCounter( TDInputFormat.InputCounter.RT_FILE_BYTES, is.getSizeAt(i) );
        }
    }
}
