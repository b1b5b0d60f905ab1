/*
 * Builds the configured storage backend by reflection. It uses the class named by
 * td.hive.storagebackend.class, or the S3 backend when that key is unset or empty, and constructs
 * it with the configuration and the reporter.
 */
package com.telriza.hadoop.storage;

import java.io.IOException;
import java.lang.reflect.Constructor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.Reporter;

public abstract class StorageBackendFactory {
    public static final Log LOG = LogFactory.getLog(StorageBackendFactory.class.getName());

    public static StorageBackend create(Configuration conf) throws IOException {
        // Passes no reporter, so the S3 backend keeps no counters until setReporter is called.
        return create(conf, null);
    }

    public static StorageBackend create(Configuration conf, Reporter reporter) throws IOException {
        String className = conf.get("td.hive.storagebackend.class", "");
        if (className.isEmpty()) {
            className = S3StorageBackend.class.getName();
        }
        try {
            Class<StorageBackend> c = ((Class<StorageBackend>)Class.forName(className));
            // The class must declare a (Configuration, Reporter) constructor; any failure to find,
            // build or run it is logged and rethrown as IOException.
            Constructor<StorageBackend> cons = c.getDeclaredConstructor(
                new Class[] { Configuration.class, Reporter.class });
            return cons.newInstance(conf, reporter);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new IOException(e);
        }
    }
}
