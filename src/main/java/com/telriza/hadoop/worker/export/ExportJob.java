/*
 * Regroups exported log records by table and time window and uploads each group as one
 * gzip-compressed JSON file to export storage. The mapper buffers records in an in-memory map
 * keyed by table and window. It emits arrays when one grows past a per-key limit, when the total
 * buffered count passes a global limit, and when the task closes. The reducer writes all arrays
 * for a key into a temporary JSON file and hands the upload to a thread pool. Pending uploads wait
 * in a first-in first-out queue, so only a bounded number are outstanding; closing waits for the
 * rest.
 */
package com.telriza.hadoop.worker.export;

import com.telriza.hadoop.json.JSONFile;
import com.telriza.hadoop.msgpack.ArrayValueWritable;
import com.telriza.hadoop.msgpack.MessagePackWritable;
import com.telriza.hadoop.storage.StorageBackend;
import com.telriza.hadoop.storage.StorageBackendFactory;
import com.telriza.hadoop.storage.TDExportStorage;
import com.telriza.hadoop.storage.TDTableDesc;
import com.telriza.hadoop.util.FileUtil;
import com.telriza.hadoop.util.TDUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;

public class ExportJob {
    /**
     * A key's array is emitted on its own once it holds more than 512 records. All buffered arrays
     * are emitted once more than 1024 records are held in total.
     */
    static final int MAP_BUFFER_ARRAY_SIZE = 512;
    static final int MAP_MAX_BUFFER_SIZE = 1024;
    /**
     * Limits pending uploads per reducer: after each reduce call at most 7 stay queued, so at most
     * 8 exist just after a submission.
     */
    static final int REDUCE_UPLOAD_CONCURRENCY = 8;

    public static class Map extends MapReduceBase
            implements Mapper<ExportKey, MessagePackWritable, ExportKey, ArrayValueWritable> {
        private OutputCollector<ExportKey, ArrayValueWritable> out;
        private ExportKey cachedKey = null;
        private HashMap<ExportKey, ArrayValueWritable> buffer = new HashMap<ExportKey, ArrayValueWritable>();
        private int numBufferedRecords = 0;
        private long fromTime;
        private long toTime;

        @Override
        public void configure(JobConf conf) {
            fromTime = conf.getLong(ExportWorker.TD_CK_FROMLOG_TIME, 0);
            toTime = conf.getLong(ExportWorker.TD_CK_TOLOG_TIME, TDUtil.MAX_LOG_TIME);
        }

        @Override
        public void map(ExportKey key, MessagePackWritable value,
                OutputCollector<ExportKey, ArrayValueWritable> output,
                Reporter reporter) throws IOException {
            // The collector is kept because close() receives none and must still emit whatever
            // remains in the buffer.
            this.out = output;

            Value val = value.get();
            long timeWindow;
            try {
                MapValue v = val.asMapValue();
                long time = TDUtil.getTimeFieldFromLogRecord(v);
                // Both bounds are inclusive, so records exactly at fromTime or toTime are kept.
                if (time < fromTime || toTime < time) {
                    return;
                }
                // Rounds the time down to the start of its merge window; with a window of 100, a
                // time of 250 gives 200.
                timeWindow = time / TDUtil.LOG_MERGE_WINDOW * TDUtil.LOG_MERGE_WINDOW;
            } catch (Exception e) {
                return;
            }

            // Consecutive records of the same table and window share one key object instead of
            // allocating a new one each time. Otherwise a new key is built rather than storing the
            // incoming one, because the record reader refills the same key object for every
            // record.
            if (cachedKey != null &&
                    key.getTableDesc().equals(cachedKey.getTableDesc()) &&
                    timeWindow == cachedKey.getTimeWindow()) {
                key = cachedKey;
            } else {
                key = cachedKey = new ExportKey(key.getTableDesc(), timeWindow);
            }

            addRecord(key, val);
        }

        private void addRecord(ExportKey key, Value val) throws IOException {
            ArrayValueWritable array = buffer.get(key);

            if (array == null) {
                array = new ArrayValueWritable();
                buffer.put(key, array);
            }

            array.add(val);
            numBufferedRecords++;

            // The per-key check comes first. When both limits are exceeded, only this key's array
            // is emitted and the total drops by its size; for example, the 513th record for a key
            // emits just that key.
            if (array.getSize() > MAP_BUFFER_ARRAY_SIZE) {
                flushOne(key, array);
            } else if (numBufferedRecords > MAP_MAX_BUFFER_SIZE) {
                flushAll();
            }
        }

        public void close() throws IOException {
            flushAll();
        }

        private void flushOne(ExportKey key, ArrayValueWritable array) throws IOException {
            assert(out != null);
            out.collect(key, array);
            // After removal, the next record for this key starts a new array, and the total drops
            // by exactly the number of records just emitted.
            buffer.remove(key);
            numBufferedRecords -= array.getSize();
        }

        private void flushAll() throws IOException {
            // If map was never called, the buffer is empty and this returns before the unset
            // collector is touched.
            if (buffer.isEmpty()) {
                return;
            }

            assert(out != null);
            for(java.util.Map.Entry<ExportKey, ArrayValueWritable> e : buffer.entrySet()) {
                out.collect(e.getKey(), e.getValue());
            }
            buffer.clear();
            numBufferedRecords = 0;
        }
    }

