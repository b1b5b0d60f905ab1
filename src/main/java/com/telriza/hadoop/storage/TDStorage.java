/*
 * Pairs a StorageBackend with one bucket name and forwards open, delete and deleteMulti to the
 * backend with that bucket filled in. The subclasses read the protected sb and bucketName fields
 * directly to upload and list under keys they build themselves.
 */
package com.telriza.hadoop.storage;

import com.telriza.hadoop.msgpack.io.MultiInputStream;

import java.io.IOException;
import java.util.List;

public class TDStorage {
    protected StorageBackend sb;
    protected String bucketName;

    public TDStorage(StorageBackend sb, String bucketName) {
        this.sb = sb;
        this.bucketName = bucketName;
    }

    public MultiInputStream open(String path) throws IOException {
        // By default, both preferLoadAll and background prefetch are on.
        return open(path, true, true);
    }

    public MultiInputStream open(String path, boolean preferLoadAll) throws IOException {
        return open(path, preferLoadAll, true);
    }

    public MultiInputStream open(String path, boolean preferLoadAll, boolean useBackgroundPrefetch) throws IOException {
        return sb.open(bucketName, path, preferLoadAll, useBackgroundPrefetch);
    }

    public boolean delete(String path) throws IOException {
        return sb.delete(bucketName, path);
    }

    public boolean deleteMulti(List<String> paths) throws IOException {
        // Deletes all given keys in this bucket in one backend call and returns the backend's
        // boolean result.
        return sb.deleteMulti(bucketName, paths);
    }
}
