/*
 * Hands out the files of one merge split as streams, one per openNext call, in the split's path
 * order, until every path has been given out.
 */
package com.telriza.hadoop.worker.merge;

import com.telriza.hadoop.msgpack.io.MultiInputStream;
import com.telriza.hadoop.msgpack.io.MultiInputStreamProvider;
import com.telriza.hadoop.storage.TDRealtimeStorage;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

public class LogMergeInputSplitStreamProvider
    implements MultiInputStreamProvider
{
    private LogMergeInputSplit split;

    private Configuration conf;

    private TDRealtimeStorage rt;

    private boolean preferLoadAll;

    /**
     * Position of the next path to hand out; read and advanced only under the lock on this object.
     */
    private int index;

    public LogMergeInputSplitStreamProvider(LogMergeInputSplit split,
            Configuration conf, TDRealtimeStorage rt)
    {
        this.split = split;
        this.conf = conf;
        this.rt = rt;
        this.index = 0;
    }

    public MultiInputStream openNext() throws IOException
    {
        int acquiredIndex;
        // Claiming the index under the lock keeps two callers from getting the same file. The open
        // itself runs outside the lock, so opens can overlap. Returns null once every path is
        // claimed.
        synchronized(this) {
            if (index >= split.getCount()) {
                return null;
            }
            acquiredIndex = index;
            index++;
        }
        String path = split.getPathAt(acquiredIndex);
        return new LogMergeMultiInputStream(rt.open(path, true), path);
    }

    public void close()
    { }
}
