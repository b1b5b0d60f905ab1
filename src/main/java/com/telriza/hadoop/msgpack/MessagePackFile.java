/*
 * Reads and writes the header shared by the MessagePack file formats and picks a matching reader
 * from it. A file starts with four magic bytes and a big-endian int giving the header length. Then
 * comes a packed array of block type, block data, metadata and index type, followed by a compact
 * list of block sizes. readHeader parses that head or, when the magic is absent, can treat the
 * whole file as a headerless plain or gzip stream, and createReader dispatches on the block type.
 * Static helpers also encode the size index, map compression names to Hadoop codecs and keep the
 * projected column list in the Configuration.
 */
package com.telriza.hadoop.msgpack;

import com.telriza.hadoop.msgpack.io.FileSystemMultiInputStream;
import com.telriza.hadoop.msgpack.io.MultiInputStream;
import com.telriza.hadoop.msgpack.io.loader.sequential.SequentialLoaderMultiInputStream;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.GzipCodec;
import org.msgpack.MessagePack;
import org.msgpack.MessagePackable;
import org.msgpack.MessageTypeException;
import org.msgpack.packer.Packer;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.msgpack.unpacker.Converter;
import org.msgpack.unpacker.Unpacker;

public class MessagePackFile {

    /**
     * Compared byte by byte with the first four bytes of a file; writeHeader emits it unchanged.
     */
    public static final byte[] MAGIC = new byte[] {
        (byte) 0xC6, (byte) 0x4D, (byte) 0x50, (byte) 0x0A
    };

    public static final int HEADER_INDEX = 0;

    /**
     * Files smaller than this (1 MiB) are loaded by openInputStream through the sequential loader,
     * which lets their length be cast to int.
     */
    private static final long SEQREAD_THRESHOLD = 1024 * 1024;
    private static final long SEQREAD_THRESHOLD_PREFERRED = 4 * 1024 * 1024;

    public enum CompressionType {
        GZIP("gzip");

        private String code;

        public String getCode() {
            return code;
        }

        CompressionType(String code) {
            this.code = code;
        }

        /**
         * Accepts only the exact lowercase code that getCode returns; anything else raises
         * IllegalArgumentException.
         */
        public static CompressionType getType(final String name) {
            if (name.equals("gzip")) {
                return GZIP;
            } else {
                throw new IllegalArgumentException("Unknown compression type "+name);
            }
        }
    }

    /**
     * Block data of simple streams, packed as a one-element array holding either nil for no
     * compression or the compression code string.
     */
    public static class SimpleBlockData implements MessagePackable {
        private CompressionType compress = null;

        public SimpleBlockData() { }

        /**
         * Decodes an already unpacked Value, such as Header.getBlockData(), with the same readFrom
         * logic through a Converter.
         */
        public SimpleBlockData(Value val) throws IOException {
            this.readFrom(new Converter(new MessagePack(), val));
        }

        public CompressionType getCompressionCodec() {
            return compress;
        }

        public void setCompressionCodec(CompressionType type) {
            this.compress = type;
        }

        public void writeTo(Packer p) throws IOException {
            p.writeArrayBegin(1);
            {
                if(compress == null) {
                    p.writeNil();
                } else {
                    p.write(compress.getCode());
                }
            }
            p.writeArrayEnd();
        }

        public void readFrom(Unpacker u) throws IOException {
            u.readArrayBegin();
            {
                if(u.trySkipNil()) {
                    this.compress = null;
                } else {
                    this.compress = CompressionType.getType(u.readString());
                }
            }
            u.readArrayEnd();
        }
    }

    /**
     * Holder of a parsed header with no setters; dataOffset is the byte position where block data
     * starts, and headerIndex lists the byte size of each block.
     */
    public static class Header {
        private String blockType;
        private Value blockData;
        private Value metadata;
        private int indexType;
        private long[] headerIndex;
        private int dataOffset;

        public Header() { }

