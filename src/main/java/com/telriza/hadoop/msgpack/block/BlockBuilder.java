/*
 * Interface for writers that place values at row positions, with nil filling rows left empty, and
 * that can be closed.
 */
package com.telriza.hadoop.msgpack.block;

import java.io.Closeable;
import java.io.IOException;

import org.msgpack.type.Value;

public interface BlockBuilder extends Closeable {
    public void add(long index, Value value) throws IOException;

    public void fillNil(long index) throws IOException;
}
