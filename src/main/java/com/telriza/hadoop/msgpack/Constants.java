/*
 * Shared configuration keys and defaults for the columnar MessagePack format: a per-column buffer
 * size, a total buffer budget split across the columns being read, a floor for each buffer, column
 * selection and the lazy-read switch.
 */
package com.telriza.hadoop.msgpack;

public abstract class Constants {
    public static final String MSGPACK_CK_COLUMNAR_BUFFER_SIZE = "msgpack.columnar.buffer.size";
    public static final int MSGPACK_COLUMNAR_BUFFER_SIZE = 4*1024;
    public static final String MSGPACK_CK_COLUMNAR_TOTAL_BUFFER_SIZELIMIT = "msgpack.columnar.buffer.totalSizeLimit";
    public static final int MSGPACK_COLUMNAR_TOTAL_BUFFER_SIZE_LIMIT = 1024*1024;
    public static final int MSGPACK_COLUMNAR_MIN_BUFFER_SIZE = 256;

    public static final String MSGPACK_READ_COLUMNS = "msgpack.columns.read";
              public static final String MSGPACK_CK_COLUMNAR_LAZY = "msgpack.columnar.lazy";
}
