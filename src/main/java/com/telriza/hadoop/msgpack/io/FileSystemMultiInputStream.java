/*
 * Reads one file from a Hadoop FileSystem as a MultiInputStream. The constructors reduce a
 * Configuration plus Path, a Path, or a FileStatus to an open stream and the file length taken
 * from its FileStatus. The stream is buffered and wrapped in a LimitInputStream set to that
 * length. Position and limit calls go to that wrapper. openRange opens a separate stream on the
 * same path for a byte window, so other regions can be read without moving the main stream.
 */
package com.telriza.hadoop.msgpack.io;

import com.telriza.hadoop.storage.io.LimitInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class FileSystemMultiInputStream extends MultiInputStream
{
    protected LimitInputStream limitStream;
    private FileSystem fs;
    private Path path;
    private long size;

    public FileSystemMultiInputStream(Configuration conf, Path path) throws IOException
    {
        this(path.getFileSystem(conf), path);
    }

    public FileSystemMultiInputStream(FileSystem fs, Path path) throws IOException
    {
        this(fs, fs.getFileStatus(path));
    }

    public FileSystemMultiInputStream(FileSystem fs, FileStatus stat) throws IOException
    {
        this(fs, fs.open(stat.getPath()), stat.getPath(), stat.getLen());
    }

    private FileSystemMultiInputStream(FileSystem fs, FSDataInputStream stream, Path path, long size) throws IOException
    {
        // The stream is built only after the fields are set, so null is passed up and the parent
        // skips installing it; setInputStream installs it below.
        super(null);

        this.fs = fs;
        this.path = path;
        this.size = size;

        limitStream = new LimitInputStream(new BufferedInputStream(stream), size);
        setInputStream(limitStream);
    }

    @Override
    public long getSize()
    {
        return size;
    }

    @Override
    public long getPos()
    {
        return limitStream.getPos();
    }

    @Override
    public void setLimit(long limit)
    {
        limitStream.setLimit(limit);
    }

    @Override
    public InputStream openRange(long offset, long length) throws IOException
    {
        FSDataInputStream in = fs.open(path);
        // An offset of 0 skips the seek because a freshly opened stream already starts there.
        if(offset != 0) {
            try {
                in.seek(offset);
            } catch(IOException e) {
                in.close();
                throw e;
            }
        }
        // The caller owns the returned stream and must close it; it is independent of limitStream
        // and its position.
        return new LimitInputStream(in, length);
    }
}
