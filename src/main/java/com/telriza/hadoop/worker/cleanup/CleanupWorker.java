/*
 * Lists the realtime files that storage reports as cleanup targets for a merge threshold time and
 * handles their paths in batches. The command-line entry builds a storage backend from the Hadoop
 * configuration and gives a realtime storage view to the worker. It shuts the backend down even
 * when the run fails. Each listed path goes into a callback that buffers up to 500 entries and
 * flushes them. A flush only logs each path with a dry-run prefix and empties the buffer.
 */
package com.telriza.hadoop.worker.cleanup;

import com.telriza.hadoop.storage.ListFileCallback;
import com.telriza.hadoop.storage.StorageBackend;
import com.telriza.hadoop.storage.StorageBackendFactory;
import com.telriza.hadoop.storage.TDRealtimeStorage;
import com.telriza.hadoop.util.MemoryReporter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.GenericOptionsParser;

public class CleanupWorker {
    public static final Log LOG = LogFactory.getLog(CleanupWorker.class.getName());

    private Configuration conf;
    private TDRealtimeStorage rt;
    private long mergeThresholdTime;

    public CleanupWorker(Configuration conf, TDRealtimeStorage rt, long mergeThresholdTime) throws IOException {
        this.conf = conf;
        this.rt = rt;
        this.mergeThresholdTime = mergeThresholdTime;
    }

    public void run() throws IOException {
        DeleteMultiCallback callback = new DeleteMultiCallback();
        rt.listCleanTargetFiles(mergeThresholdTime, callback);
        // Paths that arrive after the last full batch of 500 stay in the buffer until this call;
        // without it they would never be logged.
        callback.flush();
    }

    private class DeleteMultiCallback implements ListFileCallback {
        private List<String> buffer;

        public DeleteMultiCallback() {
            this.buffer = new ArrayList<String>(500);
        }

        public void run(String path, long size) throws IOException {
            buffer.add(path);
            // A flush happens as soon as the 500th path is added, so the buffer never holds more
            // than 500 entries.
            if (buffer.size() >= 500) {
                flush();
            }
        }

        public void flush() throws IOException {
            for(String path : buffer) {
                LOG.info("dry-run: " + path);
            }
            buffer.clear();
        }
    }

    public static void main(String[] args) throws Exception {
        // Reads from standard input see end of input at once, and anything printed to standard
        // output goes to standard error, including the usage text below.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        System.setOut(System.err);

        Configuration conf = new Configuration();

        GenericOptionsParser op = new GenericOptionsParser(conf, args);
        conf = op.getConfiguration();
        args = op.getRemainingArgs();

        if (args.length != 1) {
            GenericOptionsParser.printGenericCommandUsage(System.out);
            System.out.println("Usage: CleanupWorker <mergeThresholdTime>");
            System.exit(1);
        }

        long mergeThresholdTime = Long.parseLong(args[0]);

        MemoryReporter reporter = new MemoryReporter();
        StorageBackend sb = StorageBackendFactory.create(conf, reporter);
        TDRealtimeStorage rt = new TDRealtimeStorage(sb, conf);
        try {
            CleanupWorker w = new CleanupWorker(conf, rt, mergeThresholdTime);
            w.run();
        } finally {
            // Runs whether the worker returns or throws, so the backend created here is always
            // shut down.
            sb.shutdown();
        }
    }
}
