/*
 * Split that carries a list of files, each with its byte size and a type byte marking it realtime
 * (TYPE_RT) or archive (TYPE_AR). The inherited FileSplit fields hold a dummy path and the summed
 * length. write and readFields handle the base fields, then the count, then one path, size and
 * type per file, in the same order, so the two must change together.
 */
package com.telriza.hadoop.hive.mapred;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.UTF8;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.mapred.FileSplit;

public class TDInputSplit extends FileSplit {
    private String[] paths;
    private long[] sizes;
    private byte[] types;

    static byte TYPE_RT = 0;
    static byte TYPE_AR = 1;

    /**
     * No-argument form so the split can be instantiated before readFields fills every field.
     */
    public TDInputSplit() {
        super(null, 0, 0, (String[]) null);
    }

    /**
     * The three arrays are parallel and must be the same length; index i describes one file.
     */
    TDInputSplit(Path dummyPath, long start, long length, String[] hosts,
            String[] paths, long[] sizes, byte[] types) {
        super(dummyPath, start, length, hosts);
        this.paths = paths;
        this.sizes = sizes;
        this.types = types;
    }

    public int getCount() {
        return paths.length;
    }

    public String getPathAt(int i) {
        return paths[i];
    }

    public long getSizeAt(int i) {
        return sizes[i];
    }

    public boolean isRtFile(int i) {
        return types[i] == TYPE_RT;
    }

    public boolean isArFile(int i) {
        return types[i] == TYPE_AR;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        super.write(out);

        out.writeInt(paths.length);
        for(int i=0; i < paths.length; i++) {
            UTF8.writeString(out, paths[i]);
            WritableUtils.writeVLong(out, sizes[i]);
            out.writeByte(types[i]);
        }
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        super.readFields(in);

        int length = in.readInt();
        paths = new String[length];
        sizes = new long[length];
        types = new byte[length];
        for(int i=0; i < length; i++) {
            paths[i] = UTF8.readString(in);
            sizes[i] = WritableUtils.readVLong(in);
            types[i] = in.readByte();
        }
    }
}
