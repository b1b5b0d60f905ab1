/*
 * Serializable split holding realtime file paths with their sizes plus a total length, written and
 * read back with Hadoop's Writable encoding so it can be shipped to the task that reads it.
 */
package com.telriza.hadoop.worker.merge;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.UTF8;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.mapred.InputSplit;

public class LogMergeInputSplit
    implements InputSplit
{
    private long length;

    private String[] paths;

    private long[] sizes;

    /**
     * Leaves the arrays null until readFields fills them; getCount and the accessors need a
     * populated split.
     */
    public LogMergeInputSplit()
    { }

    LogMergeInputSplit(long length, String[] paths, long[] sizes) {
        this.length = length;
        this.paths = paths;
        this.sizes = sizes;
    }

    public int getCount()
    {
        return paths.length;
    }

    public String getPathAt(int i)
    {
        return paths[i];
    }

    public long getSizeAt(int i)
    {
        return sizes[i];
    }

    /**
     * No host hints are given, so the scheduler has no locality to prefer.
     */
    public String[] getLocations() {
        return new String[0];
    }

    public long getLength() {
        return length;
    }

    /**
     * Wire order is total length, path count, then each path followed by its size; readFields must
     * read in exactly this order.
     */
    public void write(DataOutput out) throws IOException {
        WritableUtils.writeVLong(out, length);
        out.writeInt(paths.length);
        for(int i=0; i < paths.length; ++i) {
            UTF8.writeString(out, paths[i]);
            WritableUtils.writeVLong(out, sizes[i]);
        }
    }

    public void readFields(DataInput in) throws IOException {
        this.length = WritableUtils.readVLong(in);
        int length = in.readInt();
        paths = new String[length];
        sizes = new long[length];
        for(int i=0; i < length; ++i) {
            paths[i] = UTF8.readString(in);
            sizes[i] = WritableUtils.readVLong(in);
        }
    }
}
