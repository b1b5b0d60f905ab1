/*
 * Hive input format that turns a table's realtime and archive message-pack files into splits and
 * reads them back as records. At planning time, getSplits narrows the query to time ranges from
 * the Hive filter and the td.query.timeRange settings, and lists matching realtime and archive
 * files into a TDInputSplitBuilder through the two callbacks. The builder then groups those files
 * by size. At task time, getRecordReader decides column projection, opens each file of a
 * TDInputSplit through a prefetching stream provider, and wraps the streams in a combined reader.
 */
package com.telriza.hadoop.hive.mapred;

import com.telriza.hadoop.hive.serde2.MessagePackSerDe;
import com.telriza.hadoop.msgpack.MessagePackFile;
import com.telriza.hadoop.msgpack.MessagePackFileCombineReader;
import com.telriza.hadoop.msgpack.MessagePackWritable;
import com.telriza.hadoop.msgpack.io.MultiInputStreamProvider;
import com.telriza.hadoop.msgpack.io.PrefetchStreamProvider;
import com.telriza.hadoop.msgpack.mapred.MessagePackFileRecordReader;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.ColumnProjectionUtils;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class TDInputFormat implements InputFormat<LongWritable, MessagePackWritable> {
    public static final Log LOG =
        LogFactory.getLog(TDInputFormat.class.getName());

    /**
     * Per-task counts of realtime and archive files in the split and their total bytes,
     * incremented in reportSplitInfo.
     */
    public static enum InputCounter {
        RT_FILE_COUNT, RT_FILE_BYTES, AR_FILE_COUNT, AR_FILE_BYTES
    }

    /**
     * Listing callback that adds each reported realtime file to the builder.
     */
    private static class AddRealtimeQueryTarget implements ListFileCallback {
        private TDInputSplitBuilder builder;
        public AddRealtimeQueryTarget(TDInputSplitBuilder builder) {
            this.builder = builder;
        }
        public void run(String path, long size) {
            this.builder.addRtFile(path, size);
        }
    }

    private static class AddArchiveQueryTarget implements ListFileCallback {
        private TDInputSplitBuilder builder;
        // two time ranges in one hour list the same archive file
        private Set<String> added = new HashSet<String>();
        public AddArchiveQueryTarget(TDInputSplitBuilder builder) {
            this.builder = builder;
        }
        public void run(String path, long size) {
            if(added.add(path)) {
                this.builder.addArFile(path, size);
            }
        }
    }

    /**
     * The time ranges are computed first, so that an empty result returns no splits before any
     * storage backend is created or listed.
     */
    public InputSplit[] getSplits(JobConf conf, int numSplits) throws IOException {
        TimeRange[] timeRanges = IndexAnalyzer.analyzeTimeRange(conf);
        timeRanges = andConfigTimeRange(conf, timeRanges);

        if(LOG.isDebugEnabled()) {
            LOG.debug("predicated time: ");
            for(TimeRange range : timeRanges) {
                LOG.debug("  "+range);
            }
        }

        long mergeThresholdTime = TDUtil.getMergeThresholdTime(conf);

        if(LOG.isDebugEnabled()) {
            LOG.debug("merge threshold time: "+mergeThresholdTime);
        }

        // An empty range list means the filters cannot match anything. Returning here also keeps
        // lastTime from indexing an empty array.
        if(timeRanges.length == 0) {
            return new InputSplit[0];
        }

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

        // Realtime files are listed once, bounded only by the stop of the last range, while
        // archive files are listed per range below.
        rt.listQueryTargetFiles(tdesc, lastTime(timeRanges), mergeThresholdTime,
                new AddRealtimeQueryTarget(builder));

        AddArchiveQueryTarget archiveTarget = new AddArchiveQueryTarget(builder);
        for(TimeRange range : timeRanges) {
            ar.listQueryTargetFiles(tdesc, range.start(), range.stop(), mergeThresholdTime, archiveTarget);
        }

        // Counters gathered by the MemoryReporter during listing are passed on under the label
        // "hive".
        S3StorageBackend.reportCounters(conf, reporter.getCounters(), "hive");

        // The default of 0 leaves the target split size at the total size divided by numSplits.
        long minSize = conf.getLong("td.query.s3.min.split.size", 0L);
        return builder.getSplits(dummyPath, numSplits, minSize);
    }

    /**
     * Intersects the ranges with td.query.timeRange.from and .to. An unset or empty value means 0
     * or TDUtil.MAX_LOG_TIME, and when both bounds are open the ranges pass through unchanged. A
     * non-numeric value makes Long.valueOf throw NumberFormatException. Example: from=100 alone
     * gives timeRangeAnd(ranges, [100, MAX_LOG_TIME]).
     */
    private static TimeRange[] andConfigTimeRange(Configuration conf, TimeRange[] ranges) {
        String sfrom = conf.get("td.query.timeRange.from");
        String sto = conf.get("td.query.timeRange.to");

        long from = (sfrom != null && !sfrom.isEmpty()) ? Long.valueOf(sfrom) : 0;
        long to = (sto != null && !sto.isEmpty()) ? Long.valueOf(sto) : TDUtil.MAX_LOG_TIME;

        if(from <= 0 && TDUtil.MAX_LOG_TIME <= to) {
            return ranges;
        } else {
            return IndexAnalyzer.timeRangeAnd(ranges,
                new TimeRange[] {new TimeRange(from, to)});
        }
    }

    /**
     * FileSplit needs a path, so the job's first configured input path is used. The new-API
     * FileInputFormat reads it through a Job and JobContext built over the same configuration.
     */
    private static Path getDummyPath(JobConf conf) throws IOException {
        // wrap with dummy Job, JobContext
        Job job = new Job(conf);
        JobContext jobContext = new JobContext(job.getConfiguration(), job.getJobID());

        Path[] tablePaths = FileInputFormat.getInputPaths(jobContext);
        return tablePaths[0];
    }

    /**
     * Takes the stop of the last range, so it relies on the ranges being non-empty and in
     * ascending order.
     */
    private static long lastTime(TimeRange[] ranges) {
        return ranges[ranges.length-1].stop();
    }

    public RecordReader<LongWritable, MessagePackWritable> getRecordReader(InputSplit split, JobConf conf, Reporter reporter) throws IOException {
        reporter.setStatus(split.toString());

        // Projection is decided first, because preferLoadAll is passed on to every file open.
        boolean preferLoadAll = setReadColumns(conf);

        StorageBackend sb = StorageBackendFactory.create(conf, reporter);
        TDRealtimeStorage rt = new TDRealtimeStorage(sb, conf);
        TDArchiveStorage ar = new TDArchiveStorage(sb, conf);

        // Lazy columnar decoding is set on the configuration before the combine reader is built
        // from it.
        conf.setBoolean("msgpack.columnar.lazy", true);

        TDInputSplit is = (TDInputSplit) split;

        reportSplitInfo(reporter, is);

        // td.mapred.input.concurrency, default 3, is the concurrency handed to
        // PrefetchStreamProvider.
        int input_concurrency = conf.getInt("td.mapred.input.concurrency", 3);
        MultiInputStreamProvider sp = new PrefetchStreamProvider(
                new TDInputSplitStreamProvider(is, conf, rt, ar, preferLoadAll),
                input_concurrency);

        return new MessagePackFileRecordReader(
                new MessagePackFileCombineReader(conf, sp, is.getLength()));
    }

    private static void reportSplitInfo(Reporter reporter, TDInputSplit is) {
        for(int i=0; i < is.getCount(); i++) {
            if(is.isRtFile(i)) {
                reporter.incrCounter(InputCounter.RT_FILE_COUNT, 1L);
                reporter.incrCounter(InputCounter.RT_FILE_BYTES, is.getSizeAt(i));
            } else {
                reporter.incrCounter(InputCounter.AR_FILE_COUNT, 1L);
                reporter.incrCounter(InputCounter.AR_FILE_BYTES, is.getSizeAt(i));
            }
        }
    }

    /**
     * Returns true when whole records should be loaded: there is no column mapping, no projected
     * column IDs, or a projected column with no mapped name. Otherwise it stores the mapped names
     * of the projected columns, in mapping order, through MessagePackFile.setReadColumns and
     * returns false. Example: mapping a,b,c with IDs [2,0] stores a and c.
     */
    private static boolean setReadColumns(JobConf conf) throws IOException {
        String columnMapping = conf.get("msgpack.columns.mapping");
        if(columnMapping == null) {
            return true;
        }

        List<Integer> ids = ColumnProjectionUtils.getReadColumnIDs(conf);
        if(ids.isEmpty()) {
            return true;
        }

        List<String> cols = MessagePackSerDe.parseColumnMapping(columnMapping);
        List<String> useColumns = new ArrayList<String>();
        for(int i=0; i < cols.size(); i++) {
            String col = cols.get(i);
            for(Integer id : ids) {
                if(id == i) {
                    if(col == null) {
                        return true;
                    }
                    useColumns.add(col);
                }
            }
        }
        MessagePackFile.setReadColumns(conf,
                useColumns.toArray(new String[useColumns.size()]));
        return false;
    }
}