        public Header(String blockType, Value blockData, Value metadata, int indexType, long[] headerIndex, int dataOffset) {
            this.blockType = blockType;
            this.blockData = blockData;
            this.metadata = metadata;
            this.indexType = indexType;
            this.headerIndex = headerIndex;
            this.dataOffset = dataOffset;
        }

        public String getBlockType() {
            return blockType;
        }

        public Value getBlockData() {
            return blockData;
        }

        public int getIndexType() {
            return indexType;
        }

        public long[] getHeaderIndex() {
            return headerIndex;
        }

        public Value getMetadata() {
            return metadata;
        }

        public int getDataOffset() {
            return dataOffset;
        }
    }

    /**
     * Metadata reported for headerless streams; it matches the empty array that writeHeader packs
     * when metadata is null.
     */
    private static final Value EMPTY_METADATA = ValueFactory.createArrayValue(new Value[0]);

    public static Header readHeader(MultiInputStream stream, long fileSize) throws IOException {
        return readHeader(stream, fileSize, true);
    }

    /**
     * The stream must support mark/reset, because a headerless file is rewound to byte 0 after its
     * first eight bytes were consumed. With allowSimpleStream false, only files that start with
     * the magic are accepted.
     */
    public static Header readHeader(MultiInputStream stream, long fileSize, boolean allowSimpleStream) throws IOException {
        // read header (head)
        stream.mark(1024);
        byte[] head8 = new byte[8];
        stream.readFully(head8);

        if(head8[0] == MAGIC[0] &&
                head8[1] == MAGIC[1] &&
                head8[2] == MAGIC[2] &&
                head8[3] == MAGIC[3]) {
            // read header
            int headerSize = ByteBuffer.wrap(head8, 4 ,4).getInt();
            // The length excludes the eight-byte head, so it can be at most fileSize - 8; for
            // example, a 100-byte file allows at most 92.
            if(headerSize < 0 || headerSize > fileSize - head8.length) {
                throw new IOException("Invalid header size "+headerSize);
            }
            byte[] header = new byte[headerSize];
            stream.readFully(header);

            // unpack header
            ByteBuffer hbb = ByteBuffer.wrap(header);
            Value hobj = new MessagePack().createBufferUnpacker(hbb).readValue();
            // indexSize is the number of bytes of hbb still remaining after readValue, and the
            // copy takes that many bytes from the end of the header as the encoded size index.
            int indexSize = hbb.remaining();
            byte[] indexRegion = new byte[indexSize];
            System.arraycopy(header, headerSize-indexSize, indexRegion, 0, indexSize);

            // open reader
            ArrayValue array = hobj.asArrayValue();
            if(array.size() < 4) {
                throw new MessageTypeException();
            }

            String blockType = array.get(0).asRawValue().getString();
            Value blockData = array.get(1);
            Value metadata = array.get(2);
            int indexType = array.get(3).asIntegerValue().getInt();
            // Counts the eight-byte head plus the header, the same total that writeHeader returns.
            int dataOffset = head8.length+header.length;

            long[] headerIndex = decodeIndex(indexRegion);

            switch(indexType) {
            case HEADER_INDEX:
                // writeHeader stores no index for a single block, so an empty index means one
                // block covering everything after the header; for example, a 1000-byte file with
                // dataOffset 40 yields {960}.
                if(headerIndex.length==0) {
                    headerIndex = new long[] { fileSize-dataOffset };
                }
                return new Header(blockType, blockData, metadata, indexType, headerIndex, dataOffset);
            default:
                throw new IOException("Unknown index type "+indexType);
            }

        } else if(allowSimpleStream) {
            int b0 = head8[0] & 0xff;
            int b1 = head8[1] & 0xff;
            int b2 = head8[2] & 0xff;
            int b3 = head8[3] & 0xff;

            // 0x1F 0x8B open a gzip stream; reset rewinds so the reader decompresses from byte 0,
            // and the whole file becomes one block at dataOffset 0.
            if( b0 == 0x1F && b1 == 0x8B ) {
                // MessagePackStream.GZIP
                stream.reset();
                long[] headerIndex = new long[] { fileSize };
                return new Header(
                        MessagePackSimpleStreamFile.MAGIC,
                        MessagePackSimpleStreamFile.GZIP_BLOCK_DATA,
                        EMPTY_METADATA, HEADER_INDEX, headerIndex, 0);

            } else if( (0x80 <= b0 && b0 <= 0xf0)
                    || 0xda == b0
                    || 0xdb == b0 ) {
                // An uncompressed stream is recognised only by its first byte, which lies in
                // 0x80..0xf0 or is 0xda or 0xdb; it is also rewound to byte 0.
                stream.reset();
                long[] headerIndex = new long[] { fileSize };
                return new Header(
                        MessagePackSimpleStreamFile.MAGIC,
                        MessagePackSimpleStreamFile.PLAIN_BLOCK_DATA,
                        EMPTY_METADATA, HEADER_INDEX, headerIndex, 0);
            }

            throw new IOException("Not a MessagePack file");

        } else {
            throw new IOException("Not a MessagePack file");
        }
    }

