/*
 * Decodes the bytes written to it as a stream of msgpack values, hands each complete value to
 * next, and then forwards the same bytes unchanged to the wrapped stream.
 */
package com.telriza.hadoop.hive.result;

import java.io.IOException;
import java.io.OutputStream;

import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.msgpack.unpacker.BufferUnpacker;
import org.msgpack.unpacker.UnpackerIterator;

public abstract class ValueResultHook extends ResultHook {
    private BufferUnpacker unpacker;
    private UnpackerIterator iterator;

    public ValueResultHook(OutputStream output) {
        super(output);
        this.unpacker = new MessagePack().createBufferUnpacker();
        this.iterator = unpacker.iterator();
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        this.unpacker.feed(b, off, len);
        // A value split across writes stays buffered until the rest arrives; a decode error is
        // thrown before the bytes are forwarded.
        while (iterator.hasNext()) {
            next(iterator.next());
        }
        IOException ex = iterator.getException();
        if (ex != null) {
            throw ex;
        }
        output.write(b, off, len);
    }

    public abstract void next(Value value) throws IOException;
}
