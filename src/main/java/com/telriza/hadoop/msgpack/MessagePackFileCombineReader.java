/*
 * Chains MessagePack files, opened one after another from a MultiInputStreamProvider, into a
 * single reader. Each stream gets its own reader from MessagePackFile.createReader, and the next
 * stream is opened when the current one runs dry. progress accumulates the sizes of finished
 * streams, so getPos grows across files against a total the caller supplies.
 */
package com.telriza.hadoop.msgpack;

import com.telriza.hadoop.msgpack.io.MultiInputStream;
import com.telriza.hadoop.msgpack.io.MultiInputStreamProvider;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

public class MessagePackFileCombineReader implements MessagePackFile.Reader {
    private Configuration conf;
    private MultiInputStreamProvider sp;
    private long totalSize;
    private MultiInputStream curStream;
    private MessagePackFile.Reader curReader;
    private long progress;

    public MessagePackFileCombineReader(final Configuration conf,
            final MultiInputStreamProvider sp, final long totalSize) throws IOException {
        this.conf = conf;
        this.sp = sp;
        this.totalSize = totalSize;
        openNext();
    }

    /**
     * Closes the current reader and adds its stream's size to progress before asking for the next
     * stream; once the provider yields null it returns false and leaves curReader null.
     */
    private boolean openNext() throws IOException {
        if(curReader != null) {
            curReader.close();
            curReader = null;
            progress += curStream.getSize();
        }

        curStream = sp.openNext();
        if(curStream == null) {
            return false;
        }
        curReader = MessagePackFile.createReader(conf, curStream);

        return true;
    }

    public boolean next(MessagePackWritable writable) throws IOException {
        while(true) {
            // Loops so that files yielding no records are skipped instead of ending the read
            // early.
            if(curReader != null && curReader.next(writable)) {
                return true;
            }
            if(!openNext()) {
                return false;
            }
        }
    }

    public long getPos() throws IOException {
        if(curReader != null) {
            return progress + curReader.getPos();
        } else {
            return progress;
        }
    }

    public long getSize() throws IOException {
        return totalSize;
    }

    public void close() throws IOException {
        if(curReader != null) {
            curReader.close();
            curReader = null;
        }
        sp.close();
    }

    public MultiInputStream getCurrentStream() {
        return curStream;
    }
}
