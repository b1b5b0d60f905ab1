/*
 * Gives export map tasks log records from both realtime and archive storage for one table. Split
 * planning reads the user, database, table and export time range from the job configuration. It
 * lists the matching realtime and archive files through callbacks that all feed one split builder,
 * which groups them into splits. Each map task then reopens storage for its split and counts the
 * realtime and archive files and bytes in it. It streams their contents through a prefetching
 * provider into a combining MessagePack reader, wrapped as an export record reader.
 */
package com.telriza.hadoop.worker.export;

import com.telriza.hadoop.hive.mapred.TDInputSplit;
import com.telriza.hadoop.hive.mapred.TDInputSplitBuilder;
import com.telriza.hadoop.hive.mapred.TDInputSplitStreamProvider;
import com.telriza.hadoop.hive.mapred.TimeRange;
import com.telriza.hadoop.msgpack.MessagePackFileCombineReader;
import com.telriza.hadoop.msgpack.MessagePackWritable;
import com.telriza.hadoop.msgpack.io.MultiInputStreamProvider;
import com.telriza.hadoop.msgpack.io.PrefetchStreamProvider;
import com.telriza.hadoop.storage.ListFileCallback;
import com.telriza.hadoop.storage.S3StorageBackend;
import com.telriza.hadoop.storage.StorageBackend;
import com.telriza.hadoop.storage.StorageBackendFactory;
import com.telriza.hadoop.storage.TDArchiveStorage;
import com.telriza.hadoop.storage.TDRealtimeStorage;
import com.telriza.hadoop.storage.TDTableDesc;
import com.telriza.hadoop.util.MemoryReporter;
import com.telriza.hadoop.util.TDUtil;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class ExportInputFormat implements InputFormat<ExportKey, MessagePackWritable> {
    public static final Log LOG = LogFactory.getLog(ExportInputFormat.class.getName());

    /**
     * Job counters filled by each map task from the file list of its split, kept separately for
     * realtime (RT) and archive (AR) files.
     */
    public static enum InputCounter {
        RT_FILE_COUNT,
        RT_FILE_BYTES,
        AR_FILE_COUNT,
        AR_FILE_BYTES
    }

    /**
     * Listing callback that adds each realtime path and size to the shared builder; the archive
     * callback below does the same for archive files.
     */
    private static class AddRealtimeQueryTarget implements ListFileCallback {
        private TDInputSplitBuilder builder;

        public AddRealtimeQueryTarget(TDInputSplitBuilder builder) {
            this.builder = builder;
        }

        public void run(String path, long size) {
            builder.addRtFile(path, size);
        }
    }

    private static class AddArchiveQueryTarget implements ListFileCallback {
        private TDInputSplitBuilder builder;

        public AddArchiveQueryTarget(TDInputSplitBuilder builder) {
            this.builder = builder;
        }

        public void run(String path, long size) {
            builder.addArFile(path, size);
        }
    }

    public InputSplit[] getSplits(JobConf conf, int numSplits) throws IOException {
        // When no bounds are configured, the range runs from 0 up to TDUtil.MAX_LOG_TIME.
        TimeRange timeRange = new TimeRange(conf.getLong(ExportWorker.TD_CK_FROMLOG_TIME, 0),
                conf.getLong(ExportWorker.TD_CK_TOLOG_TIME, TDUtil.MAX_LOG_TIME));
        long mergeThresholdTime = TDUtil.getMergeThresholdTime(conf);
        if (LOG.isDebugEnabled()) {
            LOG.debug("merge threshold time: "+mergeThresholdTime);
        }

        // the first configured input path is passed to the split builder
        Path dummyPath = getDummyPath(conf);

        String userId = TDUtil.getUserId(conf);
        String databaseName = TDUtil.getDatabaseName(conf);
        String tableName = TDUtil.getTableName(conf);
        TDTableDesc tdesc = new TDTableDesc(userId, databaseName, tableName);
        TDInputSplitBuilder builder = new TDInputSplitBuilder();

        MemoryReporter reporter = new MemoryReporter();
        StorageBackend sb = StorageBackendFactory.create(conf, reporter);
        TDRealtimeStorage rt = new TDRealtimeStorage(sb, conf);
        TDArchiveStorage ar = new TDArchiveStorage(sb, conf);

        // Realtime files are listed with only the range end, archive files with both ends, and
        // both use the merge threshold time. Both callbacks add to the same builder, so one split
        // list covers both stores.
        rt.listQueryTargetFiles(tdesc, timeRange.stop(), mergeThresholdTime, new AddRealtimeQueryTarget(builder));
        ar.listQueryTargetFiles(tdesc, timeRange.start(), timeRange.stop(), mergeThresholdTime, new AddArchiveQueryTarget(builder));
        // Publishes, under the export label, the storage counters that the in-memory reporter
        // gathered during listing.
        S3StorageBackend.reportCounters(conf, reporter.getCounters(), "export");

        // The minimum split size defaults to 0 when td.query.s3.min.split.size is unset.
        long minSize = conf.getLong("td.query.s3.min.split.size", 0);
        return builder.getSplits(dummyPath, numSplits, minSize);
    }

    /**
     * Reads the job's input paths through the new-API FileInputFormat. At least one path must be
     * configured, since element zero is returned.
     */
    private static Path getDummyPath(JobConf conf) throws IOException {
        Job job = new Job(conf);
        JobContext jobContext = new JobContext(job.getConfiguration(), job.getJobID());
        Path[] tablePaths = FileInputFormat.getInputPaths(jobContext);
        return tablePaths[0];
    }

    public RecordReader<ExportKey, MessagePackWritable> getRecordReader(InputSplit split,
            JobConf conf, final Reporter reporter) throws IOException {
        reporter.setStatus(split.toString());

        // Passed to the split stream provider as its loading preference; this reader always asks
        // to load everything.
        boolean preferLoadAll = true;
        StorageBackend sb = StorageBackendFactory.create(conf, reporter);
        TDRealtimeStorage rt = new TDRealtimeStorage(sb, conf);
        TDArchiveStorage ar = new TDArchiveStorage(sb, conf);

        TDInputSplit is = (TDInputSplit) split;
        reportSplitInfo(reporter, is);
        // The prefetcher keeps up to td.mapred.input.concurrency streams open at once, 3 by
        // default.
        int input_concurrency = conf.getInt("td.mapred.input.concurrency", 3);
        MultiInputStreamProvider sp = new PrefetchStreamProvider(
                new TDInputSplitStreamProvider(is, conf, rt, ar, preferLoadAll), input_concurrency);

        // The combining reader is given the split's total length along with the prefetching stream
        // provider.
        return new ExportRecordReader(
                conf,
                new MessagePackFileCombineReader(conf, sp, is.getLength()));
    }

    /**
     * Counts each file once in the counter for its kind and adds its size to the matching byte
     * counter. For example, a split of two realtime files of 10 and 20 bytes adds 2 to
     * RT_FILE_COUNT and 30 to RT_FILE_BYTES.
     */
    private static void reportSplitInfo(final Reporter reporter, TDInputSplit is) {
        for (int i=0; i < is.getCount(); i++) {
            if (is.isRtFile(i)) {
                reporter.incrCounter(InputCounter.RT_FILE_COUNT, 1);
                reporter.incrCounter(InputCounter.RT_FILE_BYTES, is.getSizeAt(i));
            } else {
                reporter.incrCounter(InputCounter.AR_FILE_COUNT, 1);
                reporter.incrCounter(InputCounter.AR_FILE_BYTES, is.getSizeAt(i));
            }
        }
    }
}
