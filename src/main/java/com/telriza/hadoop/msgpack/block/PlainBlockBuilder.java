/*
 * Writes values at row positions into an uncompressed, buffered file of MessagePack objects,
 * padding skipped rows with nil through a shared written-entry counter.
 */
package com.telriza.hadoop.msgpack.block;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.type.Value;

public class PlainBlockBuilder implements BlockBuilder {
    private Packer packer;
    /**
     * Count of entries written, which is also the next position.
     */
    private int filledIndex;


    public PlainBlockBuilder(File file, int bufferSize) throws IOException {
        OutputStream out = new FileOutputStream(file);
        out = new BufferedOutputStream(out, bufferSize);
        packer = new MessagePack().createPacker(out);
    }

    @Override
    public void add(long index, Value value) throws IOException {
        // An index below the counter pads nothing, so the value is written at the counter's
        // position instead.
        fillNil(index);
        packer.write(value);
        filledIndex++;
    }

    @Override
    public void fillNil(long index) throws IOException {
        while (filledIndex < index) {
            packer.writeNil();
            filledIndex++;
        }
    }

    @Override
    public void close() throws IOException {
        packer.close();
    }
}
