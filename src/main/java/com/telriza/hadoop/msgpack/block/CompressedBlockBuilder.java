/*
 * Writes values at row positions into a file as a sequence of MessagePack objects, optionally
 * compressed. The constructor stacks the file, compression and buffering streams under one packer.
 * add and fillNil share a written-entry counter, so each position gets one object, with nil for
 * skipped rows. close releases the packer and returns any pooled compressor.
 */
package com.telriza.hadoop.msgpack.block;

import com.telriza.hadoop.msgpack.MessagePackFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.CodecPool;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.Compressor;
import org.apache.hadoop.io.compress.CompressorStream;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.type.Value;

public class CompressedBlockBuilder implements BlockBuilder {
    private static final Log LOG =
            LogFactory.getLog( CompressedBlockBuilder.class.getName() );

    private Packer packer;
    private Compressor cmp;
    /**
     * Number of entries written so far, which is also the next row position.
     */
    private int filledIndex;

    public CompressedBlockBuilder(File file,
            MessagePackFile.CompressionType compressionType, int bufferSize)
            throws IOException {
        Configuration conf = new Configuration();
        CompressionCodec codec = MessagePackFile.getCompressionCodec(compressionType, conf);
        OutputStream out = new FileOutputStream(file);
        try {
            // compression
            if (codec != null) {
                cmp = CodecPool.getCompressor(codec);
                // When the pool yields no compressor, the standard GZIP stream is used instead;
                // with no codec at all, no compression layer is added.
                if (cmp == null) {
                    LOG.warn("codec " + codec + " is not loaded. falling back to java standard GZIPOutputStream.");
                    out = new GZIPOutputStream(out, bufferSize);
                } else {
                    out = new CompressorStream(out, cmp, bufferSize);
                }
            }

            // buffering and msgpack packer
            out = new BufferedOutputStream(out, bufferSize);
            // The packer writes through the buffer, which sits above compression, so small writes
            // reach the compressor in batches.
            packer = new MessagePack().createPacker(out);
            // Clearing out hands the stream chain to the packer, so finally closes it only when
            // setup failed partway.
            out = null;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Pads with nil up to index, then writes the value there; e.g. with two entries written,
     * add(5, v) writes nil at 2, 3 and 4 and v at 5, leaving the counter at 6.
     */
    public void add(long index, Value value) throws IOException {
        fillNil(index);
        packer.write(value);
        filledIndex++;
    }

    public void fillNil(long index) throws IOException {
        while (filledIndex < index) {
            packer.writeNil();
            filledIndex++;
        }
    }

    @Override
    public void close() throws IOException {
        packer.close();
        if (cmp != null) {
            CodecPool.returnCompressor(cmp);
            // Cleared so that a second close does not return the compressor to the pool again.
            cmp = null;
        }
    }
}
