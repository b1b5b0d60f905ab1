/*
 * Abstract DataInputStream over one source, with hooks for size, position, a read limit and
 * opening independent byte ranges. The wrapped stream may be installed after construction through
 * setInputStream, which ensures mark and reset work by adding a 1024-byte buffer when the given
 * stream lacks support.
 */
package com.telriza.hadoop.msgpack.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class MultiInputStream extends DataInputStream
{
    public MultiInputStream(InputStream in)
    {
        // Passing null lets subclasses build their stream first and install it later; a null
        // argument here leaves in unset.
        super(null);
        if (in != null) {
            setInputStream(in);
        }
    }

    protected void setInputStream(InputStream in) {
        if (!in.markSupported()) {
            this.in = new BufferedInputStream(in, 1024);
        } else {
            this.in = in;
        }
    }

    public abstract long getSize();

    public abstract long getPos();

    public abstract void setLimit(long l);

    public abstract InputStream openRange(long offset, long length) throws IOException;

    /**
     * The default just closes this stream; streams returned by openRange are separate and must be
     * closed by their callers.
     */
    public void closeMainStream() throws IOException {
        close();
    }
}
