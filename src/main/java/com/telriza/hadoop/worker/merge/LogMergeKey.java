/*
 * Map output key of the merge job: a table description plus the start of a time window, serialized
 * with Hadoop's Writable encoding. Keys are ordered by window, then table, and hashed so that the
 * Map's buffer and hash partitioning group records of the same table and window.
 */
package com.telriza.hadoop.worker.merge;

import com.telriza.hadoop.storage.TDTableDesc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableUtils;

public class LogMergeKey
    implements WritableComparable<LogMergeKey>
{
    private TDTableDesc tableDesc;

    private long timeWindow;

    /**
     * The empty description gives readFields an object to fill in place.
     */
    public LogMergeKey()
    {
        this.tableDesc = new TDTableDesc();
    }

    public LogMergeKey(TDTableDesc tableDesc, long timeWindow)
    {
        this.tableDesc = tableDesc;
        this.timeWindow = timeWindow;
    }

    public TDTableDesc getTableDesc()
    {
        return tableDesc;
    }

    public void setTableDesc(TDTableDesc tableDesc)
    {
        this.tableDesc = tableDesc;
    }

    public long getTimeWindow()
    {
        return timeWindow;
    }

    public void setTimeWindow(long timeWindow)
    {
        this.timeWindow = timeWindow;
    }

    /**
     * The window is written first as a variable-length long, then the description; readFields
     * reads in the same order.
     */
    public void write(DataOutput out) throws IOException
    {
        WritableUtils.writeVLong(out, timeWindow);
        tableDesc.write(out);
    }

    public void readFields(DataInput in) throws IOException
    {
        timeWindow = WritableUtils.readVLong(in);
        tableDesc.readFields(in);
    }

    /**
     * Sorts by window first, comparing rather than subtracting so large values cannot overflow,
     * and only then by table, so each reducer receives keys in ascending window order.
     */
    public int compareTo(LogMergeKey w)
    {
        if (timeWindow != w.timeWindow) {
            return (timeWindow < w.timeWindow ? -1 : 1);
        } else {
            return tableDesc.compareTo(w.tableDesc);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LogMergeKey)) {
            return false;
        }
        LogMergeKey ov = (LogMergeKey) o;
        return timeWindow == ov.timeWindow && tableDesc.equals(ov.tableDesc);
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit window into 32 bits the way Long.hashCode does and XORs in the
        // description's hash, using the same two fields as equals.
        return (int) (timeWindow ^ (timeWindow >>> 32)) ^ tableDesc.hashCode();
    }
}
