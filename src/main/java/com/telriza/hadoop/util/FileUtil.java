/*
 * Turns a CompressionType into a Hadoop codec instance. A null type gives no codec, and GZIP gives
 * a new GzipCodec that gets the configuration when one is passed.
 */
package com.telriza.hadoop.util;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.GzipCodec;

public class FileUtil {
    public enum CompressionType {
        GZIP
    }

    /** Returns the codec of the type, or null (no compression) if type is null. */
    public static CompressionCodec getCompressionCodec(
            final CompressionType type, final Configuration conf) throws IllegalArgumentException {
        if (type == null) {
            return null;
        }

        switch (type) {
        case GZIP:
            {
                GzipCodec codec = new GzipCodec();
                // With a null conf, setConf is skipped and the codec is left unconfigured.
                if (conf != null) {
                    codec.setConf(conf);
                }
                return codec;
            }
        // GZIP is the only constant, so this branch is reached only if a constant is added without
        // a case.
        default:
            throw new IllegalArgumentException("Unknown codec: " + type);
        }
    }
}
