/*
 * Implements the storage interface on Amazon S3 through the AWS SDK client, built from
 * configuration keys for credentials, connection limits, retries, timeout and an optional
 * endpoint. Each get, put and list call is wrapped in a small reporter object that adds counts,
 * bytes and elapsed milliseconds to Hadoop counters when a reporter is set. Read streams add bytes
 * and read time as data is consumed. open picks a stream type by object size and shares one cached
 * thread pool for background prefetch, which shutdown stops. The static reportCounters methods
 * later read those counters and send each nonzero one to Fluentd.
 */
package com.telriza.hadoop.storage;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.telriza.hadoop.msgpack.io.MultiInputStream;
import com.telriza.hadoop.msgpack.io.loader.prefetch.PrefetchLoaderMultiInputStream;
import com.telriza.hadoop.storage.io.ReportingInputStream;
import com.telriza.hadoop.storage.io.S3MultiInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.Reporter;
import org.fluentd.logger.FluentLogger;

public class S3StorageBackend extends AbstractStorageBackend {
    public static final Log LOG = LogFactory.getLog(S3StorageBackend.class.getName());

    protected AmazonS3Client client;

    /**
     * A cached pool creates threads as prefetch tasks need them and reuses idle ones; streams
     * receive it only when background prefetch is requested.
     */
    protected ExecutorService executor;

    // parameters
    protected int bufferSize;
    /**
     * Scratch directory, passed only to streams for objects of 32 MiB or more.
     */
    protected File tempdir;

    public S3StorageBackend(Configuration conf, Reporter reporter) throws IOException {
        super(conf, reporter);
        // The buffer size falls back from the S3-specific key to Hadoop's io.file.buffer.size,
        // then to 4096 bytes.
        bufferSize = conf.getInt("td.s3.io.buffer.size",
                conf.getInt("io.file.buffer.size", 1024*4));
        tempdir = new File(conf.get("td.buffer.dir",
                conf.get("hadoop.tmp.dir")));

        // Fails with IllegalArgumentException before any client is built when either key is
        // missing.
        AWSCredentials cred = createCredentials(conf);

        ClientConfiguration cc = new ClientConfiguration();
        cc.setMaxConnections(conf.getInt("td.s3.io.maxConnections", 100));
        cc.setMaxErrorRetry(conf.getInt("td.s3." +
                "io.maxErrorRetry", 3));
        // The default socket timeout of 480000 ms is eight minutes.
        cc.setSocketTimeout(conf.getInt("td.s3.io.socketTimeout", 480000));

        this.client = new AmazonS3Client(cred, cc);
        // Without td.s3.endpoint, the SDK's default endpoint is used.
        String endpoint = conf.get("td.s3.endpoint");
        if (endpoint != null) {
            client.setEndpoint(endpoint);
        }

        executor = Executors.newCachedThreadPool();
    }

    private static AWSCredentials createCredentials(Configuration conf) {
        String accessKey = conf.get("td.s3.accessKeyId");
        if (accessKey == null) {
            throw new IllegalArgumentException("td.s3.accessKeyId is not set");
        }
        String secretAccessKey = conf.get("td.s3.secretAccessKey");
        if (secretAccessKey == null) {
            throw new IllegalArgumentException("td.s3.secretAccessKey is not set");
        }
        return new BasicAWSCredentials(accessKey, secretAccessKey);
    }

    public void shutdown() {
        executor.shutdown();
    }

    public InputStream retrieve(String bucketName, String key) throws IOException {
        final S3GetReporter rp = new S3GetReporter();
        final S3Object object = client.getObject(bucketName, key);
        rp.finish(object);
        if (object == null) {
            return null;
        }
        // Wraps the body so that bytes read and time spent reading are added to the READ counters
        // as the caller consumes it.
        return new ReportingInputStream(object.getObjectContent(), reporter, S3Counter.READ_BYTES, S3Counter.READ_TIME_MSEC);
    }

