/*
 * Reads job settings from a Hadoop Configuration: the storage user, database and table, the
 * storage bucket names and the merge threshold. It also pulls a log record's time out of a msgpack
 * map and runs actions as a named remote user. Each required-string getter defaults to the empty
 * string and throws an IOException naming the key, so an unset key and an empty value fail alike.
 */
package com.telriza.hadoop.util;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.msgpack.type.Value;

public class TDUtil {
    /** 9999-12-31 23:59:59 UTC */
    public static final long MAX_LOG_TIME = 253402300799L;

    public static long LOG_MERGE_WINDOW = 60 * 60; // 1 hour in sec.

    /**
     * Looks at td.storage.user first, then at the configuration's user.name, and falls back to the
     * JVM system property user.name only when both are absent.
     */
    public static String getUserId(Configuration conf) throws IOException {
        String user = conf.get("td.storage.user", conf.get("user.name"));
        if (user == null) { user = System.getProperty("user.name").toString(); }
        return user;
    }

    public static String getDatabaseName(Configuration conf) throws IOException {
        String databaseName = conf.get("td.storage.database", "");
        if (databaseName.isEmpty()) {
            throw new IOException("td.storage.database is not set");
        }
        return databaseName;
    }

    public static String getTableName(Configuration conf) throws IOException {
        String tableName = conf.get("td.storage.table", "");
        if (tableName.isEmpty()) {
            throw new IOException("td.storage.table is not set");
        }
        return tableName;
    }

    /**
     * The record must be a msgpack map. The time is looked up by the key constant and passed to
     * convertTimeValue, and an absent key becomes an IOException rather than a null or zero.
     */
    public static long getTimeFieldFromLogRecord(Value obj) throws IOException
    {
        Value tval = obj.asMapValue().get(TDConstants.TD_LOG_TIME_FIELD_VALUE);
        if (tval == null) {
            throw new IOException("time field is not set in log record");
        }
        return convertTimeValue(tval);
    }

    /**
     * Integer, raw string and float values are accepted. A string such as "1400000000" is parsed
     * with Long.valueOf, so a non-numeric string throws NumberFormatException. A float such as
     * 1400000000.9 is truncated toward zero, giving 1400000000.
     */
    public static long convertTimeValue(Value tval)
    {
        long time;
        if (tval.isIntegerValue()) {
            time = tval.asIntegerValue().getLong();
        } else if (tval.isRawValue()) {
            time = Long.valueOf(tval.asRawValue().getString());
        } else if (tval.isFloatValue()) {
            time = (long) tval.asFloatValue().getDouble();
        } else {
            time = tval.asIntegerValue().getLong();
        }
        return time;
    }

    public static String getImportBucketName(Configuration conf) throws IOException {
        String bucket = conf.get("td.s3.import.bucket", "");
        if (bucket.isEmpty()) {
            throw new IOException("td.s3.import.bucket is not set");
        }
        return bucket;
    }

    public static String getRealtimeBucketName(Configuration conf) throws IOException {
        String bucket = conf.get("td.s3.realtime.bucket", "");
        if (bucket.isEmpty()) {
            throw new IOException("td.s3.realtime.bucket is not set");
        }
        return bucket;
    }

    public static String getArchiveBucketName(Configuration conf) throws IOException {
        String bucket = conf.get("td.s3.archive.bucket", "");
        if (bucket.isEmpty()) {
            throw new IOException("td.s3.archive.bucket is not set");
        }
        return bucket;
    }

    public static String getExportBucketName(Configuration conf) throws IOException {
        String bucket = conf.get("td.s3.export.bucket", "");
        if (bucket.isEmpty()) {
            throw new IOException("td.s3.export.bucket is not set");
        }
        return bucket;
    }

    /**
     * A value of 0, whether set or defaulted, becomes MAX_LOG_TIME, so an unset threshold imposes
     * no limit. A non-numeric value throws NumberFormatException.
     */
    public static long getMergeThresholdTime(Configuration conf) throws IOException {
        long time = Long.parseLong(conf.get("td.query.mergeThreshold", "0"));
        if (time == 0) {
            time = TDUtil.MAX_LOG_TIME;
        }
        return time;
    }

    /**
     * Creates a UserGroupInformation for the name without credentials and returns the action's
     * result; exceptions from the action propagate through doAs.
     */
    public static <T> T doAs(String user, PrivilegedExceptionAction<T> action) throws Exception {
        UserGroupInformation ugi = UserGroupInformation.createRemoteUser(user);
        return ugi.doAs(action);
    }

}
