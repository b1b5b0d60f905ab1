/*
 * Reads a JSON document whose top level is an array and yields its elements one at a time as
 * msgpack Values. The constructor optionally wraps the input in a pooled decompressor, then parses
 * the entire array into memory. read, skip and read(MessagePackWritable) only step through an
 * iterator over it. close returns the decompressor to the pool and closes the unpacker.
 */
package com.telriza.hadoop.json.io;

import com.telriza.hadoop.msgpack.MessagePackWritable;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.io.compress.DecompressorStream;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Unpacker;
import org.msgpack.util.json.JSON;

/**
 * NOTE:
 *  This class is implemented for tiny amount of data.
 *  Should read all of data on memory.
 */
public class JSONStreamReader implements Closeable {
    private Decompressor decmp;
    private InputStream in;
    private Unpacker unpacker;
    private Iterator<Value> iterator;

    public JSONStreamReader(InputStream in) throws IOException {
        // No codec is given, so the zero buffer size is never used.
        this(in, null, 0);
    }

    public JSONStreamReader(InputStream in, CompressionCodec codec,
            int decBufferSize) throws IOException {
        if (codec != null) {
            // Borrowed from Hadoop's CodecPool; finish gives it back.
            decmp = CodecPool.getDecompressor(codec);
            if (decmp == null) {
                throw new NullPointerException(
                        String.format("codec %s is not loaded", codec));
            }
            this.in = new DecompressorStream(in, decmp, decBufferSize);
        } else {
            decmp = null;
            this.in = in;
        }

        JSON msgpack = new JSON();
        unpacker = msgpack.createUnpacker(this.in);

        try {
            // Parses the whole document here, so memory use grows with the input size. A top-level
            // value that is not an array fails the cast with a ClassCastException.
            ArrayValue arrayValue = (ArrayValue) unpacker.readValue();
            iterator = arrayValue.iterator();
        } catch (IOException | RuntimeException e) {
            // On any failure the borrowed decompressor is returned and the unpacker closed before
            // the exception is rethrown.
            close();
            throw e;
        }
    }

    public Value read() throws IOException {
        if (iterator.hasNext()) {
            return iterator.next();
        } else {
            // Null marks the end of the array.
            return null;
        }
    }

    public void skip() throws IOException {
        // Discards one element, or does nothing at the end.
        read();
    }

    public boolean read(MessagePackWritable writable) throws IOException {
        Value val = read();
        if (val == null) {
            return false;
        }
        writable.set(val);

        return true;
    }

    /**
     * Returns the borrowed decompressor to the pool; close calls it.
     */
    public void finish() throws IOException {
        if (decmp != null) {
            CodecPool.returnDecompressor(decmp);
        }
    }

    public void close() throws IOException {
        finish();
        if (unpacker != null) {
            unpacker.close();
        }
    }
}