    public InputStream retrieveRange(String bucketName, String key, long byteRangeStart, long byteRangeEnd) throws IOException {
        final S3GetReporter rp = new S3GetReporter();
        final GetObjectRequest go = new GetObjectRequest(bucketName, key);
        // Both range bounds are inclusive byte offsets, as in an HTTP Range header: 0 to 99
        // returns the first 100 bytes.
        go.setRange(byteRangeStart, byteRangeEnd);
        final S3Object object = client.getObject(go);
        rp.finish(object);
        if (object == null) {
            return null;
        }
        return new ReportingInputStream(object.getObjectContent(), reporter, S3Counter.READ_BYTES, S3Counter.READ_TIME_MSEC);
    }

    public void listFilesByRange(String bucketName, String begin, String end, ListFileCallback callback) throws IOException {
        // end is exclusive
        LOG.info("listing s3 files from " + begin + " to " + end);
        // S3 lists only keys after the marker, so begin itself is excluded.
        String lastKey = begin;
        // Every key after begin and before end starts with their common prefix, so passing it
        // narrows the listing; for "2013/01/02" and "2013/01/05" the prefix is "2013/01/0".
        String prefix = commonPrefix(begin, end);
        do {
            S3ListReporter rp = new S3ListReporter();
            // Each page holds at most 1024 keys; no delimiter is given, so keys are listed flat.
            ListObjectsRequest req = new ListObjectsRequest(bucketName, prefix, lastKey, null, 1024);
            ObjectListing ol = client.listObjects(req);
            rp.finish(ol);

            for (S3ObjectSummary s : ol.getObjectSummaries()) {
                // S3 returns keys in ascending order, so the first key at or past end means no
                // later key is in range, and listing stops.
                if (s.getKey().compareTo(end) >= 0) {
                    return;
                }
                callback.run(s.getKey(), s.getSize());
            }
            // Loops while the listing supplies a next marker, resuming after it.
            lastKey = ol.getNextMarker();
        } while (lastKey != null);
    }

    public void listFilesByPrefix(String bucketName, String prefix, ListFileCallback callback) throws IOException {
        LOG.info("listing s3 files with prefix " + prefix);
        // Starting the marker at the prefix makes the first page begin at the first key after it.
        String lastKey = prefix;
        do {
            S3ListReporter rp = new S3ListReporter();
            ListObjectsRequest req = new ListObjectsRequest(bucketName, prefix, lastKey, null, 1024);
            ObjectListing ol = client.listObjects(req);
            rp.finish(ol);

            for (S3ObjectSummary s : ol.getObjectSummaries()) {
                callback.run(s.getKey(), s.getSize());
            }
            lastKey = ol.getNextMarker();
        } while (lastKey != null);
    }

    private static String commonPrefix(String begin, String end) {
        int i = 0;
        // Stops at the first differing character or at the end of the shorter string; the result
        // is taken from begin but matches end up to that point.
        while (i < begin.length() && end.length() > i && begin.charAt(i) == end.charAt(i)) {
            i++;
        }
        return begin.substring(0, i);
    }

    public MultiInputStream open(String bucketName, String key) throws IOException {
        // Unlike the local mock, the short forms default to preferring a full load and using
        // background prefetch.
        return open(bucketName, key, true);
    }

    public MultiInputStream open(String bucketName, String key, boolean preferLoadAll) throws IOException {
        return open(bucketName, key, preferLoadAll, true);
    }

