/*
 * Streams msgpack Values out as one JSON array, with optional compression. write puts "[" before
 * the first value and "," before each later one. finish writes the closing bracket and completes
 * the compressed stream. Writing 1 then 2 yields "[1,2]", and writing nothing yields "[]". close
 * releases the packer and the pooled compressor.
 */
package com.telriza.hadoop.json.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.hadoop.io.compress.CompressorStream;
import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.msgpack.util.json.JSONPacker;

public class JSONStreamWriter implements Closeable {
    private OutputStream out;
    private Compressor cmp;
    private JSONPacker packer;
    private boolean firstValue = true;

    public JSONStreamWriter(OutputStream o, CompressionCodec codec,
            int bufferSize) throws IOException {
        if (codec != null) {
            // If the pool yields no compressor, output is gzip-compressed whatever the requested
            // codec.
            cmp = CodecPool.getCompressor(codec);
            if (cmp == null) {
                out = new GZIPOutputStream(o, bufferSize);
            } else {
                out = new CompressorStream(o, cmp, bufferSize);
            }
        } else {
            cmp = null;
            out = o;
        }
        packer = new JSONPacker(new MessagePack(), out);
    }

    public void write(Value value) throws IOException {
        if (firstValue) {
            out.write("[".getBytes());
            firstValue = false;
        } else {
            out.write(",".getBytes());
        }
        packer.write(value);
    }

    public void finish() throws IOException {
        // A writer that never wrote emits "[]", so the output is always a valid JSON array.
        out.write((firstValue ? "[]" : "]").getBytes());
        if (cmp != null) {
            ((CompressorStream) out).finish();
        } else if (out instanceof GZIPOutputStream) {
            ((GZIPOutputStream) out).finish();
        } else if (out instanceof Flushable) {
            // Uncompressed output is only flushed, not closed.
            out.flush();
        }
    }

    public void close() throws IOException {
        if (packer != null) {
            packer.close();
            // Nulling these fields makes a second close a no-op, so the compressor is returned
            // only once.
            packer = null;
        }
        if (cmp != null) {
            CodecPool.returnCompressor(cmp);
            cmp = null;
        }
    }
}
