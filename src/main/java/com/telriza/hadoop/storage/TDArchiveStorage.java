/*
 * Stores, lists and deletes archive objects in one bucket, keyed by table and time window. Each
 * key is user/database/table/yyyy/MM/dd/HH/ followed by a file name that starts with the merge
 * hour (yyyy-MM-dd-HH), then a hash and a format extension. listQueryTargetFiles turns a time
 * range into start and stop key prefixes for the backend's range listing. It wraps the caller's
 * callback in QueryTargetFilter, which reads the merge hour back out of each file name. Every
 * format and parse call on the shared static formatters runs under simpleDateFormatLock.
 */
package com.telriza.hadoop.storage;

import com.telriza.hadoop.util.TDUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class TDArchiveStorage extends TDStorage {
    public static final Log LOG = LogFactory.getLog(TDArchiveStorage.class
            .getName());

    /**
     * SimpleDateFormat keeps mutable state, so both formatters below are used only inside
     * synchronized blocks on this object.
     */
    private static final Object simpleDateFormatLock = new Object();
    private static final SimpleDateFormat TIME_WINDOW_FORMAT;

    static {
        // The slashes make the UTC year, month, day and hour separate directory levels, so key
        // order within a table follows time order.
        TIME_WINDOW_FORMAT = new SimpleDateFormat("yyyy/MM/dd/HH");
        TIME_WINDOW_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Builds the leading part of each archive file name, which QueryTargetFilter.check parses back
     * into seconds.
     */
    private static final SimpleDateFormat MERGE_TIME_FORMAT;

    static {
        MERGE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH");
        MERGE_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public TDArchiveStorage(StorageBackend sb, Configuration conf)
            throws IOException {
        // The bucket name comes from the configuration through TDUtil.
        super(sb, TDUtil.getArchiveBucketName(conf));
    }

    public TDArchiveStorage(StorageBackend sb, String bucketName) {
        super(sb, bucketName);
    }

    /**
     * Times are epoch seconds. One LOG_MERGE_WINDOW is added to endTime before createDirectoryPath
     * rounds it down, so the stop key is the start of the window after the one holding endTime.
     * Files in endTime's own window therefore sort before the stop key.
     */
    public void listQueryTargetFiles(TDTableDesc tableDesc, long startTime,
            long endTime, long mergeThresholdTime, ListFileCallback callback)
            throws IOException {
        String startPath = createDirectoryPath(tableDesc, startTime);
        endTime += TDUtil.LOG_MERGE_WINDOW;
        // clamp to 9999-12-31 23:59:59 UTC
        if (endTime >= TDUtil.MAX_LOG_TIME) {
            endTime = TDUtil.MAX_LOG_TIME;
        }

        String stopPath = createDirectoryPath(tableDesc, endTime);
        sb.listFilesByRange(bucketName, startPath, stopPath,
                new QueryTargetFilter(mergeThresholdTime, callback));
    }

    /**
     * Rounds time down to a multiple of LOG_MERGE_WINDOW and formats it as a directory prefix
     * ending in a slash. For example, with a window W, a time of 3W+7 seconds becomes 3W.
     */
    private static String createDirectoryPath(TDTableDesc tableDesc, long time) {
        long twin = (time / TDUtil.LOG_MERGE_WINDOW) * TDUtil.LOG_MERGE_WINDOW;
        // Date takes milliseconds, while every time in this class is in seconds.
        Date date = new Date(twin * 1000);

        StringBuilder sb = new StringBuilder();

        synchronized (simpleDateFormatLock) {
            sb.append(tableDesc.getUserId());
            sb.append("/");
            sb.append(tableDesc.getDatabaseName());
            sb.append("/");
            sb.append(tableDesc.getTableName());
            sb.append("/");
            sb.append(TIME_WINDOW_FORMAT.format(date));
            sb.append("/");
        }

        return sb.toString();
    }

    /**
     * Unlike createDirectoryPath, twin is not rounded here, and the directory shows it only down
     * to the hour. The result looks like user/db/table/yyyy/MM/dd/HH/yyyy-MM-dd-HH-hash.format.
     */
    public static String createPath(TDTableDesc tableDesc, long twin,
            long mergeTime, String hash, String format) throws IOException {
        Date date = new Date(twin * 1000);
        Date mergeDate = new Date(mergeTime * 1000);

        StringBuilder sb = new StringBuilder();

        synchronized (simpleDateFormatLock) {
            sb.append(tableDesc.getUserId());
            sb.append("/");
            sb.append(tableDesc.getDatabaseName());
            sb.append("/");
            sb.append(tableDesc.getTableName());
            sb.append("/");
            sb.append(TIME_WINDOW_FORMAT.format(date));
            sb.append("/");
            sb.append(MERGE_TIME_FORMAT.format(mergeDate));
            sb.append("-");
            sb.append(hash);
            sb.append(".");
            sb.append(format);
        }

        return sb.toString();
    }

    /**
     * Uploads size bytes from stream under the key built by createPath and returns that key, so it
     * can be passed to open or delete.
     */
    public String put(InputStream stream, long size, TDTableDesc tableDesc,
            long twin, long mergeTime, String hash, String format)
            throws IOException {
        String path = createPath(tableDesc, twin, mergeTime, hash, format);

        sb.put(bucketName, path, stream, size);

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("put data{bucket=%s, path=%s, size=%d}",
                    bucketName, path, size));
        }

        return path;
    }

    /**
     * Rebuilds the key from the same five values given to put; any difference in them produces a
     * different key. Returns the backend's delete result.
     */
    public boolean delete(TDTableDesc tableDesc, long twin, long mergeTime,
            String hash, String format) throws IOException {
        String path = createPath(tableDesc, twin, mergeTime, hash, format);

        boolean ret = sb.delete(bucketName, path);

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("delete data{path=%s}", path));
        }

        return ret;
    }

    /**
     * Wraps a callback and forwards only files whose merge hour is positive and no later than
     * mergeThresholdTime.
     */
    private static class QueryTargetFilter implements ListFileCallback {
        private long mergeThresholdTime;
        private ListFileCallback callback;

        public QueryTargetFilter(long mergeThresholdTime, ListFileCallback callback) {
            this.mergeThresholdTime = mergeThresholdTime;
            this.callback = callback;
        }

        public void run(String path, long size) throws IOException {
            if (check(path, mergeThresholdTime)) {
                callback.run(path, size);
            }
        }

        private static boolean check(String path, long mergeThresholdTime) {
            // Only the last path segment is used, and parsing from ParsePosition(0) reads just the
            // leading yyyy-MM-dd-HH, ignoring the -hash.format that follows.
            String[] pathElems = path.split("\\/");
            String fname = pathElems[pathElems.length - 1];

            Date mergedTimeDate;
            synchronized (simpleDateFormatLock) {
                mergedTimeDate = MERGE_TIME_FORMAT.parse(fname,
                        new ParsePosition(0));
            }
            long mergedTime = mergedTimeDate.getTime() / 1000;

            // Both ends are checked: a merge time at or before the epoch is rejected, and one
            // equal to the threshold is accepted.
            if (0 < mergedTime && mergedTime <= mergeThresholdTime) {
                return true;
            } else {
                return false;
            }
        }
    }
}
