package com.telriza.hadoop.util;

import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.Reporter;

/**
 * Reporter used outside of a task (e.g. in getSplits or in a worker process):
 * keeps counters in memory so that they can be reported afterwards.
 */
public class MemoryReporter implements Reporter {
    // Counters is synchronized by itself
    private final Counters counters = new Counters();

    public Counters getCounters() {
        return counters;
    }

    public Counters.Counter getCounter(Enum<?> name) {
        return counters.findCounter(name);
    }

    public Counters.Counter getCounter(String group, String name) {
        return counters.findCounter(group, name);
    }

    public void incrCounter(Enum<?> key, long amount) {
        counters.incrCounter(key, amount);
    }

    public void incrCounter(String group, String counter, long amount) {
        counters.incrCounter(group, counter, amount);
    }

    public void setStatus(String status) {
    }

    public void progress() {
    }

    public float getProgress() {
        return 0.0f;
    }

    public InputSplit getInputSplit() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("MemoryReporter has no input");
    }
}
