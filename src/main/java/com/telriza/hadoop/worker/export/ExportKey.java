/*
 * Map output key that pairs a table descriptor with a time window. It is serialized for the
 * shuffle and sorts by window first, then by table.
 */
package com.telriza.hadoop.worker.export;

import com.telriza.hadoop.storage.TDTableDesc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableUtils;

public class ExportKey implements WritableComparable<ExportKey> {
    private TDTableDesc tableDesc;
    private long timeWindow;

    /**
     * No-argument form used when Hadoop creates keys to deserialize into; readFields fills the
     * empty descriptor in place.
     */
    public ExportKey() {
        this.tableDesc = new TDTableDesc();
    }

    public ExportKey(TDTableDesc tableDesc, long timeWindow) {
        this.tableDesc = tableDesc;
        this.timeWindow = timeWindow;
    }

    public TDTableDesc getTableDesc() {
        return tableDesc;
    }

    public void setTableDesc(TDTableDesc tableDesc) {
        this.tableDesc = tableDesc;
    }

    public long getTimeWindow() {
        return timeWindow;
    }

    public void setTimeWindow(long timeWindow) {
        this.timeWindow = timeWindow;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // The field order here must match readFields: the window as a variable-length long, then
        // the descriptor.
        WritableUtils.writeVLong(out, timeWindow);
        this.tableDesc.write(out);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        this.timeWindow = WritableUtils.readVLong(in);
        this.tableDesc.readFields(in);
    }


    @Override
	public int compareTo(ExportKey w) {
		// Keys sort by time window, and only keys in the same window fall back to descriptor
		// order, so a reducer receives its windows in ascending order.
		if (this.timeWindow != w.timeWindow) {
			return this.timeWindow < w.timeWindow ? -1 : 1;
		} else {
			return this.tableDesc.compareTo(w.tableDesc);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof ExportKey)) {
			return false;
		}

		ExportKey ov = (ExportKey) o;
		return this.timeWindow == ov.timeWindow &&
				this.tableDesc.equals(ov.tableDesc);
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit window into 32 bits the same way Long.hashCode does, then mixes in the
		// descriptor hash, covering the same fields that equals compares.
		return (int)(this.timeWindow ^ (this.timeWindow >>> 32)) ^ this.tableDesc.hashCode();
	}

	@Override
	public String toString() {
		return String.format("ExportKey{desc=%s,twin=%d}", this.tableDesc, this.timeWindow);
	}
}
