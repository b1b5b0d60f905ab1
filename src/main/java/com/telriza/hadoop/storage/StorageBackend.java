/*
 * Defines what both the S3 and the local-disk backends provide: listing keys by prefix or by range
 * through a callback, opening an object as a multi-input stream, writing from a stream, deleting
 * one or many keys, and stopping background work. The reporter can be replaced after the backend
 * is created.
 */
package com.telriza.hadoop.storage;

import com.telriza.hadoop.msgpack.io.MultiInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.hadoop.mapred.Reporter;

public interface StorageBackend {
    public void setReporter(Reporter reporter);

    public Reporter getReporter();

    public void listFilesByPrefix(String bucketName, String prefix, ListFileCallback callback) throws IOException;

    /**
     * Both implementations treat begin and end as exclusive bounds.
     */
    public void listFilesByRange(String bucketName, String begin, String end, ListFileCallback callback) throws IOException;

    public MultiInputStream open(String bucketName, String key) throws IOException;

    public MultiInputStream open(String bucketName, String key, boolean preferLoadAll) throws IOException;

    public MultiInputStream open(String bucketName, String key, boolean preferLoadAll, boolean useBackgroundPrefetch) throws IOException;

    public void put(String bucketName, String key, InputStream stream, long size) throws IOException;

    public boolean delete(String bucketName, String key) throws IOException;

    public boolean deleteMulti(String bucketName, List<String> keys) throws IOException;

    public void shutdown();
}
