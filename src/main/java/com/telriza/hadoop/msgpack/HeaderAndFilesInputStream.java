/*
 * Presents an in-memory header followed by the contents of several files as one continuous stream.
 * Reads first drain the header and then open each file in turn, moving to the next one when the
 * current file reports end of stream. Only the bulk read is supported; the single-byte read
 * throws.
 */
package com.telriza.hadoop.msgpack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HeaderAndFilesInputStream extends InputStream {
    private byte[] header;
    /**
     * Offset in header of the next byte to return. It starts at 0 and becomes -1 once the header
     * is used up, which switches read over to the files.
     */
    private int pos;

    private File[] files;
    private int nextFile;
    private FileInputStream stream;

    public HeaderAndFilesInputStream(byte[] header, File[] files) {
        this.header = header;
        this.files = files;
        this.nextFile = 0;
    }

    @Override
    public int read() throws IOException {
        throw new IOException("not supported");
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (this.pos != -1) {
            return readHeader(b, off, len);
        }else {
            return readFile(b, off, len);
        }
    }

    private int readHeader(byte[] b, int off, int len) throws IOException {
        int max = header.length - pos;
        // When the rest of the header fits in the request, only those bytes are returned and the
        // first file is opened. For example, a 10-byte header at pos 4 with len 100 returns 6.
        if (max <= len) {
            System.arraycopy(header, pos, b, off, max);
            pos = -1;
            openNextFile();
            return max;
        } else {
            System.arraycopy(header, pos, b, off, len);
            pos += len;
            return len;
        }
    }

    private int readFile(byte[] b, int off, int len) throws IOException {
        // stream is null here if no file could be opened after the header; openNextFile is
        // retried, and -1 is returned when no files remain.
        if (stream == null) {
            if(openNextFile()) {
                return readFile(b, off, len);
            } else {
                return -1;
            }
        }
        int n = stream.read(b, off, len);
        // At the end of the current file it is closed and reading continues from the next file in
        // the same call, so a caller only sees -1 after the last file.
        if (n == -1) {
            stream.close();
            stream = null;
            if(openNextFile()) {
                return read(b, off, len);
            } else {
                return -1;
            }
        }
        return n;
    }

    private boolean openNextFile() throws IOException {
        // Returns false once every file has been opened, leaving stream untouched.
        if (files.length <= nextFile) {
            return false;
        }
        File file = files[nextFile];
        stream = new FileInputStream(file);
        nextFile++;
        return true;
    }

    @Override
    public void close() throws IOException {
        if (stream != null) {
            stream.close();
        }
    }
}
