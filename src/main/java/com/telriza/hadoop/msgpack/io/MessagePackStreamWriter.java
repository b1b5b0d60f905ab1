/*
 * Encodes MessagePack values onto an output stream, optionally compressing them. The constructor
 * chooses java.util.zip gzip when the static flag is set and the codec is exactly GzipCodec, or
 * when the pool has no compressor. Otherwise it uses a CompressorStream backed by a compressor
 * from CodecPool. One Packer is then built over the chosen stream. finish ends the compressed
 * data, or flushes an uncompressed stream, without closing it. close closes the packer and returns
 * the compressor to the pool.
 */
package com.telriza.hadoop.msgpack.io;

import com.telriza.hadoop.msgpack.MessagePackWritable;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.hadoop.io.compress.CompressorStream;
import org.apache.hadoop.io.compress.GzipCodec;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.type.Value;

public class MessagePackStreamWriter implements Closeable {
    /**
     * Shared by every writer in the JVM, but read only in the constructor, so changing it affects
     * only writers created afterwards.
     */
    public static boolean DO_NOT_USE_HADOOP_GZIP = false;
    public static void doNotUseHadoopGzip(boolean val) {
        DO_NOT_USE_HADOOP_GZIP = val;
    }

    private static final Log LOG = LogFactory.getLog(MessagePackStreamWriter.class.getName());

    private OutputStream stream;
    private Compressor cmp;
    private Packer packer;

    public MessagePackStreamWriter(OutputStream out) throws IOException {
        this(out, null, 0);
    }

    public MessagePackStreamWriter(OutputStream out, CompressionCodec codec, int cmpBufferSize) throws IOException {
        if (codec != null) {
            // The class check is exact, so a subclass of GzipCodec still goes through the pool.
            if (DO_NOT_USE_HADOOP_GZIP && codec.getClass().equals(GzipCodec.class)) {
                LOG.info("using java standard GZIPOutputStream instead of Hadoop gzip codec");
                stream = new GZIPOutputStream(out, cmpBufferSize);
            } else {
                // If the pool returns null the fallback below writes gzip whatever codec was
                // passed in.
                cmp = CodecPool.getCompressor(codec);
                if (cmp == null) {
                    LOG.warn("codec " + codec + " is not loaded. falling back to java standard GZIPOutputStream.");
                    stream = new GZIPOutputStream(out, cmpBufferSize);
                } else {
                    stream = new CompressorStream(out, cmp, cmpBufferSize);
                }
            }
        } else {
            cmp = null;
            stream = out;
        }
        packer = new MessagePack().createPacker(stream);
    }

    public void write(Value val) throws IOException {
        packer.write(val);
    }

    public void write(MessagePackWritable writable) throws IOException {
        packer.write(writable.get());
    }

    public void finish() throws IOException {
        // A non-null cmp means the constructor built a CompressorStream, which the cast relies on;
        // the gzip branch writes the trailer, and a plain stream is only flushed.
        if (cmp != null) {
            ((CompressorStream) stream).finish();
        } else if (stream instanceof GZIPOutputStream) {
            ((GZIPOutputStream) stream).finish();
        } else if (stream instanceof Flushable) {
            ((Flushable) stream).flush();
        }
    }

    public void close() throws IOException {
        // Nulling both fields lets close run again without closing the packer or returning the
        // compressor a second time.
        if (packer != null) {
            packer.close();
            packer = null;
        }
        if (cmp != null) {
            // Returned only after the packer is closed, so the stream is done with the compressor
            // before the pool can hand it out again.
            CodecPool.returnCompressor(cmp);
            cmp = null;
        }
    }
}
