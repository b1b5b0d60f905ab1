/*
 * Manages realtime objects in one bucket under keys
 * rt/user/database/table/ctime.firstTime.ckuniq.format. Both times are UTC yyyy-MM-dd-HH-mm-ss
 * stamps: ctime is the put time (nowSec, defaulting to the current clock), and firstTime is
 * supplied by the caller. Because ctime leads the file name, key order within a table follows put
 * time. listQueryTargetFiles uses that order for a range listing, while listMergeTargetFiles and
 * listCleanTargetFiles scan all of rt/ and decide file by file. Each listing wraps the caller's
 * callback in a filter that splits the last path segment on dots and parses one time field back
 * out.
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

public class TDRealtimeStorage extends TDStorage {
    public static final Log LOG = LogFactory.getLog(TDRealtimeStorage.class
            .getName());

    /**
     * Guards both formatters below; every format and parse call on them is made inside
     * synchronized blocks on this object.
     */
    private static final Object simpleDateFormatLock = new Object();
    /**
     * This formatter writes and reads the second dot-separated field of a file name.
     */
    private static final SimpleDateFormat FIRST_TIME_FORMAT;
    static {
        FIRST_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        FIRST_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Same pattern as FIRST_TIME_FORMAT, but used for the leading ctime field and for the
     * range-listing prefixes.
     */
    private static final SimpleDateFormat CTIME_FORMAT;
    static {
        CTIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        CTIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public TDRealtimeStorage(StorageBackend sb, Configuration conf)
            throws IOException {
        super(sb, TDUtil.getRealtimeBucketName(conf));
    }

    /**
     * The start prefix is the ctime one merge window after mergeThresholdTime (clamped), and the
     * stop prefix is the ctime at MAX_LOG_TIME. The listing therefore spans objects of this table
     * put from that point on. QueryTargetFilter then keeps only those whose firstTime is at or
     * before endTime.
     */
    public void listQueryTargetFiles(TDTableDesc tableDesc, long endTime,
            long mergeThresholdTime, ListFileCallback callback)
            throws IOException {
        long mergedTime = mergeThresholdTime + TDUtil.LOG_MERGE_WINDOW;
        // clamp to 9999-12-31 23:59:59 UTC
        if (mergedTime >= TDUtil.MAX_LOG_TIME) {
            mergedTime = TDUtil.MAX_LOG_TIME;
        }

        String start = createCreateTimePrefixPath(tableDesc, mergedTime);
        String stop = createCreateTimePrefixPath(tableDesc, TDUtil.MAX_LOG_TIME);

        sb.listFilesByRange(bucketName, start, stop, new QueryTargetFilter(endTime, callback));
    }

    /**
     * Scans every realtime object of every table; MergeTargetFilter keeps those whose ctime falls
     * in the half-open window starting at mergeTime.
     */
    public void listMergeTargetFiles(long mergeTime, ListFileCallback callback)
            throws IOException {
        String prefix = "rt/";
        sb.listFilesByPrefix(bucketName, prefix, new MergeTargetFilter(mergeTime, callback));
    }

    /**
     * Scans every realtime object of every table; CleanTargetFilter keeps those put before
     * mergeThresholdTime, and also names with no dot.
     */
    public void listCleanTargetFiles(long mergeThresholdTime,
            ListFileCallback callback) throws IOException {
        String prefix = "rt/";
        sb.listFilesByPrefix(bucketName, prefix, new CleanTargetFilter(mergeThresholdTime, callback));
    }

    /**
     * Counts from the end of the path, so the table, database and user are the three segments
     * before the file name, and any leading prefix is ignored. For example, rt/u/d/t/f gives user
     * u, db d, table t; a path with fewer than four segments throws IOException.
     */
    public static TDTableDesc parseTableDescFromPath(String path) throws IOException {
        String[] pathElems = path.split("\\/");
        if (pathElems.length < 4) {
            throw new IOException("invalid path on realtime storage: " + path);
        }

        String table = pathElems[pathElems.length - 2];
        String database = pathElems[pathElems.length - 3];
        String user = pathElems[pathElems.length - 4];

        return new TDTableDesc(user, database, table);
    }

    /**
     * Ends with the dot that follows ctime in real keys. For example, ctime 0 gives
     * rt/u/d/t/1970-01-01-00-00-00., which sorts just before every key put in that second.
     */
    private static String createCreateTimePrefixPath(TDTableDesc tableDesc,
            long ctime) {
        StringBuilder sb = new StringBuilder();
        synchronized (simpleDateFormatLock) {
            sb.append("rt/");
            sb.append(tableDesc.getUserId());
            sb.append("/");
            sb.append(tableDesc.getDatabaseName());
            sb.append("/");
            sb.append(tableDesc.getTableName());
            sb.append("/");
            sb.append(CTIME_FORMAT.format(new Date(ctime * 1000)));
            sb.append(".");
        }
        return sb.toString();
    }

    /**
     * ctime comes first so that keys sort by put time; firstTime, ckuniq and format follow,
     * separated by dots.
     */
    private static String createPath(TDTableDesc tableDesc, long firstTime,
            long nowSec, String ckuniq, String format) {
        StringBuilder sb = new StringBuilder();

        synchronized (simpleDateFormatLock) {
            sb.append("rt/");
            sb.append(tableDesc.getUserId());
            sb.append("/");
            sb.append(tableDesc.getDatabaseName());
            sb.append("/");
            sb.append(tableDesc.getTableName());
            sb.append("/");
            sb.append(CTIME_FORMAT.format(new Date(nowSec * 1000)));
            sb.append(".");
            sb.append(FIRST_TIME_FORMAT.format(new Date(firstTime * 1000)));
            sb.append(".");
            sb.append(ckuniq);
            sb.append(".");
            sb.append(format);
        }

        return sb.toString();
    }

    /**
     * Uses the current clock, truncated to seconds, as the ctime in the key.
     */
    public void put(InputStream stream, long size,
            TDTableDesc tableDesc, long firstTime,
            String ckuniq, String format) throws IOException {
        long nowSec = System.currentTimeMillis() / 1000;
        put(stream, size, tableDesc, firstTime, nowSec, ckuniq, format);
    }

    /**
     * nowSec is part of the key, so deleting this object later needs the same nowSec, firstTime,
     * ckuniq and format.
     */
    public void put(InputStream stream, long size,
            TDTableDesc tableDesc, long firstTime, long nowSec,
            String ckuniq, String format) throws IOException {

        String path = createPath(tableDesc, firstTime, nowSec, ckuniq,
                format);

        sb.put(bucketName, path, stream, size);

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("put data{bucket=%s, path=%s, size=%d}",
                    bucketName, path, size));
        }
    }

    /**
     * The key is built with the present second as ctime, so the call only removes an object whose
     * stored ctime stamp is that same second.
     */
    public boolean delete(TDTableDesc tableDesc, long firstTime,
            String ckuniq, String format) throws IOException {
        long nowSec = System.currentTimeMillis() / 1000;
        return delete(tableDesc, firstTime, nowSec, ckuniq, format);
    }

    public boolean delete(TDTableDesc tableDesc, long firstTime,
            long nowSec, String ckuniq, String format) throws IOException {
        String path = createPath(tableDesc, firstTime, nowSec, ckuniq,
                format);

        // Goes through TDStorage.delete on this object's bucket.
        boolean ret = super.delete(path);

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("delete data{path=%s}", path));
        }

        return ret;
    }

    /**
     * Forwards a file only when its firstTime, the second dot field of the name, is at or before
     * endTime.
     */
    private static class QueryTargetFilter implements ListFileCallback {
        private long endTime;
        private ListFileCallback callback;

        public QueryTargetFilter(long endTime, ListFileCallback callback) {
            this.endTime = endTime;
            this.callback = callback;
        }

        public void run(String path, long size) throws IOException {
            if (check(path, endTime)) {
                callback.run(path, size);
            }
        }

        private static boolean check(String path, long endTime) {
            String[] pathElems = path.split("\\/");
            String[] fragments = pathElems[pathElems.length - 1].split("\\.");
            // Names without at least two dot-separated fields are skipped, not forwarded.
            if (fragments.length < 2) {
                return false;
            }

            String firstTimeString = fragments[1];
            Date firstTimeDate;
            synchronized (simpleDateFormatLock) {
                firstTimeDate = FIRST_TIME_FORMAT.parse(firstTimeString, new ParsePosition(0));
                if (firstTimeDate == null) {
                    // An unparsable firstTime is thrown out of run as IllegalArgumentException
                    // instead of the file being skipped.
                    throw new IllegalArgumentException("invalid path name: " + path);
                }
            }

            long firstTime = firstTimeDate.getTime() / 1000;
            if (firstTime <= endTime) {
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * Forwards a file only when its ctime lies in the window that starts at mergeTime and is
     * LOG_MERGE_WINDOW seconds long.
     */
    private static class MergeTargetFilter implements ListFileCallback {
        private long mergeTime;
        private ListFileCallback callback;

        public MergeTargetFilter(long mergeTime, ListFileCallback callback) {
            this.mergeTime = mergeTime;
            this.callback = callback;
        }

        public void run(String path, long size) throws IOException {
            if (check(path, mergeTime)) {
                callback.run(path, size);
            }
        }

        private static boolean check(String path, long mergeTime) {
            String[] pathElems = path.split("\\/");
            String[] fragments = pathElems[pathElems.length - 1].split("\\.");
            if (fragments.length < 2) {
                return false;
            }

            String ctimeString = fragments[0];

            Date ctimeDate;
            synchronized (simpleDateFormatLock) {
                ctimeDate = CTIME_FORMAT.parse(ctimeString, new ParsePosition(0));
            }
            long ctime = ctimeDate.getTime() / 1000;

            // The window is half-open: with window W, a ctime of mergeTime is included, and
            // mergeTime + W belongs to the next window.
            if (mergeTime <= ctime
                            && ctime < mergeTime + TDUtil.LOG_MERGE_WINDOW) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Forwards a file when its ctime is strictly before mergeThresholdTime; names without a dot
     * are always forwarded.
     */
    private static class CleanTargetFilter implements ListFileCallback {
        private long mergeThresholdTime;
        private ListFileCallback callback;

        public CleanTargetFilter(long mergeThresholdTime,
                ListFileCallback callback) {
            this.mergeThresholdTime = mergeThresholdTime;
            this.callback = callback;
        }

        public void run(String path, long size) throws IOException {
            if (check(path, mergeThresholdTime)) {
                callback.run(path, size);
            }
        }

        private static boolean check(String path, long mergeThresholdTime) {
            String[] pathElems = path.split("\\/");
            String[] fragments = pathElems[pathElems.length - 1].split("\\.");
            if (fragments.length < 2) {
                // Unlike the other two filters, a name without a dot counts as a clean target.
                return true;
            }

            String ctimeString = fragments[0];

            Date ctimeDate;
            synchronized (simpleDateFormatLock) {
                ctimeDate = CTIME_FORMAT.parse(ctimeString, new ParsePosition(0));
            }
            long ctime = ctimeDate.getTime() / 1000;

            if (ctime < mergeThresholdTime) {
                return true;
            } else {
                return false;
            }
        }
    }
}
