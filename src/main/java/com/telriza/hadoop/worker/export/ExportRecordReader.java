/*
 * Adapts a MessagePack file reader to the old Hadoop record reader interface. Every record is
 * tagged with one table descriptor, built once from the job configuration.
 */
package com.telriza.hadoop.worker.export;

import com.telriza.hadoop.msgpack.MessagePackFile;
import com.telriza.hadoop.msgpack.MessagePackWritable;
import com.telriza.hadoop.storage.TDTableDesc;
import com.telriza.hadoop.util.TDUtil;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.RecordReader;

public class ExportRecordReader
        implements RecordReader<ExportKey, MessagePackWritable> {

    private MessagePackFile.Reader in;
    private TDTableDesc tableDesc;

    public ExportRecordReader(Configuration conf, MessagePackFile.Reader in) throws IOException {
        this.in = in;
        String userId = TDUtil.getUserId(conf);
        String databaseName = TDUtil.getDatabaseName(conf);
        String tableName = TDUtil.getTableName(conf);
        this.tableDesc = new TDTableDesc(userId, databaseName, tableName);
    }

    @Override
    public boolean next(ExportKey key, MessagePackWritable value) throws IOException {
        if (in.next(value)) {
            // Only the descriptor is set. The key's time window keeps whatever value it held, 0
            // for keys from createKey, and the mapper computes the window from each record.
            key.setTableDesc(tableDesc);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public ExportKey createKey() {
        return new ExportKey();
    }

    @Override
    public MessagePackWritable createValue() {
        return new MessagePackWritable();
    }

    @Override
    public long getPos() throws IOException {
        return in.getPos();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    @Override
    public float getProgress() throws IOException {
        // Progress is position divided by size, 0 for an empty source and capped at 1; for
        // example, position 150 of size 100 reports 1.0.
        float progress = in.getSize() == 0 ? 0.0f : (float) in.getPos() / in.getSize();
        return Math.min(1.0f, progress);
    }
}
