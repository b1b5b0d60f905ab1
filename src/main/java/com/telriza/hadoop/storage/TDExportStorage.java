/*
 * Writes and deletes export objects in one bucket under keys of the form
 * user/database/table/yyyy-MM-dd-HH-hash.format, with the hour taken in UTC from a time in
 * seconds. put and delete both reject any format other than json.gz before touching the backend.
 * They then build the key with createPath, so the same arguments rebuild the same key. The shared
 * formatter is used only while holding simpleDateFormatLock.
 */
package com.telriza.hadoop.storage;

import com.telriza.hadoop.util.TDUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class TDExportStorage extends TDStorage {
    public static final Log LOG = LogFactory.getLog(TDExportStorage.class
            .getName());

    /**
     * Every use of TIME_WINDOW_FORMAT synchronizes on this object, because SimpleDateFormat is not
     * thread-safe.
     */
    private static final Object simpleDateFormatLock = new Object();
    private static final SimpleDateFormat TIME_WINDOW_FORMAT;

    static {
        TIME_WINDOW_FORMAT = new SimpleDateFormat("yyyy-MM-dd-HH");
        TIME_WINDOW_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public TDExportStorage(StorageBackend sb, Configuration conf)
            throws IOException {
        // The export bucket name is read from the configuration through TDUtil.
        super(sb, TDUtil.getExportBucketName(conf));
    }

    public TDExportStorage(StorageBackend sb, String bucketName) {
        super(sb, bucketName);
    }

    /**
     * twin is in seconds and is not rounded. Minutes and seconds drop out only because the pattern
     * stops at the hour; for example, twin 3600 gives user/db/table/1970-01-01-01-hash.format.
     */
    public static String createPath(TDTableDesc tableDesc, long twin,
            String hash, String format) throws IOException {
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
            sb.append("-");
            sb.append(hash);
            sb.append(".");
            sb.append(format);
        }

        return sb.toString();
    }

    public String put(InputStream stream, long size, TDTableDesc tableDesc,
            long twin, String hash, String format) throws IOException {
        // The format is checked first, so a bad format uploads nothing and raises IOException.
        if (!validate(format)) {
            throw new IOException(String.format("Bad format: %s", format));
        }

        String path = createPath(tableDesc, twin, hash, format);

        sb.put(bucketName, path, stream, size);

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("put data{bucket=%s, path=%s, size=%d}",
                    bucketName, path, size));
        }

        return path;
    }

    public boolean delete(TDTableDesc tableDesc, long twin, String hash,
            String format) throws IOException {
        // The same check as in put, so only keys that put could have written are deleted.
        if (!validate(format)) {
            throw new IOException(String.format("Bad format: %s", format));
        }

        String path = createPath(tableDesc, twin, hash, format);

        boolean ret = sb.delete(bucketName, path);

        if (LOG.isDebugEnabled()) {
            // Unlike put's message, this one also logs the backend's boolean result.
            LOG.debug(String.format("delete data{path=%s,ret=%b}", path, ret));
        }

        return ret;
    }

    /**
     * This is an exact, case-sensitive match against the single accepted format.
     */
    private static boolean validate(String format) {
        return format.equals("json.gz");
    }
}
