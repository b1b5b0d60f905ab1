/*
 * Decodes a sequence of MessagePack values from an input stream, optionally decompressing it
 * first. The constructor takes a decompressor from Hadoop's CodecPool, falling back to
 * java.util.zip gzip when the pool returns none, and builds one Unpacker and iterator over the
 * result. read yields values until the data ends, then returns null, or throws the error the
 * iterator recorded. read(MessagePackWritable) also stores the encoded byte size of each value.
 * finish returns the pooled decompressor, and close does that and closes the unpacker.
 */
package com.telriza.hadoop.msgpack.io;

import com.telriza.hadoop.msgpack.MessagePackWritable;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.Decompressor;
import org.apache.hadoop.io.compress.DecompressorStream;
import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Unpacker;
import org.msgpack.unpacker.UnpackerIterator;

public class MessagePackStreamReader implements Closeable {
    private static final Log LOG = LogFactory.getLog(MessagePackStreamReader.class.getName());

    private InputStream stream;
    private Decompressor dec;
    private Unpacker unpacker;
    private UnpackerIterator iterator;

    public MessagePackStreamReader(InputStream in) throws IOException {
        // With a null codec the stream is read as is, and the buffer size of 0 is never used.
        this(in, null, 0);
    }

    public MessagePackStreamReader(InputStream in, CompressionCodec codec, int decBufferSize) throws IOException {
        if (codec != null) {
            dec = CodecPool.getDecompressor(codec);
            if (dec == null) {
                // This fallback decodes gzip whatever codec was passed in.
                LOG.warn("codec " + codec + " is not loaded. falling back to java standard GZIPInputStream.");
                stream = new GZIPInputStream(in, decBufferSize);
            } else {
                stream = new DecompressorStream(in, dec, decBufferSize);
            }
        } else {
            dec = null;
            stream = in;
        }

        unpacker = new MessagePack().createUnpacker(stream);
        iterator = unpacker.iterator();
    }

    public Value read() throws IOException {
        if (iterator.hasNext()) {
            return iterator.next();
        } else {
            // hasNext is false both at a clean end and after a failed read, and getException tells
            // the two apart: null means end of data.
            IOException ex = iterator.getException();
            if (ex != null) {
                throw ex;
            }
            return null;
        }
    }

    /**
     * Decodes and discards one value; at the end of data it returns without error.
     */
    public void skip() throws IOException {
        read();
    }

    public boolean read(MessagePackWritable writable) throws IOException {
        // Resetting first makes the count cover only this value; for example, a two-element array
        // of small integers counts 3 bytes: one header byte plus one byte per element.
        unpacker.resetReadByteCount();
        Value val = read();
        if (val == null) {
            return false;
        }
        writable.set(val);
        writable.setSize(unpacker.getReadByteCount());
        return true;
    }

    public Unpacker getUnpacker() {
        return unpacker;
    }

    public void finish() throws IOException {
        if (dec != null) {
            CodecPool.returnDecompressor(dec);
            // Nulled so a second finish, or close after finish, does not return the same
            // decompressor to the pool twice.
            dec = null;
        }
    }

    public void close() throws IOException {
        finish();
        unpacker.close();
    }
}
