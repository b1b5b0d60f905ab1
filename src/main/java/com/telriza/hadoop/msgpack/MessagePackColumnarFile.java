/*
 * Reads and writes a column-oriented MessagePack layout. Its data area starts with a block of
 * column names, followed by one block per column, and the header index gives each block's length.
 * The Reader checks the block type, decodes the name block, picks the configured columns, and
 * gives each one a ColumnReader that opens that column's own byte range of the shared stream with
 * the file's compression codec. Each next call then builds one row as a map from column name to
 * that column's next value. Values are read eagerly, or in lazy mode the column readers themselves
 * serve as the map values. The Writer passes records to ColumnarFileBuilder, which produces the
 * layout.
 */
package com.telriza.hadoop.msgpack;

import com.telriza.hadoop.msgpack.columnar.ColumnarFileBuilder;
import com.telriza.hadoop.msgpack.io.LazyValueReader;
import com.telriza.hadoop.msgpack.io.MessagePackStreamReader;
import com.telriza.hadoop.msgpack.io.MultiInputStream;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.msgpack.unpacker.Unpacker;

public class MessagePackColumnarFile extends MessagePackFile {
    public static final String MAGIC = "MPC1";

    public static class Reader implements MessagePackFile.Reader {
        /**
         * One column's block. Its open builds a MessagePack unpacker over only the size bytes
         * starting at pos in the shared stream, decompressed with codec, so each column reads
         * independently of the others.
         */
        private static class ColumnReader extends LazyValueReader {
            private MultiInputStream stream;
            private long pos;
            private long size;
            private CompressionCodec codec;
            private int bufferSize;

            private MessagePackStreamReader reader;

            public ColumnReader(MultiInputStream stream, long pos, long size, CompressionCodec codec, int bufferSize) {
                this.stream = stream;
                this.pos = pos;
                this.size = size;
                this.codec = codec;
                this.bufferSize = bufferSize;
            }

            /**
             * Used to shrink the buffer when many columns are read. It only affects a reader
             * opened afterwards, because open reads bufferSize at that moment.
             */
            public void setBufferSize(int bufferSize) {
                this.bufferSize = bufferSize;
            }
  
            @Override
            protected Unpacker open() throws IOException {
                reader = new MessagePackStreamReader(stream.openRange(pos, size), codec, bufferSize);
                return reader.getUnpacker();
            }

            @Override
            public void close() throws IOException {
                // reader is null if open was never called, in which case there is nothing to
                // release.
                if(reader != null) {
                    reader.close();
                }
            }
        }

        private Configuration conf;
        private Header header;
        private long totalSize;
        private CompressionCodec codec;
        private MultiInputStream stream;

        private String[] useCols;
        private ColumnReader[] useBlocks;
        /**
         * Alternating name and value slots: map[2i] holds the name of read column i and map[2i+1]
         * its value, or in lazy mode its reader. The array is reused for every row.
         */
        private Value[] map;
        private Value[] values;
        private ColumnReader eofCheckReader;
        private Value lazyValue;
        /**
         * Position, among the columns being read, of the one with the smallest block. Lazy mode
         * uses it to detect the end of rows.
         */
        private int smallestCol;

        private final boolean lazy;
        /**
         * Set when the block type or the column count does not match. From then on next returns
         * false and close does nothing, because the stream was already closed during setup.
         */
        private boolean invalidFile = false;

        Reader(Configuration conf, Header header, MultiInputStream stream) throws IOException {
            this.lazy = conf.getBoolean(Constants.MSGPACK_CK_COLUMNAR_LAZY, false);
            String[] cols = getReadColumns(conf);
            initReader(conf, header, stream, cols);
        }

