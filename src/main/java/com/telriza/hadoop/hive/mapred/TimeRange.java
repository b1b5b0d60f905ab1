package com.telriza.hadoop.hive.mapred;

import com.telriza.hadoop.util.TDUtil;

/**
 * Inclusive range [start, stop] of log time in unix seconds.
 * A range whose start is greater than its stop is empty.
 */
public class TimeRange {
    private final long start;
    private final long stop;

    /** all time */
    public TimeRange() {
        this(0, TDUtil.MAX_LOG_TIME);
    }

    /** from start to 9999-12-31 23:59:59 UTC */
    public TimeRange(long start) {
        this(start, TDUtil.MAX_LOG_TIME);
    }

    public TimeRange(long start, long stop) {
        this.start = start;
        this.stop = stop;
    }

    public long start() {
        return start;
    }

    public long stop() {
        return stop;
    }

    @Override
    public String toString() {
        return "TimeRange[" + start + ", " + stop + "]";
    }
}