    public MultiInputStream open(String bucketName, String key, boolean preferLoadAll, boolean useBackgroundPrefetch) throws IOException {
        LOG.info("open s3 file: " + key);
        S3GetReporter rp = new S3GetReporter();
        final S3Object object = client.getObject(bucketName, key);
        rp.finish(object);
        if (object == null) {
            return null;
        }
        // The size from the object metadata chooses the stream type, and every branch reads the
        // same already-opened object.
        long size = object.getObjectMetadata().getContentLength();

        // Small objects are read whole through the prefetch loader: under 32 MiB when a full load
        // is preferred, otherwise under 8 MiB. For a 10 MiB object, preferLoadAll true takes this
        // branch and false falls to the next one. Below 32 MiB the int cast cannot overflow.
        if ((preferLoadAll && (size < 32 * 1024 * 1024)) || (!preferLoadAll && size < 8 * 1024 * 1024)) {
            InputStream in = object.getObjectContent();
            // Without a reporter, the raw content stream is used, so no read counters are kept.
            if (reporter != null) {
                in = new ReportingInputStream(object.getObjectContent(), reporter, S3Counter.READ_BYTES, S3Counter.READ_TIME_MSEC);
            }

            // The shared executor is passed only when background prefetch is asked for; otherwise
            // null is passed.
            if (useBackgroundPrefetch) {
                return new PrefetchLoaderMultiInputStream(in, (int)size, executor);
            } else {
                return new PrefetchLoaderMultiInputStream(in, (int)size, null);
            }

        } else if (size < 32 * 1024 * 1024) {
            // Reached only when a full load is not preferred and the object is from 8 MiB up to
            // just under 32 MiB; the stream is built with the configured buffer size.
            if (useBackgroundPrefetch) {
                return new S3MultiInputStream(this, object, bufferSize, executor);
            } else {
                return new S3MultiInputStream(this, object, bufferSize, null);
            }

        } else {
            // Objects of 32 MiB or more, with either flag, also get the scratch directory.
            if (useBackgroundPrefetch) {
                return new S3MultiInputStream(this, object, bufferSize, executor, tempdir);
            } else {
                return new S3MultiInputStream(this, object, bufferSize, null, tempdir);
            }
        }
    }

    public void put(String bucketName, String key, InputStream stream, long size) throws IOException {
        // PUT_COUNT and PUT_BYTES are added from the declared size before the upload starts, and
        // the elapsed time is added after it returns.
        S3PutReporter rp = new S3PutReporter(size);
        ObjectMetadata meta = new ObjectMetadata();
        // The declared size becomes the object's content length, so it must match the number of
        // bytes the stream yields.
        meta.setContentLength(size);
        client.putObject(bucketName, key, stream, meta);
        rp.finish();
    }

    public boolean delete(String bucketName, String key) throws IOException {
        // Returns true whenever the client call completes without throwing.
        client.deleteObject(bucketName, key);
        return true;
    }

    /**
     * Counter names: the reporter classes below fill the GET, PUT and LIST groups, and the
     * reporting streams fill READ_BYTES and READ_TIME_MSEC.
     */
    public enum S3Counter {
        GET_COUNT,
        GET_BYTES,
        GET_LATENCY_MSEC,

        PUT_COUNT,
        PUT_BYTES,
        PUT_TIME_MSEC,

        LIST_COUNT,
        LIST_RESULT_COUNT,
        LIST_TIME_MSEC,

        READ_BYTES,
        READ_TIME_MSEC,
    }

    /**
     * Times one getObject call: the constructor counts the request and stamps the start, and
     * finish adds the latency and the object's content length. Every step is skipped when no
     * reporter is set.
     */
    private class S3GetReporter {
        private long startTime;

        S3GetReporter() {
            if (reporter != null) {
                startTime = System.currentTimeMillis();
                reporter.incrCounter(S3Counter.GET_COUNT, 1);
            }
        }

        void finish(final S3Object object) {
            if (reporter != null) {
                long endTime = System.currentTimeMillis();
                reporter.incrCounter(S3Counter.GET_LATENCY_MSEC, endTime - startTime);
                reporter.incrCounter(S3Counter.GET_BYTES, object.getObjectMetadata().getContentLength());
            }
        }
    }

    /**
     * Follows the same pattern for uploads, taking the byte count from the declared size at the
     * start.
     */
    private class S3PutReporter {
        private long startTime;

        S3PutReporter(long size) {
            if (reporter != null) {
                startTime = System.currentTimeMillis();
                reporter.incrCounter(S3Counter.PUT_COUNT, 1);
                reporter.incrCounter(S3Counter.PUT_BYTES, size);
            }
        }

