/*
 * Hadoop Writable that carries one path string, written with Text.writeString and read back with
 * Text.readString.
 */
package com.telriza.hadoop.worker.merge;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

/**
 * Path of the realtime file a record came from.
 */
public class PathWritable
    implements Writable
{
    private String path;

    /**
     * Hadoop creates Writables by reflection and then calls readFields, so a no-argument
     * constructor is needed.
     */
    public PathWritable()
    { }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void write(DataOutput out) throws IOException
    {
        Text.writeString(out, path);
    }

    public void readFields(DataInput in) throws IOException
    {
        path = Text.readString(in);
    }
}
