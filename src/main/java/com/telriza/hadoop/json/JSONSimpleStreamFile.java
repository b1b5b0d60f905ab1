/*
 * Adapts a JSONStreamReader to the JSONFile.Reader interface. The constructor builds the reader,
 * which loads the whole JSON array at once. It takes the buffer size from io.file.buffer.size and
 * the total size from the stream when the stream is a MultiInputStream. next then hands out one
 * array element per call.
 */
package com.telriza.hadoop.json;

import com.telriza.hadoop.json.io.JSONStreamReader;
import com.telriza.hadoop.msgpack.MessagePackWritable;
import com.telriza.hadoop.msgpack.io.MultiInputStream;
import com.telriza.hadoop.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.CompressionCodec;

public class JSONSimpleStreamFile extends JSONFile {
    public static class Reader implements JSONFile.Reader {
        private Configuration conf;
        private JSONStreamReader reader;
        private long totalSize;

        Reader(Configuration conf, CompressionCodec codec,
                InputStream in) throws IOException {
            this.conf = conf;
            // Used as the decompression buffer; 4096 when the key is unset.
            int bufferSize = conf.getInt("io.file.buffer.size", 4096);
            this.reader = new JSONStreamReader(in, codec, bufferSize);
            // Other stream types leave totalSize at 0, because their length is not known here.
            if (in instanceof MultiInputStream) {
                this.totalSize = ((MultiInputStream) in).getSize();
            }
        }

        public Reader(Configuration conf, InputStream in,
                FileUtil.CompressionType compress) throws IOException {
            // Resolves the compression type into a codec and delegates to the main constructor.
            this(conf, FileUtil.getCompressionCodec(compress, conf), in);
        }

        @Override
        public boolean next(MessagePackWritable obj) throws IOException {
            // Returns false once every array element has been returned, which ends the caller's
            // loop.
            return reader.read(obj);
        }

        @Override
        public long getPos() throws IOException {
            return 0;
        }

        @Override
        public long getSize() throws IOException {
            return totalSize;
        }

        @Override
        public void close() throws IOException {
            reader.close();
        }
    }
}
