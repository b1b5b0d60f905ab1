/*
 * Bridges Hadoop's DataInput and DataOutput to the InputStream and OutputStream that msgpack's
 * packer and unpacker need; each adapter forwards to the wrapped object without buffering.
 */
package com.telriza.hadoop.msgpack;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * <p>DataInput / DataOutput を InputStream / OutputStream として扱うためのアダプタです。</p>
 * 
 */
public final class StreamUtil {

    private StreamUtil() {
    }

    /**
     * 書き込まれたバイト列をそのまま DataOutput へ書き込む OutputStream です。
     * flush() と close() は何もしません。
     */
    public static class DataOutputOutputStream extends OutputStream {

        private final DataOutput out;

        public DataOutputOutputStream(DataOutput out) {
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            // DataOutput.write(int) writes the low eight bits, matching OutputStream's contract.
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Passes the whole slice in one call instead of OutputStream's default byte-by-byte
            // loop.
            out.write(b, off, len);
        }
    }

    /**
     * DataInput からバイト列を読み込む InputStream です。
     * DataInput の終端 (EOFException) は -1 として返します。
     */
    public static class DataInputInputStream extends InputStream {

        private final DataInput in;

        public DataInputInputStream(DataInput in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            try {
                // The unsigned read keeps bytes in 0..255, so -1 can only mean end of input.
                return in.readUnsignedByte();
            } catch (EOFException e) {
                return -1;
            }
        }

        /**
         * DataInput には「読めた分だけ読む」操作が無いため、1バイトずつ読み込みます。
         * (readFully では途中で終端に達したときに読めたバイト数が分からなくなるため)
         */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (b == null) {
                throw new NullPointerException();
            }
            // These checks follow InputStream.read's contract; the subtraction form avoids
            // overflow in off + len.
            if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            }
            if (len == 0) {
                return 0;
            }
            int n = 0;
            while (n < len) {
                int c = read();
                if (c < 0) {
                    break;
                }
                b[off + n] = (byte) c;
                ++n;
            }
            // A short read returns the bytes obtained, and end of input shows only on the next
            // call, e.g. asking for 8 with 3 left returns 3, then -1.
            return n == 0 ? -1 : n;
        }
    }
}
