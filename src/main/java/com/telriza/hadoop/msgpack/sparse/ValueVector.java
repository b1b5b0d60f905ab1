/*
 * Appends msgpack-encoded Values to a temp file and reads them back by byte offset, using two
 * memory-mapped windows on one file channel. Writes go through a read-write window that slides
 * forward when the packer runs out of room; the file grows by doubling. Reads use a read-only
 * window, remapped when the offset lies before it or when data has been written past it. The
 * offset that add returns is the handle for later reads.
 */
package com.telriza.hadoop.msgpack.sparse;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.msgpack.MessagePack;
import org.msgpack.io.ByteBufferOutput;
import org.msgpack.packer.MessagePackPacker;
import org.msgpack.type.Value;
import org.msgpack.unpacker.MessagePackBufferUnpacker;

// msgpack-backed part-array for Values
// [limitations]
// - 64 bit file position
// - sequential write (append), random read
public class ValueVector implements Closeable {
    private static class MessagePackByteBufferPacker extends MessagePackPacker {
        public MessagePackByteBufferPacker(MessagePack msgpack, ByteBuffer buffer, ByteBufferOutput.ExpandBufferCallback callback) {
            super(msgpack, new ByteBufferOutput(buffer, callback));
        }
    }

    /**
     * A write window is at least 128 MiB, which is also the first file size. A read window is at
     * most 128 MiB, so an offset within it fits in an int.
     */
    private final int WMAP_MIN = 128 * 1024 * 1024;
    private final int RMAP_MAX = 128 * 1024 * 1024;

    private File tempfile;
    private RandomAccessFile ra;
    private FileChannel channel;

    // wmap
    private long fileSize;
    private MessagePackPacker packer;
    private MappedByteBuffer wmap;
    private long wmapBegin;
    private long wmapEnd;

    // rmap
    private MessagePackBufferUnpacker unpacker;
    private MappedByteBuffer rmap;
    private long rmapBegin;
    private long rmapEnd;

    /**
     * The packer's output calls this when the current window cannot take len more bytes.
     */
    private class ExpandBuffer implements ByteBufferOutput.ExpandBufferCallback {
        @Override
        public ByteBuffer call(ByteBuffer buffer, int len) throws IOException {
            // Unwritten bytes start at wmapEnd minus the remaining bytes, so the new window is
            // mapped from that file offset and is at least len bytes long.
            long begin = wmapEnd - buffer.remaining();
            remapWmap(begin, len);
            return wmap;
        }
    }

    public ValueVector(File tempfile) throws IOException {
        this.tempfile = tempfile;
        this.ra = new RandomAccessFile(tempfile, "rw");
        this.channel = ra.getChannel();

        MessagePack msgpack = new MessagePack();
        // The first write window has to exist before the packer is built, because the packer wraps
        // that buffer.
        remapWmap(0, 0);
        this.packer = new MessagePackByteBufferPacker(msgpack, wmap, new ExpandBuffer());

        this.unpacker = new MessagePackBufferUnpacker(msgpack);
        // unpacker.wrap(rmap) will be called later
    }

    /**
     * Absolute file offset of the next byte to be written: the window start plus the buffer's
     * position.
     */
    private long getPosition() {
        return wmapBegin + wmap.position();
    }

    public long add(Value val) throws IOException {
        // Taken before writing, so the offset points at the first byte of this value's encoding.
        long pos = getPosition();
        this.packer.write(val);
        this.packer.flush();
        return pos;
    }

    public Value read(long ptr) throws IOException {
        // Maps a window when none exists yet, or when the offset lies before the current one.
        if (rmap == null || ptr < rmapBegin) {
            remapRmap(ptr);
        } else if (rmapEnd < getPosition()) {
            packer.flush();
            remapRmap(ptr);
        }
        // Positions the window at the value's first byte; the unpacker, once reset and rewrapped,
        // decodes one value from there.
        rmap.position((int) (ptr - rmapBegin));
        unpacker.reset();
        unpacker.wrap(rmap);
        return unpacker.readValue();
    }

    @Override
    public void close() throws IOException {
        tempfile.delete();
        ra.close();
    }

    private void remapWmap(long begin, int minMapSize) throws IOException {
        // The first call, remapWmap(0, 0), maps 128 MiB at 0 and grows the empty file to 128 MiB.
        // A later call at 120 MiB asking for 10 MiB still maps 128 MiB; it needs 248 MiB, so the
        // file doubles to 256 MiB.
        int size = Math.max(minMapSize, WMAP_MIN);
        long requiredFileSize = begin + size;
        if (fileSize < requiredFileSize) {
            long nextFileSize = fileSize * 2;
            if (nextFileSize == 0) {
                nextFileSize = WMAP_MIN;
            }
            while (nextFileSize < requiredFileSize) {
                nextFileSize *= 2;
            }
            channel.truncate(nextFileSize);
            fileSize = nextFileSize;
        }
        // Replaces the previous write window; the packer gets this buffer through ExpandBuffer's
        // return value.
        wmap = channel.map(FileChannel.MapMode.READ_WRITE, begin, size);
        wmapBegin = begin;
        wmapEnd = begin + size;
    }

    private void remapRmap(long begin) throws IOException {
        // The window stops at the current write position, so the unwritten tail of the file is not
        // mapped. With begin 10 and 500 bytes written, it maps 490 bytes.
        int size = (int) Math.min(getPosition() - begin, RMAP_MAX);
        rmap = channel.map(FileChannel.MapMode.READ_ONLY, begin, size);
        rmapBegin = begin;
        rmapEnd = begin + size;
    }
}
