/*
 * Opens JSON data for reading and writes it through a temporary local file. openInputStream picks
 * a stream class by file size, and createReader wraps the stream in a JSONSimpleStreamFile.Reader.
 * Writer sends values through a JSONStreamWriter into a DigestOutputStream over a temp file, so an
 * MD5 of the bytes on disk builds up as they are written. Callers write values, call finish, and
 * only then read the hash, size or content before close deletes the file.
 */
package com.telriza.hadoop.json;

import com.telriza.hadoop.json.io.JSONStreamWriter;
import com.telriza.hadoop.msgpack.MessagePackWritable;
import com.telriza.hadoop.msgpack.io.FileSystemMultiInputStream;
import com.telriza.hadoop.msgpack.io.MultiInputStream;
import com.telriza.hadoop.msgpack.io.loader.sequential.SequentialLoaderMultiInputStream;
import com.telriza.hadoop.util.FileUtil;
import com.telriza.hadoop.util.MessageDigestUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.msgpack.type.Value;

public class JSONFile {
    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    private static final long SEQREAD_THRESHOLD = 1024 * 1024;

    public static MultiInputStream openInputStream(Configuration conf, Path path) throws IOException {
        FileSystem fs = path.getFileSystem(conf);
        FileStatus stat = fs.getFileStatus(path);
        long size = stat.getLen();
        // Example: a 500,000-byte file is below the threshold and is handed to
        // SequentialLoaderMultiInputStream with size 500000. The int cast cannot overflow here
        // because size is under 1 MiB; larger files take the FileSystemMultiInputStream branch.
        if (size < SEQREAD_THRESHOLD) {
            return new SequentialLoaderMultiInputStream(fs.open(stat.getPath()), (int) size);
        } else {
            return new FileSystemMultiInputStream(fs, stat);
        }
    }

    public static Reader createReader(Configuration conf, CompressionCodec codec,
            Path path) throws IOException {
        return createReader(conf, codec, openInputStream(conf, path));
    }

    public static Reader createReader(Configuration conf, CompressionCodec codec,
            MultiInputStream in) throws IOException {
        return new JSONSimpleStreamFile.Reader(conf, codec, in);
    }

    public static class Writer implements Closeable {
        private Configuration conf;
        private CompressionCodec codec;
        private JSONStreamWriter writer;
        private int bufferSize;
        private File tempFile;
        private MessageDigest md;
        private DigestOutputStream dout;
        private String hex;

        public Writer(Configuration conf, File tempdir,
                FileUtil.CompressionType compression) throws IOException {
            this.conf = conf;

            if (!tempdir.isDirectory()) {
                tempdir.mkdirs();
            }

            this.tempFile = File.createTempFile("json-", ".tmp", tempdir);
            tempFile.deleteOnExit();
            this.codec = FileUtil.getCompressionCodec(compression, conf);
            // Falls back to 1 MiB when json.buffer.size is not set.
            this.bufferSize = conf.getInt(JSONConstants.JSON_CK_BUFFER_SIZE,
                    JSONConstants.JSON_BUFFER_SIZE);
            this.md = MessageDigestUtil.getMD5();
            // The digest sees the bytes after compression, so the hash and getSize both describe
            // the file as stored.
            this.dout = new DigestOutputStream(new FileOutputStream(tempFile), md);
            this.writer = new JSONStreamWriter(dout, codec, bufferSize);
        }

        public void write(Value value) throws IOException {
            writer.write(value);
        }

        public CompressionCodec getCompressionCodec() {
            return codec;
        }

        /**
         * MessageDigest.digest() completes and resets the digest, so the hex string is cached to
         * keep repeat calls stable. Call it only after finish; a call made earlier fixes a hash of
         * only the bytes written so far.
         */
        public String getDataHash() {
            if (hex != null) {
                return hex;
            } else {
                byte[] digest = md.digest();
                hex = MessageDigestUtil.MD5DigestToHex(digest);
                return hex;
            }
        }

        public long getSize() {
            // Length on disk, which is the compressed length when a codec is set.
            return tempFile.length();
        }

        /**
         * Writes the closing bracket and the compressor trailer, then closes the writer, so the
         * temp file is complete before it is hashed or reopened.
         */
        public void finish() throws IOException {
            writer.finish();
            writer.close();
        }

        public InputStream openInputStream() throws IOException {
            return new FileInputStream(tempFile);
        }

        /**
         * Deletes the temp file, so any openInputStream result must be consumed first.
         */
        public void close() throws IOException {
            writer.close();
            tempFile.delete();
        }
    }

    public static interface Reader extends Closeable {
        public boolean next(MessagePackWritable value) throws IOException;

        public long getPos() throws IOException;

        public long getSize() throws IOException;
    }

}
