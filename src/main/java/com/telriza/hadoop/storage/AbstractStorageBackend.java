/*
 * Base for storage backends: holds the Hadoop configuration and the progress reporter that
 * subclasses read when counting work, and builds bulk delete on the single-key delete.
 */
package com.telriza.hadoop.storage;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.Reporter;

public abstract class AbstractStorageBackend implements StorageBackend {
    protected Configuration conf;
    protected Reporter reporter;

    protected AbstractStorageBackend(Configuration conf, Reporter reporter) {
        this.conf = conf;
        this.reporter = reporter;
    }

    public void setReporter(Reporter reporter) {
        this.reporter = reporter;
    }

    public Reporter getReporter() {
        return reporter;
    }

    public Configuration getConf() {
        return conf;
    }

    /**
     * Deletes keys one at a time in list order and drops each per-key result, so this returns true
     * unless a delete throws.
     */
    public boolean deleteMulti(String bucketName, List<String> keys) throws IOException {
        for (String key : keys) {
            delete(bucketName, key);
        }
        return true;
    }
}
