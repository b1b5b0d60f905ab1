/*
 * Configuration key and default for the JSON writer's buffer size.
 */
package com.telriza.hadoop.json;

public interface JSONConstants {
    public static final String JSON_CK_BUFFER_SIZE = "json.buffer.size";

    public static final int JSON_BUFFER_SIZE = 1024 * 1024;
}
