/*
 * Stores import objects in one bucket under flat keys of the form
 * in/user/database.table.ckuniq.format. put and delete both derive the key through createPath, so
 * the same table, ckuniq and format address the same object. Two static helpers compute an MD5
 * digest of a byte array, either as raw bytes or as hex through MessageDigestUtil.
 */
package com.telriza.hadoop.storage;

import com.telriza.hadoop.util.MessageDigestUtil;
import com.telriza.hadoop.util.TDUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class TDImportStorage extends TDStorage {
    public static final Log LOG = LogFactory.getLog(TDImportStorage.class
            .getName());

    /**
     * No formatter exists in this class; only createPath synchronizes on this lock.
     */
    private static final Object simpleDateFormatLock = new Object();

    public TDImportStorage(StorageBackend sb, Configuration conf)
            throws IOException {
        super(sb, TDUtil.getImportBucketName(conf));
    }

    /**
     * Uploads size bytes from stream under the createPath key, with no return value and no format
     * check.
     */
    public void put(InputStream stream, long size, TDTableDesc tableDesc,
            String ckuniq, String format) throws IOException {
        String path = createPath(tableDesc, ckuniq, format);
        sb.put(bucketName, path, stream, size);
        
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("put data{bucket=%s, path=%s, size=%d}",
                    bucketName, path, size));
        }
    }
    
    public boolean delete(TDTableDesc tableDesc,
            String ckuniq, String format) throws IOException {
        String path = createPath(tableDesc, ckuniq, format);
        // This goes through TDStorage.delete, which targets the same bucket that put wrote to.
        boolean ret = super.delete(path);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("delete data{path=%s}", path));
        }
        return ret;
    }

    /**
     * Only the user id sits in its own directory level; the database, table, ckuniq and format are
     * joined with dots. For example, u1, d, t, k and f give in/u1/d.t.k.f.
     */
    public static String createPath(TDTableDesc tableDesc, String ckuniq,
            String format) {
        StringBuilder sb = new StringBuilder();
        synchronized (simpleDateFormatLock) {
            sb.append("in/");
            sb.append(tableDesc.getUserId());
            sb.append("/");
            sb.append(tableDesc.getDatabaseName());
            sb.append(".");
            sb.append(tableDesc.getTableName());
            sb.append(".");
            sb.append(ckuniq);
            sb.append(".");
            sb.append(format);
        }
        return sb.toString();
    }

    public static String getMD5DigestToHex(byte[] bytes) {
        return MessageDigestUtil.MD5DigestToHex(getMD5Digest(bytes));
    }

    /**
     * Creates a new MessageDigest on each call, so no digest state is shared between callers or
     * threads.
     */
    public static byte[] getMD5Digest(byte[] bytes) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
        }
        md5.update(bytes);
        return md5.digest();
    }
}