        private void initReader(Configuration conf, Header header, MultiInputStream stream, String[] cols) throws IOException {
            this.conf = conf;
            this.header = header;
            this.stream = stream;

            long[] blockSizes = header.getHeaderIndex();
            // totalSize sums every block, the name block included, and is computed before
            // validation, so getSize reports it even for an invalid file.
            for(long blockSize : blockSizes) {
                totalSize += blockSize;
            }

            if(!header.getBlockType().equals(MAGIC)) {
                invalidFile = true;
                stream.close();
                return;
            }

            SimpleBlockData blockData = new SimpleBlockData(header.getBlockData());
            codec = getCompressionCodec(blockData.getCompressionCodec(), conf);

            int bufferSize = conf.getInt(Constants.MSGPACK_CK_COLUMNAR_BUFFER_SIZE, Constants.MSGPACK_COLUMNAR_BUFFER_SIZE);
            long colBlockSize = blockSizes[0];
            // Limiting the stream to the end of the name block stops the names reader from running
            // into the first column's bytes.
            stream.setLimit(header.getDataOffset() + colBlockSize);
            // the first block holds the column names
            MessagePackStreamReader colReader = new MessagePackStreamReader(stream, codec, bufferSize);
            List<String> allCols = new ArrayList<String>();
            Value obj;
            while((obj = colReader.read()) != null) {
                allCols.add(obj.asRawValue().getString());
            }
            colReader.finish();
            // The main stream is not needed once the names are read; column data is later reached
            // through openRange on the same MultiInputStream.
            stream.closeMainStream();

            // Every block after the first must match exactly one name: 3 names require 4 sizes in
            // the index, otherwise the file is marked invalid.
            if(blockSizes.length-1 != allCols.size()) {
                stream.close();
                invalidFile = true;
                return;
            }

            List<String> useCols = new ArrayList<String>();
            List<ColumnReader> useBlocks = new ArrayList<ColumnReader>();
            // Column blocks sit back to back after the name block, so each start is the previous
            // start plus its size. The offset advances for skipped columns too.
            long pos = header.getDataOffset() + colBlockSize;
            long smallestColSize = Long.MAX_VALUE;
            int smallestCol = 0;
            for(int i=1; i < blockSizes.length; ++i) {
                String colName = allCols.get(i-1);
                long blockSize = blockSizes[i];
                if(checkColUse(cols, colName)) {
                    useCols.add(colName);
                    useBlocks.add(new ColumnReader(stream, pos, blockSize, codec, bufferSize));
                    // Using <= lets the later column win on ties: block sizes 50, 30, 30 select
                    // the third column.
                    if(blockSize <= smallestColSize) {
                        smallestColSize = blockSize;
                        smallestCol = useCols.size()-1;
                    }
                }
                pos += blockSize;
            }

            if(!useBlocks.isEmpty()) {
                int totalBufferSizeLimit = conf.getInt(Constants.MSGPACK_CK_COLUMNAR_TOTAL_BUFFER_SIZELIMIT, Constants.MSGPACK_COLUMNAR_TOTAL_BUFFER_SIZE_LIMIT);
                // The total budget is split evenly across the columns being read. With the 1 MiB
                // default and 400 columns each gets 2621 bytes, which is below the 4096 default,
                // so every reader shrinks to that. The floor is 256: with 5000 columns the share
                // would be 209, so 256 is used instead.
                int bufferSizeLimitPerBlock = totalBufferSizeLimit / useBlocks.size();
                if(bufferSizeLimitPerBlock < bufferSize) {
                    if(bufferSizeLimitPerBlock < Constants.MSGPACK_COLUMNAR_MIN_BUFFER_SIZE) {
                        bufferSizeLimitPerBlock = Constants.MSGPACK_COLUMNAR_MIN_BUFFER_SIZE;
                    }
                    for(ColumnReader r : useBlocks) {
                        r.setBufferSize(bufferSizeLimitPerBlock);
                    }
                }
            }

            this.useCols = useCols.toArray(new String[useCols.size()]);
            this.useBlocks = useBlocks.toArray(new ColumnReader[useBlocks.size()]);
            this.smallestCol = smallestCol;
        }

