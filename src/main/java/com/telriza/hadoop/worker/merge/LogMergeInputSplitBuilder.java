/*
 * Collects realtime files one by one with their sizes, then groups them in the order they were
 * added into LogMergeInputSplits of roughly equal total size.
 */
package com.telriza.hadoop.worker.merge;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.mapred.InputSplit;

public class LogMergeInputSplitBuilder
{
    private class Entry {
        private String path;
        private long size;

        public Entry(String path, long size) {
            this.path = path;
            this.size = size;
        }

        public String getPath() { return path; }
        public long getSize() { return size; }
    }

    private List<Entry> entries;
    private long totalSize;

    public LogMergeInputSplitBuilder() {
        entries = new ArrayList<Entry>();
        totalSize = 0;
    }

    public void addRtFile(String path, long size) {
        entries.add(new Entry(path, size));
        totalSize += size;
    }

    /**
     * The target is the total divided by numSplits, raised to minSize when that is non-zero and
     * larger. Files are taken in order, and a split closes as soon as its running size exceeds the
     * target, so a split can overshoot by up to one file and the count can differ from numSplits.
     * Example: sizes 100, 200, 300, 400 with numSplits 4 give target 250 and splits [100,200],
     * [300], [400]. An empty builder yields no splits.
     */
    public InputSplit[] getSplits(int numSplits, long minSize) {

        long targetSize = totalSize / numSplits;
        if (minSize != 0 && targetSize < minSize) {
            targetSize = minSize;
        }

        List<InputSplit> result = new ArrayList<InputSplit>();
        long size = 0;
        List<String> paths = new ArrayList<String>();
        List<Long> sizes = new ArrayList<Long>();
        for (Entry e : entries) {
            size += e.getSize();
            paths.add(e.getPath());
            sizes.add(e.getSize());
            if (size > targetSize) {
                result.add(new LogMergeInputSplit(size, toStringArray(paths), toLongArray(sizes)));
                size = 0;
                paths.clear();
                sizes.clear();
            }
        }
        // Files left over that never passed the target form the last split.
        if (size != 0) {
            result.add(new LogMergeInputSplit(size, toStringArray(paths), toLongArray(sizes)));
        }
        return result.toArray(new InputSplit[result.size()]);
    }

    private long[] toLongArray(List<Long> list)
    {
        long[] array = new long[list.size()];
        for (int  i = 0; i < list.size(); i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    private String[] toStringArray(List<String> list)
    {
        return list.toArray(new String[list.size()]);
    }
}
