/*
 * Closeable source of MultiInputStreams, handed out one at a time by openNext.
 */
package com.telriza.hadoop.msgpack.io;

import java.io.Closeable;
import java.io.IOException;

public interface MultiInputStreamProvider extends Closeable {
    MultiInputStream openNext() throws IOException;
}