        private static boolean checkColUse(String[] cols, String name) {
            // A null selection reads every column.
            if(cols == null) {
                return true;
            }
            for(String col : cols) {
                if(name.equals(col)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean next(MessagePackWritable writable) throws IOException {
            if(lazy) {
                return nextLazy(writable);
            } else {
                return nextEager(writable);
            }
        }

        private boolean nextLazy(MessagePackWritable writable) throws IOException {
            if(invalidFile) {
                return false;
            }
            // The first call builds the map once. Its value slots are the column readers
            // themselves, and the same lazyValue is set for every row.
            if(map == null) {
                if(useCols.length == 0) {
                    return false;
                }

                map = new Value[useCols.length*2];
                for(int i=0; i < useCols.length; ++i) {
                    map[i*2] = new CachedStringRawValueImpl(useCols[i]);
                    map[i*2+1] = useBlocks[i];
                }
                lazyValue = ValueFactory.createMapValue(map, true);

                // Only this one column's end of data ends the rows.
                eofCheckReader = (ColumnReader) map[smallestCol*2+1];
            } else {
                // On later calls each column reader runs throwException and then advances by one
                // value before the end check below.
                for(int i=0; i < useCols.length; ++i) {
                    ColumnReader vr = (ColumnReader) map[i*2+1];
                    vr.throwException();
                    vr.advance();
                }
            }

            if(eofCheckReader.isEof()) {
                return false;
            }

            writable.set(lazyValue);
            return true;
        }

        private boolean nextEager(MessagePackWritable writable) throws IOException {
            if(invalidFile) {
                return false;
            }
            if(map == null) {
                if(useCols.length == 0) {
                    return false;
                }

                // Eager mode fills the name slots only once; the value slots are overwritten for
                // each row.
                map = new Value[useCols.length*2];
                for(int i=0; i < useCols.length; ++i) {
                    map[i*2] = new CachedStringRawValueImpl(useCols[i]);
                }
            }

            for(int i=0; i < useCols.length; ++i) {
                Value v = useBlocks[i].readEager();
                // Any column running out ends the rows. In that case slots already overwritten
                // this round are left in map, but no row is set on the writable.
                if(v == null) {
                    return false;
                }
                map[i*2+1] = v;
            }

            // A map value is built from the current slots for each row.
            writable.set(ValueFactory.createMapValue(map));
            return true;
        }

        @Override
        public long getPos() throws IOException {
            double progress = 0.0;
            return (long)(progress*totalSize);
        }

        @Override
        public long getSize() throws IOException {
            return totalSize;
        }

        @Override
        public void close() throws IOException {
            // For an invalid file the stream was closed during setup and no column readers were
            // built.
            if(invalidFile) {
                return;
            }
            for(ColumnReader block : useBlocks) {
                block.close();
            }
            stream.close();
        }
    }

    public static class Writer implements Closeable {
        private static final Log LOG = LogFactory.getLog(Writer.class.getName());

        private ColumnarFileBuilder builder;

        public Writer(Configuration conf, File tempdir, CompressionType compressionType) throws IOException {
            // The writer reads the same buffer-size key and default as the reader and hands that
            // size, the compression type and tempdir to ColumnarFileBuilder.
            int bufferSize = conf.getInt(Constants.MSGPACK_CK_COLUMNAR_BUFFER_SIZE, Constants.MSGPACK_COLUMNAR_BUFFER_SIZE);
            this.builder = new ColumnarFileBuilder(compressionType, tempdir, bufferSize);
        }

        public void write(Value val) throws IOException {
            builder.write(val);
        }

        public void finish() throws IOException {
            builder.finish();
        }

        @Override
        public void close() throws IOException {
            builder.close();
        }

        public long getSize() {
            return builder.getSize();
        }

        public InputStream openInputStream() throws IOException {
            return builder.openInputStream();
        }
    }
}