        void finish() {
            if (reporter != null) {
                long endTime = System.currentTimeMillis();
                reporter.incrCounter(S3Counter.PUT_TIME_MSEC, endTime - startTime);
            }
        }
    }

    /**
     * Counts one list page, then adds its elapsed time and the number of summaries it returned.
     */
    private class S3ListReporter {
        private long startTime;

        S3ListReporter() {
            if (reporter != null) {
                startTime = System.currentTimeMillis();
                reporter.incrCounter(S3Counter.LIST_COUNT, 1);
            }
        }

        void finish(ObjectListing ol) {
            if (reporter != null) {
                long endTime = System.currentTimeMillis();
                reporter.incrCounter(S3Counter.LIST_TIME_MSEC, endTime - startTime);
                reporter.incrCounter(S3Counter.LIST_RESULT_COUNT, ol.getObjectSummaries().size());
            }
        }
    }

    public static void reportCounters(Configuration conf, Counters counters, String action) {
        reportCounters(conf, counters, action, new HashMap<String, Object>());
    }

    /**
     * The record map is filled with the action, job and user, then reused: each nonzero counter
     * overwrites its key and value entries before it is logged under the tag worker.s3. The
     * caller's map ends up holding the last counter logged.
     */
    public static void reportCounters(Configuration conf, Counters counters, String action, Map<String, Object> record) {
        FluentLogger flog = FluentLogger.getLogger("worker.s3");
        try {
            record.put("action", action);

            String job_id = conf.get("td.worker.job.id");
            if (job_id != null) {
                record.put("job_id", job_id);
            }

            String user = conf.get("td.worker.user.id");
            if (user != null) {
                record.put("user", user);
            }

            reportCounter(counters, S3Counter.GET_COUNT     , flog, "get_count"       , record);
            reportCounter(counters, S3Counter.GET_BYTES     , flog, "get_bytes"       , record);

            reportCounter(counters, S3Counter.PUT_COUNT     , flog, "put_count"       , record);
            reportCounter(counters, S3Counter.PUT_BYTES     , flog, "put_bytes"       , record);

            reportCounter(counters, S3Counter.LIST_COUNT      , flog, "list_count"        , record);
            reportCounter(counters, S3Counter.LIST_RESULT_COUNT, flog, "list_result_count" , record);

            reportCounter(counters, S3Counter.READ_BYTES    , flog, "read_bytes"        , record);

            // Millisecond counters are sent as seconds, so 2500 ms is logged as 2.5.
            reportCounterMsec(counters, S3Counter.PUT_TIME_MSEC , flog, "put_time" , record);
            reportCounterMsec(counters, S3Counter.LIST_TIME_MSEC, flog, "list_time", record);

            reportCounterMsec(counters, S3Counter.READ_TIME_MSEC, flog, "read_time", record);

            // GET latency is sent as the mean per request using integer division: 1000 ms over 3
            // gets logs 333.
            long latency = counters.getCounter(S3Counter.GET_LATENCY_MSEC);
            long count = counters.getCounter(S3Counter.GET_COUNT);
            if (latency > 0 && count > 0) {
                record.put("key", "get_latency");
                record.put("value", (latency / count));
                flog.log("get_latency", record);
            }

        } finally {
            // Flushing in finally sends buffered records even when logging throws; a failed flush
            // is dropped, so reporting never fails the caller.
            try {
                flog.flush();
            } catch (IOException ex) {
                // ignore
            }
        }
    }

    private static void reportCounter(Counters counters,
            Enum<?> name, FluentLogger flog, String key, Map<String, Object> record) {
        // Counters at zero are not logged.
        long n = counters.getCounter(name);
        if (n > 0) {
            record.put("key", key);
            record.put("value", n);
            flog.log(key, record);
        }
    }

    private static void reportCounterMsec(Counters counters,
            Enum<?> name, FluentLogger flog, String key, Map<String, Object> record) {
        long n = counters.getCounter(name);
        if (n > 0) {
            record.put("key", key);
            record.put("value", n / 1000.0);
            flog.log(key, record);
        }
    }
}