    public static class Reduce extends MapReduceBase
            implements Reducer<ExportKey, ArrayValueWritable, Text, Text> {

        protected StorageBackend sb;
        protected TDExportStorage ex;
        protected JobConf conf;
        protected File tempdir;
        protected ExecutorService threads;
        protected Queue<RunningTask> runningTasks;

        /**
         * Uploads one finished JSON file. The table fields and window are copied out of the key
         * when the task is built, because ExportKey.readFields refills its descriptor in place and
         * the key could change while the upload runs on another thread.
         */
        protected class Task implements Callable<Void> {
            private JSONFile.Writer writer;
            private String userId;
            private String databaseName;
            private String tableName;
            private long timeWindow;

            public Task(JSONFile.Writer writer, ExportKey key) {
                this.writer = writer;
                TDTableDesc tableDesc = key.getTableDesc();
                this.userId = tableDesc.getUserId();
                this.databaseName = tableDesc.getDatabaseName();
                this.tableName = tableDesc.getTableName();
                this.timeWindow = key.getTimeWindow();
            }

            @Override
            public Void call() throws Exception {
                // The upload sends the writer's size and data hash with the json.gz suffix, and
                // the stream is closed whether or not the put succeeds.
                InputStream in = writer.openInputStream();
                try {
                    ex.put(in, writer.getSize(), new TDTableDesc(userId, databaseName, tableName),
                            timeWindow, writer.getDataHash(), "json.gz");
                } finally {
                    in.close();
                }
                return null;
            }
        }

        private static class RunningTask {
            private Future<Void> future;
            private Closeable finalizer;
            RunningTask(Future<Void> future, Closeable finalizer) {
                this.future = future;
                this.finalizer = finalizer;
            }
            /**
             * Waits for the upload and rethrows any failure as an IOException carrying the
             * original cause. The writer is closed only after a successful upload, so a failed
             * task keeps its file open until abort.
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

        @Override
        public void configure(JobConf conf) {
            try {
                this.conf = conf;
                // Temporary files go to td.buffer.dir, or to hadoop.tmp.dir when that key is
                // unset.
                this.tempdir = new File(conf.get(
                        "td.buffer.dir",
                        conf.get("hadoop.tmp.dir")));
                this.sb = StorageBackendFactory.create(conf);
                this.ex = new TDExportStorage(sb, conf);
                this.threads = Executors.newCachedThreadPool();
                this.runningTasks = new LinkedList<RunningTask>();
            } catch (IOException e) {
                // configure cannot throw checked exceptions, so a storage setup failure is
                // rethrown unchecked and fails the task.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void reduce(ExportKey key, Iterator<ArrayValueWritable> valuesIter,
                OutputCollector<Text, Text> output, Reporter reporter)
                    throws IOException {

            // Points storage progress reporting at this call's reporter.
            sb.setReporter(reporter);

            JSONFile.Writer writer = new JSONFile.Writer(conf, tempdir, FileUtil.CompressionType.GZIP);
            try {

                while (valuesIter.hasNext()) {
                    ArrayValueWritable array = valuesIter.next();
                    for (Value val : array) {
                        writer.write(val);
                    }
                }

                // The file must be finished before the upload task reads it back through
                // openInputStream.
                writer.finish();

                Task task = createTask(writer, key);
                Future<Void> future = threads.submit(task);

                // The queued task now owns the writer and closes it after the upload. Nulling the
                // local keeps the finally block from closing a file that is still being uploaded,
                // while a failure before this point closes the writer there.
                runningTasks.add(new RunningTask(future, writer));
                writer = null;

            } finally {
                if (writer != null) {
                    writer.close();
                }
            }

            // The cached pool itself has no size limit; this wait on the oldest uploads is what
            // leaves at most 7 pending when reduce returns.
            joinPartial(REDUCE_UPLOAD_CONCURRENCY-1);
        }

        protected Task createTask(JSONFile.Writer writer, ExportKey key) {
            return new Task(writer, key);
        }

        private void joinPartial(long upto) throws IOException {
            while (runningTasks.size() > upto) {
                // The task is removed only after join succeeds, so a failed task stays queued and
                // close() can still abort it and close its file.
                runningTasks.peek().join();
                runningTasks.remove();
            }
        }

        private void joinAll() throws IOException {
            joinPartial(0);
        }

        /**
         * After all uploads are joined, or after the first failure, the pool stops accepting work
         * and every task still queued has its writer closed.
         */
        public void close() throws IOException {
            try {
                joinAll();
            } finally {
                threads.shutdown();
                for(RunningTask task : runningTasks) {
                    task.abort();
                }
            }
        }
    }
}
