/*
 * Collects file entries in the order storage listing reports them and cuts them into TDInputSplits
 * of roughly equal byte size. addRtFile and addArFile append an entry and add its size to the
 * running total. getSplits must be called after all adds, because it uses that total to choose a
 * target size.
 */
package com.telriza.hadoop.hive.mapred;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.InputSplit;

public class TDInputSplitBuilder {
    /**
     * One listed file: its type byte, path and size.
     */
    private class Entry {
        private byte type;
        private String path;
        private long size;

        public Entry(byte type, String path, long size) {
            this.type = type;
            this.path = path;
            this.size = size;
        }

        public byte getType() {
            return this.type;
        }

        public String getPath() {
            return this.path;
        }

        public long getSize() {
            return this.size;
        }
    }

    private List<Entry> entries;
    /**
     * Sum of all added sizes, read by getSplits to compute the target split size.
     */
    private long totalSize;

    public TDInputSplitBuilder() {
        this.entries = new ArrayList<Entry>();
        this.totalSize = 0;
    }

    public void addRtFile(String path, long size) {
        entries.add(new Entry(TDInputSplit.TYPE_RT, path, size));
        totalSize += size;
    }

    public void addArFile(String path, long size) {
        entries.add(new Entry(TDInputSplit.TYPE_AR, path, size));
        totalSize += size;
    }

    /**
     * Entries are packed in order, and a split closes once its bytes exceed the target, so a split
     * can overshoot by up to one file. Example: 1000 total bytes and numSplits 4 give a target of
     * 250, so files of 100, 200, 300 and 400 produce splits [100,200], [300] and [400].
     */
    public InputSplit[] getSplits(Path dummyPath, int numSplits, long minSize) {
        long targetSize = totalSize / numSplits;
        // A minSize of 0 disables the floor; otherwise the target is raised to minSize, giving
        // fewer, larger splits.
        if(minSize != 0L && targetSize < minSize) {
            targetSize = minSize;
        }

        List<InputSplit> result = new ArrayList<InputSplit>();
        long size = 0;
        List<String> paths = new ArrayList<String>();
        List<Long> sizes = new ArrayList<Long>();
        List<Byte> types = new ArrayList<Byte>();
        for(Entry e : this.entries) {
            size += e.getSize();
            paths.add(e.getPath());
            sizes.add(e.getSize());
            types.add(e.getType());
            if(size > targetSize) {
                result.add(new TDInputSplit(dummyPath, 0, size, null,
                            toStringArray(paths), toLongArray(sizes), toByteArray(types)));
                size = 0;
                paths.clear();
                sizes.clear();
                types.clear();
            }
        }
        // Leftover files form a final split only when their bytes are non-zero, so trailing
        // zero-size files are dropped.
        if(size != 0) {
            result.add(new TDInputSplit(dummyPath, 0, size, null,
                        toStringArray(paths), toLongArray(sizes), toByteArray(types)));
        }
        return result.toArray(new InputSplit[result.size()]);
    }

    private byte[] toByteArray(List<Byte> list) {
        byte[] array = new byte[list.size()];
        for(int i=0; i < list.size(); i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    private long[] toLongArray(List<Long> list) {
        long[] array = new long[list.size()];
        for(int i=0; i < list.size(); i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    private String[] toStringArray(List<String> list) {
        return list.toArray(new String[list.size()]);
    }
}
