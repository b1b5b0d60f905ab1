/*
 * Defines and launches the job that rewrites realtime log files into archive files grouped by
 * table and time window. main stores the merge time and wires the input format, Map and Reduce
 * together. Map derives each record's window, pairs it with the table parsed from its file path,
 * and emits records in batches per key. Reduce writes each key's records to a gzip columnar temp
 * file and uploads it on a thread pool. It limits how many uploads are pending, and a heartbeat
 * thread keeps the task alive meanwhile. The merge time and the input-path hash reach the tasks
 * through the configuration.
 */
package com.telriza.hadoop.worker.merge;

import com.telriza.hadoop.mapred.KillJobOnShutdownJobRunner;
import com.telriza.hadoop.msgpack.ArrayValueWritable;
import com.telriza.hadoop.msgpack.MessagePackColumnarFile;
import com.telriza.hadoop.msgpack.MessagePackFile;
import com.telriza.hadoop.msgpack.MessagePackWritable;
import com.telriza.hadoop.msgpack.io.MessagePackStreamWriter;
import com.telriza.hadoop.storage.StorageBackend;
import com.telriza.hadoop.storage.StorageBackendFactory;
import com.telriza.hadoop.storage.TDArchiveStorage;
import com.telriza.hadoop.storage.TDRealtimeStorage;
import com.telriza.hadoop.storage.TDTableDesc;
import com.telriza.hadoop.util.EventReports;
import com.telriza.hadoop.util.TDUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.GenericOptionsParser;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;

public class LogMergeJob
{
    /**
     * Configuration key for the merge time; zero or absent counts as unset.
     */
    static final String TD_CK_MERGE_TIME = "td.merge.time";

    /**
     * Configuration key for the hex job hash that getSplits stores and every archive upload
     * carries.
     */
    static final String TD_CK_MERGE_JOB_HASH = "td.merge.jobHash";

    /**
     * One key's batch is emitted once it holds more than 512 records; everything is emitted once
     * the map buffers more than 1024 records in total.
     */
    static final int MAP_BUFFER_ARRAY_SIZE = 512;
    static final int MAP_MAX_BUFFER_SIZE = 1024;

    static void setMergeTime(Configuration conf, long mergeTime) {
        conf.setLong(TD_CK_MERGE_TIME, mergeTime);
    }

    static long getMergeTime(Configuration conf) {
        long mergeTime = conf.getLong(TD_CK_MERGE_TIME, 0);
        if (mergeTime == 0) {
            throw new RuntimeException(TD_CK_MERGE_TIME+" is not set");
        }
        return mergeTime;
    }

    /**
     * Feeds each path's UTF-8 bytes into one MD5 digest in list order, with nothing between paths.
     * The same paths in another order give a different hash, and an empty list still yields a
     * digest.
     */
    static void setMergeJobHash(Configuration conf, List<String> paths) throws IOException {
        // generate job hash
        byte[] raw;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            for (String path : paths) {
                md5.update(path.getBytes("UTF-8"));
            }
            raw = md5.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IOException(e);
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length; i++) {
            // Each digest byte becomes two lowercase hex digits, so the 16-byte MD5 gives a
            // 32-character string.
            sb.append(String.format("%02x", raw[i]));
        }

