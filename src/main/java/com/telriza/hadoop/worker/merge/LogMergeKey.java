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
    private TDTableDesc TDTableDesc;

    private long timeWindow;

    public LogMergeKey()
    {
        this.TDTableDesc = new TDTableDesc();
    }

    public LogMergeKey(TDTableDesc TDTableDesc, long timeWindow)
    {
        this.TDTableDesc = TDTableDesc;
        this.timeWindow = timeWindow;
    }

    public TDTableDesc getTableDesc()
    {
        return TDTableDesc;
    }

    public void setTableDesc(TDTableDesc TDTableDesc)
    {
        this.TDTableDesc = TDTableDesc;
    }

    public long getTimeWindow()
    {
        return timeWindow;
    }

    public void setTimeWindow(long timeWindow)
    {
        this.timeWindow = timeWindow;
    }

    public void write(DataOutput out) throws IOException
    {
        WritableUtils.writeVLong(out, timeWindow);
        TDTableDesc.write(out);
    }

    public void readFields(DataInput in) throws IOException
    {
        timeWindow = WritableUtils.readVLong(in);
        TDTableDesc.readFields(in);
    }

    public int compareTo(LogMergeKey w)
    {
        if (timeWindow != w.timeWindow) {
            return (timeWindow < w.timeWindow ? -1 : 1);
        } else {
            return TDTableDesc.compareTo(w.TDTableDesc);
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
        return timeWindow == ov.timeWindow && TDTableDesc.equals(ov.TDTableDesc);
    }

    @Override
    public int hashCode()
    {
        return (int) (timeWindow ^ (timeWindow >>> 32)) ^ TDTableDesc.hashCode();
    }
}