    /**
     * Writes header to the stream.
     *
     * Head(8 bytes)
     * Header(header)
     */
    public static int writeHeader(final OutputStream stream,
            final String blockType, final Object blockData, final Object metadata,
            final int indexType, final long[] headerIndex) throws IOException {
        // The header is built in memory first because its length must be patched into bytes 4..7
        // before anything reaches the stream; the four zero bytes reserve that slot.
        ByteArrayOutputStream hout = new ByteArrayOutputStream();

        // written later
        hout.write(MAGIC);
        hout.write(new byte[4]);

        Packer pk = new MessagePack().createPacker(hout);
        pk.writeArrayBegin(4);
        {
            pk.write(blockType);
            pk.write(blockData);
            if(metadata == null) {
                pk.writeArrayBegin(0);
                pk.writeArrayEnd();
            } else {
                pk.write(metadata);
            }
            pk.write(indexType);
        }
        pk.writeArrayEnd();

        // A one-entry index is not stored, and readHeader rebuilds it from the file size, so that
        // entry must equal the number of bytes after the header.
        if(headerIndex.length > 1) {
            encodeIndex(hout, headerIndex);
        }

        byte[] header = hout.toByteArray();
        // Stores the big-endian length of everything after the eight-byte head, so a 40-byte
        // result gets 32; the full count that is returned is the data offset.
        ByteBuffer.wrap(header).putInt(4, header.length-8);

        stream.write(header);

        return header.length;
    }

    public static byte[] writeHeader(
            final String blockType, final Object blockData, final Object metadata,
            final int indexType, final long[] headerIndex) throws IOException {
        ByteArrayOutputStream hout = new ByteArrayOutputStream();
        writeHeader(hout, blockType, blockData, metadata, indexType, headerIndex);
        return hout.toByteArray();
    }

    // pack-encoded integer.
    public static long[] decodeIndex(final byte[] bytes) throws IOException {
        long[] result = new long[bytes.length];
        int r = 0;

        long n = 0;
        for(int i=0; i < bytes.length; i++) {
            byte b = bytes[i];
            if(b < 0) {
                n <<= 7;
                n |= b & 0x7f;
                if(n == 0) {
                    break;
                }
                if(n < 0) {
                    throw new IOException("Invalid index format");
                }
                result[r++] = n;
                n = 0;
            } else {
                n <<= 7;
                n |= b;
            }
        }

        long[] index = new long[r];
        System.arraycopy(result, 0, index, 0, r);
        return index;
    }

