/*
 * Reads and writes headerless MessagePack streams, optionally gzip-compressed, by wrapping
 * MessagePackStreamReader and MessagePackStreamWriter. Readers are built from a path, from a
 * stream, or by MessagePackFile from a parsed Header whose block data names the codec. Writers are
 * built from a path or a stream and forward write, finish and close. The block data constants are
 * the values readHeader assigns to plain and gzip files that have no magic.
 */
package com.telriza.hadoop.msgpack;

import com.telriza.hadoop.msgpack.io.MessagePackStreamReader;
import com.telriza.hadoop.msgpack.io.MessagePackStreamWriter;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

public class MessagePackSimpleStreamFile extends MessagePackFile {
    /**
     * Block type reported by the headers of simple streams; MessagePackFile.createReader matches
     * it to choose this Reader.
     */
    public static final String MAGIC = "MPS1";

    /**
     * Both constants follow the SimpleBlockData layout: a one-element array holding nil for plain
     * data or the gzip code.
     */
    public static final Value PLAIN_BLOCK_DATA = ValueFactory.createArrayValue(
            new Value[] { ValueFactory.createNilValue() });
    public static final Value GZIP_BLOCK_DATA = ValueFactory.createArrayValue(
            new Value[] { ValueFactory.createRawValue("gzip") });

    public static class Reader implements MessagePackFile.Reader {
        private Configuration conf;
        private MessagePackStreamReader msr;
        private long totalSize;

        public Reader(
                final Configuration conf, final Path path,
                final CompressionCodec codec) throws IOException {
            FileSystem fs = path.getFileSystem(conf);
            FileStatus file = fs.getFileStatus(path);

            // With a codec, the raw file is opened with a 128-byte buffer and bufferSize goes to
            // the stream reader instead; without a codec, the file itself gets bufferSize.
            int bufferSize = conf.getInt("io.file.buffer.size", 4096);
            if(codec != null) {
                FSDataInputStream stream = fs.open(path, 128);
                this.msr = new MessagePackStreamReader(stream, codec, bufferSize);
            } else {
                FSDataInputStream stream = fs.open(path, bufferSize);
                this.msr = new MessagePackStreamReader(stream);
            }

            this.totalSize = file.getLen();
            this.conf = conf;
        }

        /**
         * Used by MessagePackFile.createReader; the codec comes from the header's block data, so a
         * nil code leaves it null. totalSize is not set here, so getSize returns 0.
         */
        Reader(final Configuration conf,
                final Header header, final InputStream stream) throws IOException {
            SimpleBlockData blockData = new SimpleBlockData(header.getBlockData());

            CompressionCodec codec = MessagePackFile.getCompressionCodec(blockData.getCompressionCodec(), conf);
            int bufferSize = conf.getInt("io.file.buffer.size", 4096);

            this.msr = new MessagePackStreamReader(stream, codec, bufferSize);
            this.conf = conf;
        }

        /**
         * The caller names the compression directly, and totalSize stays 0 here as well.
         */
        public Reader(final Configuration conf,
                final InputStream stream, final CompressionType compress) throws IOException {
            CompressionCodec codec = MessagePackFile.getCompressionCodec(compress, conf);
            int bufferSize = conf.getInt("io.file.buffer.size", 4096);
            this.msr = new MessagePackStreamReader(stream, codec, bufferSize);
            this.conf = conf;
        }

        public boolean next(MessagePackWritable value) throws IOException {
            return msr.read(value);
        }

        /**
         * Always reports 0, so a combined reader's position advances only when a whole file
         * finishes.
         */
        public long getPos() throws IOException {
            return 0;
        }

        public long getSize() throws IOException {
            return totalSize;
        }

        public void close() throws IOException {
            msr.close();
        }
    }

    public static class Writer implements Closeable {
        private Configuration conf;
        private MessagePackStreamWriter msw;

        /**
         * Creates the file at path, overwriting any existing one; with compression, the raw stream
         * gets a 128-byte buffer and bufferSize goes to the stream writer.
         */
        public Writer(final Configuration conf, final Path path,
                final CompressionType comp) throws IOException {
            FileSystem fs = path.getFileSystem(conf);
            CompressionCodec codec = MessagePackFile.getCompressionCodec(comp, conf);

            int bufferSize = conf.getInt("io.file.buffer.size", 4096);
            if(comp != null) {
                FSDataOutputStream stream = fs.create(path, true, 128);
                this.msw = new MessagePackStreamWriter(stream, codec, bufferSize);
            } else {
                FSDataOutputStream stream = fs.create(path, true, bufferSize);
                this.msw = new MessagePackStreamWriter(stream);
            }

            this.conf = conf;
        }

        /**
         * Package-private variant that writes to a stream the caller supplies; a null comp leaves
         * the codec null.
         */
        Writer(final Configuration conf, final OutputStream stream,
                final CompressionType comp) throws IOException {
            CompressionCodec codec = MessagePackFile.getCompressionCodec(comp, conf);
            int bufferSize = conf.getInt("io.file.buffer.size", 4096);
            this.msw = new MessagePackStreamWriter(stream, codec, bufferSize);
            this.conf = conf;
        }

        public void write(final Value val) throws IOException {
            msw.write(val);
        }

        public void finish() throws IOException {
            msw.finish();
        }

        public void close() throws IOException {
            msw.close();
        }
    }
}
