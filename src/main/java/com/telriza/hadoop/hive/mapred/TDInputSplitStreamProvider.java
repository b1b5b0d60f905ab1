/*
 * Opens the files of one TDInputSplit in order, using the realtime storage for files marked
 * realtime and the archive storage otherwise, and passes preferLoadAll to each open. openNext
 * returns null once every file has been handed out.
 */
package com.telriza.hadoop.hive.mapred;

import com.telriza.hadoop.msgpack.io.MultiInputStream;
import com.telriza.hadoop.msgpack.io.MultiInputStreamProvider;
import com.telriza.hadoop.storage.TDArchiveStorage;
import com.telriza.hadoop.storage.TDRealtimeStorage;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

public class TDInputSplitStreamProvider implements MultiInputStreamProvider {
    private TDInputSplit split;
    private Configuration conf;
    private TDRealtimeStorage rt;
    private TDArchiveStorage ar;
    private boolean preferLoadAll;
    private int index;

    public TDInputSplitStreamProvider(TDInputSplit split, Configuration conf,
            TDRealtimeStorage rt, TDArchiveStorage ar, boolean preferLoadAll) {
        this.split = split;
        this.conf = conf;
        this.rt = rt;
        this.ar = ar;
        this.preferLoadAll = preferLoadAll;
        this.index = 0;
    }

    /**
     * Only the index claim is synchronized, so callers on several threads each receive a distinct
     * file while the opens themselves can overlap.
     */
    public MultiInputStream openNext() throws IOException {
        int acquiredIndex;
        synchronized (this) {
            if (index >= split.getCount()) {
                return null;
            }
            acquiredIndex = index;
            index++;
        }

        String path = split.getPathAt(acquiredIndex);
        if (split.isRtFile(acquiredIndex)) {
            return rt.open(path, preferLoadAll);
        } else {
            return ar.open(path, preferLoadAll);
        }
    }

    /**
     * Nothing is held open here; each stream returned by openNext is left to its caller.
     */
    public void close() {
    }
}