    // pack-encoded integer.
    public static void encodeIndex(final OutputStream out, final long[] sizes) throws IOException {
        byte[] vbbuf = new byte[9];
        for(long size : sizes) {
            int p = vbbuf.length-1;
            int i = 0;
            do {
                vbbuf[p-i] = (byte) (size & 0x7f);
                i++;
                size >>= 7;
            } while(size > 0);

            // The lowest group is written last, so it carries the 0x80 end marker; for 300,
            // vbbuf[7]=0x02 and vbbuf[8]=0xAC.
            vbbuf[p] |= 0x80;
            // Moves p to the first filled byte; for 300, i=2 so p=8+1-2=7, and two bytes are
            // written from index 7.
            p = p + 1 - i;
            out.write(vbbuf, p, i);
        }
    }

    public static CompressionCodec getCompressionCodec(
            final CompressionType type, final Configuration conf) throws IllegalArgumentException {
        // A null type means no compression and yields a null codec, which callers pass on to the
        // stream readers and writers.
        if(type == null) {
            return null;
        }

        switch(type) {
        case GZIP:
            {
                GzipCodec codec = new GzipCodec();
                if(conf != null) {
                    codec.setConf(conf);
                }
                return codec;
            }
        default:
            throw new IllegalArgumentException("Unknown codec: "+type);
        }
    }

    /**
     * Joins the names with commas; an empty array is stored as an empty string, so getReadColumns
     * can tell no columns from unset.
     */
    public static void setReadColumns(final Configuration conf, final String[] cols) throws IOException {
        String str = "";
        if(cols.length > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(cols[0].toString());
            for(int i=1; i<cols.length; i++) {
                sb.append(",");
                sb.append(cols[i].toString());
            }
            str = sb.toString();
        }
        conf.set(Constants.MSGPACK_READ_COLUMNS, str);
    }

    public static String[] getReadColumns(final Configuration conf) {
        String str = conf.get(Constants.MSGPACK_READ_COLUMNS);
        if(str == null) {
            return null;
        }

        // Returns null when the key was never set and an empty array for an empty string; for
        // example, a,b gives {a, b}.
        return str.isEmpty() ? new String[0] : str.split(",");
    }

    public static MultiInputStream openInputStream(
            final Configuration conf, final Path path) throws IOException {
        final FileSystem fs = path.getFileSystem(conf);
        FileStatus stat = fs.getFileStatus(path);
        final long size = stat.getLen();

        // Small files get the length cast to int, which fits because it is below
        // SEQREAD_THRESHOLD; larger files are read through FileSystemMultiInputStream.
        if(size < SEQREAD_THRESHOLD) {
            return new SequentialLoaderMultiInputStream(fs.open(stat.getPath()), (int) size);
        }
        return new FileSystemMultiInputStream(fs, stat);
    }

    public static Reader createReader(
            final Configuration conf, final Path path) throws IOException {
        return createReader(conf, openInputStream(conf, path));
    }

    public static Reader createReader(
            final Configuration conf, final MultiInputStream stream) throws IOException {
        // An IOException from header parsing or reader construction closes the stream before being
        // rethrown, so the caller owns the stream only on success.
        try {
            return createReader(conf, stream, readHeader(stream, stream.getSize()));
        } catch(IOException e) {
            stream.close();
            throw e;
        }
    }

    /**
     * Dispatch is by exact block type string; the simple-stream type is also what readHeader
     * assigns to headerless files.
     */
    private static Reader createReader(
            final Configuration conf, final MultiInputStream stream, final Header header) throws IOException {
        final String blockType = header.getBlockType();
        if(blockType.equals(MessagePackSimpleStreamFile.MAGIC)) {
            return new MessagePackSimpleStreamFile.Reader(conf, header, stream);
        } else if(blockType.equals(MessagePackColumnarFile.MAGIC)) {
            return new MessagePackColumnarFile.Reader(conf, header, stream);
        } else {
            throw new IOException("Unknown block type '"+blockType+"'");
        }
    }


    public static interface Reader extends Closeable {
        /**
         * MessagePackFileCombineReader treats a false return as the end of this reader's records.
         */
        public boolean next(MessagePackWritable writable) throws IOException;

        /**
         * Returns compressed file offset if available. Otherwise, returns 0.
         */
        public long getPos() throws IOException;
        public long getSize() throws IOException;
    }
}
