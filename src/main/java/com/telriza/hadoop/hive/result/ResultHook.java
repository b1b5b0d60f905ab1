/*
 * Base output stream for result hooks: the wrapped stream receives the bytes, and the schema and
 * begin, commit and abort callbacks do nothing unless a subclass overrides them.
 */
package com.telriza.hadoop.hive.result;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ResultHook extends OutputStream {
    protected OutputStream output;

    public ResultHook(OutputStream output) {
        this.output = output;
    }

    @Override
    public void write(int b) throws IOException {
        // Subclasses must override write(byte[], int, int), or OutputStream's defaults route back
        // here endlessly.
        byte[] array = {(byte) b};
        write(array);
    }

    @Override
    public void close() throws IOException {
        super.close();
        output.close();
    }

    public void setSchema(String[] columnNames, String[] columnTypes) {
    }

    // call before writing
    public void begin() throws IOException {
    }

    // call after writing
    public void commit() throws IOException {
    }

    public void abort() throws IOException {
    }
}