        String jobHash = sb.toString();
        setMergeJobHash(conf, jobHash);
    }

    /**
     * Process-wide copy of the last hash set. getMergeJobHash falls back to it when the
     * configuration lacks the key, which only helps inside the JVM that called the setter.
     */
    private static String staticJobHash = "";
    static void setMergeJobHash(Configuration conf, String jobHash) {
        conf.set(TD_CK_MERGE_JOB_HASH, jobHash);
        staticJobHash = jobHash;
    }

    /**
     * Throws when neither the configuration nor the static copy holds a hash, so Reduce.configure
     * fails fast without it.
     */
    static String getMergeJobHash(Configuration conf) {
        String jobHash = conf.get(TD_CK_MERGE_JOB_HASH, "");
        if (jobHash.isEmpty()) {
            // static
            jobHash = staticJobHash;
        }
        if (jobHash.isEmpty()) {
            throw new RuntimeException(TD_CK_MERGE_JOB_HASH+" is not set");
        }
        return jobHash;
    }

    /**
     * Groups records by table and time window and emits them in batches rather than one at a time,
     * holding pending batches in a HashMap between calls.
     */
    public static class Map extends MapReduceBase
            implements Mapper<PathWritable, MessagePackWritable, LogMergeKey, ArrayValueWritable>
    {
        /**
         * Saved from each map call because close receives no collector but still has to emit what
         * is buffered.
         */
        private OutputCollector<LogMergeKey, ArrayValueWritable> out;

        /**
         * Path and key of the previous record; records from the same file reuse the parsed table
         * description instead of parsing the path again.
         */
        private String beforePath = null;
        private LogMergeKey cachedKey = null;

        private HashMap<LogMergeKey, ArrayValueWritable> buffer = new HashMap<LogMergeKey, ArrayValueWritable>();
        private int numBufferedRecords = 0;

        @Override
        public void map(PathWritable pathWritable, MessagePackWritable msgpackWritable,
                OutputCollector<LogMergeKey, ArrayValueWritable> output, Reporter reporter) throws IOException
        {
            this.out = output;

            Value val = msgpackWritable.get();

            // record time
            long timeWindow;
            try {
                MapValue v = val.asMapValue();
                long time = TDUtil.getTimeFieldFromLogRecord(v);
                // Floors the time to the start of its window; for a window of 3600, a time of 7300
                // gives 7200.
                timeWindow = (time / TDUtil.LOG_MERGE_WINDOW) * TDUtil.LOG_MERGE_WINDOW;
            } catch (Exception e) {
                // Skip records which does not have long as the time field.
                return;
            }

            LogMergeKey key;
            String path = pathWritable.getPath();
            if (path.equals(beforePath)) {
                if (cachedKey.getTimeWindow() == timeWindow) {
                    key = cachedKey;
                } else {
                    // A fresh key is built instead of changing the cached one. The cached object
                    // may already be a key in the buffer map, and mutating it would break its
                    // lookup there.
                    key = cachedKey = new LogMergeKey(cachedKey.getTableDesc(), timeWindow);
                }
            } else {
                TDTableDesc tableDesc = TDRealtimeStorage.parseTableDescFromPath(path);
                this.beforePath = path;
                key = cachedKey = new LogMergeKey(tableDesc, timeWindow);
            }

            addRecord(key, val);
        }

        /**
         * With many small keys, nothing is emitted until the 1025th buffered record, and then
         * every batch goes out together.
         */
        private void addRecord(LogMergeKey key, Value val) throws IOException {

            ArrayValueWritable array = buffer.get(key);
            if (array == null) {
                array = new ArrayValueWritable();
                buffer.put(key, array);
            }

            array.add(val);
            numBufferedRecords += 1;

            if (array.getSize() > MAP_BUFFER_ARRAY_SIZE) {
                flushOne(key, array);
            } else if (numBufferedRecords > MAP_MAX_BUFFER_SIZE) {
                flushAll();
            }
        }

        /**
         * Emits whatever is still buffered. If map was never called, the buffer is empty and
         * flushAll returns before touching the unset collector.
         */
        public void close() throws IOException {
            flushAll();
        }

        private void flushOne(LogMergeKey key, ArrayValueWritable array) throws IOException {
            assert(this.out != null);
            this.out.collect(key, array);
            // Removing the key and subtracting its records keeps numBufferedRecords equal to the
            // records still held.
            buffer.remove(key);
            numBufferedRecords -= array.getSize();
        }

        private void flushAll() throws IOException {
            if (buffer.isEmpty()) {
                return;
            }
            assert(this.out != null);
            for (java.util.Map.Entry<LogMergeKey, ArrayValueWritable> e : buffer.entrySet()) {
                out.collect(e.getKey(), e.getValue());
            }
            buffer.clear();
            numBufferedRecords = 0;
        }
    }

    /**
     * For each key, streams all its batches into one gzip columnar temp file and uploads it on the
     * thread pool; close waits for the uploads still pending.
     */
    public static class Reduce extends MapReduceBase
            implements Reducer<LogMergeKey, ArrayValueWritable, Text, Text>
    {
        protected StorageBackend sb;

        protected TDArchiveStorage ar;

        protected JobConf conf;

        protected File tempdir;

        protected String jobHash;

        protected long mergeTime;

        protected int uploadConcurrency;

        protected ExecutorService threads;

        /**
         * Uploads in submission order. An entry leaves the queue only after its upload succeeds,
         * so failed or unfinished ones remain for close to abort.
         */
        protected Queue<RunningTask> runningTasks;

        protected HeartbeatThread heartbeatThread;

        /**
         * Upload job for one finished temp file. The table fields are copied out of the key
         * because the framework may reuse the key object for the next reduce call.
         */
        private class Task implements Callable<Void> {
            private MessagePackColumnarFile.Writer writer;
            private String userId;
            private String databaseName;
            private String tableName;
            private long timeWindow;

            public Task(MessagePackColumnarFile.Writer writer, LogMergeKey key) {
                this.writer = writer;
                TDTableDesc tableDesc = key.getTableDesc();
                this.userId = tableDesc.getUserId();
                this.databaseName = tableDesc.getDatabaseName();
                this.tableName = tableDesc.getTableName();
                this.timeWindow = key.getTimeWindow();
            }

            @Override
            public Void call() throws Exception {
                InputStream in = writer.openInputStream();
                long size = writer.getSize();
                // The stream is closed whether or not the put succeeds, and the merge output is
                // reported only after a successful put.
                try {
                    ar.put(in, size, new TDTableDesc(userId, databaseName, tableName), timeWindow, mergeTime, jobHash, "mpc1");
                } finally {
                    in.close();
                }
                EventReports.reportMergeOutput(mergeTime, userId, databaseName, tableName, size);
                return null;
            }
        }

        /**
         * Pairs an upload's future with the writer whose temp file it reads, so the writer is
         * closed only once the upload no longer needs it.
         */
        private static class RunningTask {
            private Future<Void> future;
            private Closeable finalizer;

            RunningTask(Future<Void> future, Closeable finalizer) {
                this.future = future;
                this.finalizer = finalizer;
            }

            /**
             * Blocks until the upload ends and rethrows a failure as an IOException carrying the
             * original cause. The writer is closed only on success; failed entries are left for
             * abort.
             */
            public void join() throws IOException {
                try {
                    future.get();
                } catch (InterruptedException ex) {
                    throw new IOException(ex);
                } catch (ExecutionException ex) {
                    throw new IOException(ex.getCause());
                }
                finalizer.close();
            }

            public void abort() throws IOException {
                finalizer.close();
            }
        }

        /**
         * Calls progress on the current reporter about once a second while one is set. With no
         * reporter it idles, checking each second, until one is set or finish is called.
         */
        private class HeartbeatThread extends Thread {
            protected boolean finished = false;
            protected Reporter reporter = null;

            public void run() {
                while (true) {
                    synchronized(this) {
                        while (reporter == null) {
                            if (finished) {
                                return;
                            }
                            try {
                                // wait releases the lock, so the setters can change state and
                                // notify to wake the loop early.
                                this.wait(1000);
                            } catch (InterruptedException ex) {
                                // ignore
                            }
                        }
                        if (finished) {
                            return;
                        }

                        // tickle progress at every heartbeat if reporter is set.
                        reporter.progress();

                        try {
                            this.wait(1000);
                        } catch (InterruptedException ex) {
                            // ignore
                        }
                    }
                }
            }

            public synchronized void finish() {
                this.reporter = null;
                this.finished = true;
                this.notify();
            }

            public synchronized void setReporter(Reporter reporter) {
                this.reporter = reporter;
                this.notify();
            }

            public synchronized void resetReporter(Reporter reporter) {
                this.reporter = null;
                this.notify();
            }
        }

        @SuppressWarnings("deprecation")
        public void configure(JobConf conf) {
            try {
                this.conf = conf;
                sb = StorageBackendFactory.create(conf);
                ar = new TDArchiveStorage(sb, conf);
                threads = Executors.newCachedThreadPool();
                runningTasks = new LinkedList<RunningTask>();

                // Temp files go to td.buffer.dir, or to hadoop.tmp.dir when that is unset.
                tempdir = new File(conf.get("td.buffer.dir", conf.get("hadoop.tmp.dir")));
                // Both reads throw when their value is missing, so a misconfigured job fails in
                // configure.
                jobHash = getMergeJobHash(conf);
                mergeTime = getMergeTime(conf);

                // The cached pool has no thread cap of its own; joinPartial holds pending uploads
                // to this number, which defaults to 8.
                uploadConcurrency = conf.getInt("td.merge.upload.concurrency", 8);

                MessagePackStreamWriter.doNotUseHadoopGzip(true);

                heartbeatThread = new HeartbeatThread();
                heartbeatThread.start();

            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void reduce(LogMergeKey key, Iterator<ArrayValueWritable> writablesIter,
                OutputCollector<Text, Text> output, Reporter reporter) throws IOException
        {
            // Attaching the reporter lets the heartbeat report progress while this key's records
            // are written and while older uploads are awaited.
            sb.setReporter(reporter);
            heartbeatThread.setReporter(reporter);

            MessagePackColumnarFile.Writer writer = new MessagePackColumnarFile.Writer(
                    conf, tempdir, MessagePackFile.CompressionType.GZIP);
            try {
                while (writablesIter.hasNext()) {
                    ArrayValueWritable array = writablesIter.next();
                    for (Value val : array) {
                        writer.write(val);
                    }
                }
                writer.finish();
                Task task = new Task(writer, key);
                Future<Void> future = threads.submit(task);
                runningTasks.add(new RunningTask(future, writer));
                // Ownership of the writer passes to the upload, so it is nulled to keep the
                // finally block from closing a file the upload still reads. On any earlier
                // failure, the finally block closes it.
                writer = null;
            } finally {
                if(writer != null) {
                    writer.close();
                }
            }

            // Waits on the oldest uploads until at most uploadConcurrency-1 remain. With the
            // default 8, the eighth pending upload makes reduce wait for the oldest; with 1, every
            // upload finishes before reduce returns. Waiting goes in submission order, so a slow
            // oldest upload holds up reduce even when newer ones are done.
            joinPartial(uploadConcurrency-1);

            // reset reporter.
            heartbeatThread.resetReporter(reporter);
        }

        /**
         * Joins from the head of the queue and removes an entry only after its join succeeds; a
         * failed join throws with the entry still queued.
         */
        private void joinPartial(long upto) throws IOException {
            while (runningTasks.size() > upto) {
                runningTasks.peek().join();
                runningTasks.remove();
            }
        }

        private void joinAll() throws IOException {
            joinPartial(0);
        }

        /**
         * Stops the heartbeat, then waits for every upload. Whether or not that succeeds, the pool
         * is shut down and uploads left in the queue have their writers closed. Last, it waits for
         * the heartbeat thread to exit.
         */
        @Override
        public void close() throws IOException {
            heartbeatThread.finish();
            try {
                joinAll();
            } finally {
                threads.shutdown();
                for(RunningTask task : runningTasks) {
                    task.abort();
                }
            }
            try {
                heartbeatThread.join();
            } catch (InterruptedException ex) {
                // ignore
            }
        }
    }

    public static void main(String[] args) throws Exception
    {
        JobConf conf = new JobConf(LogMergeJob.class);
        conf.setJobName("LogMergeJob");

        GenericOptionsParser op = new GenericOptionsParser(conf, args);
        conf = (JobConf) op.getConfiguration();
        args = op.getRemainingArgs();

        // Exactly one argument, the merge time, must remain after the generic Hadoop options are
        // removed.
        if(args.length != 1) {
            GenericOptionsParser.printGenericCommandUsage(System.out);
            System.out.println("Usage: LogMergeJob <mergeTime>");
            System.exit(1);
        }
        // A zero merge time passes here but is rejected by getMergeTime when splits are computed.
        long mergeTime = Long.parseLong(args[0]);
        setMergeTime(conf, mergeTime);

        conf.setMapperClass(Map.class);
        conf.setReducerClass(Reduce.class);

        conf.setInputFormat(LogMergeInputFormat.class);

        conf.setMapOutputKeyClass(LogMergeKey.class);
        conf.setMapOutputValueClass(ArrayValueWritable.class);

        conf.setOutputFormat(NullOutputFormat.class);
        conf.setOutputKeyClass(Text.class);
        conf.setOutputValueClass(Text.class);

        KillJobOnShutdownJobRunner.run(conf);

        EventReports.reportMRCounters(conf, "merge");
    }
}
