/*
 * Fetches up to maxNum log records of one table whose time lies in [startTime, endTime], first
 * from realtime storage and then from archive storage if still short. The records come back in
 * ascending time order, either as a collection or written to a local msgpack file. Each file's
 * in-range rows go into a temporary buffer, which is sorted and merged into a bounded result that
 * keeps the newest or the oldest records depending on useNewer. An instance is used once, in the
 * order construct, run, shutdown, then read the result.
 */
package com.telriza.hadoop.util;

import com.telriza.hadoop.msgpack.MessagePackFile;
import com.telriza.hadoop.msgpack.MessagePackWritable;
import com.telriza.hadoop.msgpack.io.MultiInputStream;
import com.telriza.hadoop.storage.ListFileCallback;
import com.telriza.hadoop.storage.StorageBackend;
import com.telriza.hadoop.storage.StorageBackendFactory;
import com.telriza.hadoop.storage.TDArchiveStorage;
import com.telriza.hadoop.storage.TDRealtimeStorage;
import com.telriza.hadoop.storage.TDStorage;
import com.telriza.hadoop.storage.TDTableDesc;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.GenericOptionsParser;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;

public class Tail {
    public static final Log LOG = LogFactory.getLog(Tail.class.getName());

    /**
     * Generic Hadoop options are stripped first, so exactly eight positional arguments must
     * remain. The command line always asks for the newest records.
     */
    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();

        GenericOptionsParser op = new GenericOptionsParser(conf, args);
        conf = op.getConfiguration();
        args = op.getRemainingArgs();

        if(args.length != 8) {
            System.out.println("usage: [options] <outputPath> <user> <database> <table> <startTime> <endTime> <maxNum> <mergeThresholdTime>");
            System.exit(1);
        }

        String outpath = args[0];
        String user = args[1];
        String database = args[2];
        String table = args[3];
        long startTime = Long.parseLong(args[4]);
        long endTime = Long.parseLong(args[5]);
        int maxNum = Integer.parseInt(args[6]);
        long mergeThresholdTime = Long.parseLong(args[7]);

        boolean useNewer = true;
        readLogsToFile(outpath, conf, useNewer, user, database, table, startTime, endTime, maxNum, mergeThresholdTime);
    }

    public static Collection<Value> readLogs(
                Configuration conf, boolean useNewer,
                String user, String database, String table,
                long startTime, long endTime,
                int maxNum, long mergeThresholdTime) throws Exception {
        // The backend is shut down even when run fails. The result is then taken from memory,
        // which no longer needs the backend.
        Tail t = new Tail(conf, useNewer, user, database, table,
                startTime, endTime, maxNum, mergeThresholdTime);
        try {
            t.run();
        } finally {
            t.shutdown();
        }
        return t.getResult();
    }

    public static void readLogsToFile(
                String outpath, Configuration conf, boolean useNewer,
                String user, String database, String table,
                long startTime, long endTime,
                int maxNum, long mergeThresholdTime) throws Exception {
        Tail t = new Tail(conf, useNewer, user, database, table,
                startTime, endTime, maxNum, mergeThresholdTime);
        try {
            t.run();
        } finally {
            t.shutdown();
        }
        // The output file is opened only after shutdown. The packer is closed in finally so the
        // stream is flushed and closed even when writing fails.
        Packer pk = new MessagePack().createPacker(
                new BufferedOutputStream(
                    new FileOutputStream(new File(outpath))));
        try {
            writeEntries(pk, t.resultBuffer, t.resultFilled);
        } finally {
            pk.close();
        }
    }

    /**
     * Each record is rewritten as a map without its nil-valued entries. The counting pass comes
     * first because a msgpack map header needs its entry count before any entry; for example {a:1,
     * b:nil, c:2} is written as a two-entry map.
     */
    private static void writeEntries(Packer pk, Entry[] entries, int length) throws IOException {
        for (int i = 0; i < length; i++) {
            MapValue map = entries[i].data.asMapValue();
            Value[] kvs = map.getKeyValueArray();

            int len = 0;
            for (int j = 0; j < kvs.length; j += 2) {
                Value v = kvs[j+1];
                if (!v.isNilValue()) {
                    len += 1;
                }
            }

            pk.writeMapBegin(len);
            {
                for (int j = 0; j < kvs.length; j += 2) {
                    Value k = kvs[j];
                    Value v = kvs[j+1];
                    if (!v.isNilValue()) {
                        k.writeTo(pk);
                        v.writeTo(pk);
                    }
                }
            }
            pk.writeMapEnd();
        }
    }


    private class Entry {
        long time;
        Value data;
        Entry(long time, Value data) {
            this.time = time;
            this.data = data;
        }
    }

    /**
     * Orders entries by ascending time. Arrays.sort on objects is stable, so entries with equal
     * times keep their read order.
     */
    private class EntryComparator implements Comparator<Entry> {
        public int compare(Entry a, Entry b) {
            if (a.time == b.time) {
                return 0;
            }
            return a.time < b.time ? -1 : 1;
        }
    }


        private Configuration conf;
        private boolean useNewer;
        private TDTableDesc tableDesc;
        private long startTime;
        private long endTime;
        private int maxNum;
        private long mergeThresholdTime;

        private StorageBackend sb;
        private TDRealtimeStorage rt;
        private TDArchiveStorage ar;

        /**
         * AR_LIST_WINDOW is one day, the span of one archive listing. REWIND_LIMIT caps both the
         * buffer wraps in readRows and the number of archive windows listed.
         */
        public static final long AR_LIST_WINDOW = 24 * 3600L; // seconds
        public static final int MAX_LISTING = 10;
        public static final int REWIND_LIMIT = 10;


        /**
         * Each of these arrays has maxNum slots. tempBuffer takes one file's rows, and the first
         * resultFilled entries of resultBuffer stay sorted by ascending time. mergeBuffer is
         * scratch space that is swapped with resultBuffer after each merge.
         */
        private Entry[] tempBuffer;
        private Entry[] mergeBuffer;
        private Entry[] resultBuffer;
        private int resultFilled;

    private Tail(
                Configuration conf, boolean useNewer,
                String user, String database, String table,
                long startTime, long endTime,
                int maxNum, long mergeThresholdTime) throws IOException {
        this.conf = conf;
        this.useNewer = useNewer;
        this.tableDesc = new TDTableDesc(user, database, table);
        this.startTime = startTime;
        this.endTime = endTime;
        this.maxNum = maxNum;
        this.mergeThresholdTime = mergeThresholdTime;

        this.sb = StorageBackendFactory.create(conf);
        this.rt = new TDRealtimeStorage(sb, conf);
        this.ar = new TDArchiveStorage(sb, conf);

        this.tempBuffer = new Entry[maxNum];
        this.resultBuffer = new Entry[maxNum];
        this.mergeBuffer = new Entry[maxNum];
        this.resultFilled = 0;
    }

    public void shutdown() throws IOException {
        sb.shutdown();
    }

    /**
     * An empty range reads nothing. The archive is read only when realtime files did not supply
     * maxNum records.
     */
    public void run() throws IOException {
        LOG.info("reading logs num="+maxNum+" start="+startTime+" stop="+endTime);

        if (startTime > endTime) {
            return;
        }

        getRtRecords();

        if (resultFilled < maxNum) {
            getArRecords();
        }
    }

    public Collection<Value> getResult() {
        List<Value> result = new ArrayList<Value>(resultFilled);
        for (int i=0; i < resultFilled; i++) {
            result.add(resultBuffer[i].data);
        }
        return result;
    }

    /**
     * Reads each path as it is listed. Once enough records are held, finished is set and every
     * later path is ignored, though the listing itself continues. finished is never reset, so a
     * reused instance stays finished.
     */
    private class ReadRowsCallback implements ListFileCallback {
        protected TDStorage s;
        protected boolean finished;

        public ReadRowsCallback(TDStorage s) {
            this.s = s;
        }

        public void run(String path, long size) throws IOException {
            if (!finished) {
                readRows(path, s);
                if (enough()) {
                    finished = true;
                }
            }
        }
    }

    /**
     * Collects listed paths, and finish reads them in reverse listing order, stopping once enough
     * records are held. clear must run before another listing so earlier paths are not read again.
     */
    private class ReversedReadRowsCallback implements ListFileCallback {
        protected TDStorage s;
        protected List<String> pool;

        public ReversedReadRowsCallback(TDStorage s) {
            this.s = s;
            this.pool = new ArrayList<String>();
        }

        public void run(String path, long size) {
            pool.add(path);
        }

        public void finish() throws IOException {
            for (int i = pool.size()-1; i >= 0; i--) {
                readRows(pool.get(i), s);
                if (enough()) {
                    return;
                }
            }
        }

        public void clear() {
            pool.clear();
        }
    }

    /**
     * Realtime files are listed by endTime and the merge threshold only; startTime is applied when
     * readRows filters rows.
     */
    private void getRtRecords() throws IOException {
        // |--------------------------|
        // +----------+ +----------+ ++
        // |r0        | |r1        | |r2
        // |----------| |----------| |-|
        if (useNewer) {
            ReversedReadRowsCallback cb = new ReversedReadRowsCallback(rt);
            rt.listQueryTargetFiles(tableDesc, endTime, mergeThresholdTime, cb);
            cb.finish();
        } else {
            ReadRowsCallback cb = new ReadRowsCallback(rt);
            rt.listQueryTargetFiles(tableDesc, endTime, mergeThresholdTime, cb);
        }
    }

    private void getArRecords() throws IOException {
        int loop = 0;

        // max => e/w * w
        // min => s/w * w
        //
        // round endTime into windowTime width.
        long roundEndTime = ((endTime + TDUtil.LOG_MERGE_WINDOW - 1) / TDUtil.LOG_MERGE_WINDOW) * TDUtil.LOG_MERGE_WINDOW;

        if (useNewer) {
            // |----------------|----------------|
            // +-------------+ +-+ +-------------+
            long searchStop = roundEndTime;
            // the listing includes the hours of both ends: a window is 24 hours, not 25
            long searchStart = searchStop - AR_LIST_WINDOW + TDUtil.LOG_MERGE_WINDOW;
            ReversedReadRowsCallback cb = new ReversedReadRowsCallback(ar);

            // Steps back one day at a time, for at most REWIND_LIMIT windows, while the hour
            // starting at searchStop still reaches startTime. With roundEndTime 180000 the windows
            // are [97200, 180000], then [10800, 93600].
            while (searchStop + TDUtil.LOG_MERGE_WINDOW > startTime && loop < REWIND_LIMIT) {
                cb.clear();
                ar.listQueryTargetFiles(tableDesc, searchStart, searchStop, mergeThresholdTime, cb);
                cb.finish();
                if (enough()) {
                    return;
                }
                searchStop -= AR_LIST_WINDOW;
                searchStart -= AR_LIST_WINDOW;
                loop++;
            }

        } else {
            // |----------------|----------------|
            // +-----------------+
            // +-----------------+
            long searchStart = startTime;
            // the listing includes the hours of both ends: a window is 24 hours, not 25
            long searchStop = startTime + AR_LIST_WINDOW - TDUtil.LOG_MERGE_WINDOW;
            // One callback serves every window, so after it finishes, later windows are listed but
            // not read; the enough check ends the loop. With startTime 3600 the windows are [3600,
            // 86400], then [90000, 172800].
            ReadRowsCallback cb = new ReadRowsCallback(ar);

            // while the first hour of the window is not after the hour of endTime
            while ((searchStart / TDUtil.LOG_MERGE_WINDOW) * TDUtil.LOG_MERGE_WINDOW <= endTime && loop < REWIND_LIMIT) {
                ar.listQueryTargetFiles(tableDesc, searchStart, searchStop, mergeThresholdTime, cb);
                if (enough()) {
                    return;
                }
                searchStop += AR_LIST_WINDOW;
                searchStart += AR_LIST_WINDOW;
                loop++;
            }
        }
    }

    /**
     * The reader is closed in finally even if a row fails to parse.
     */
    private void readRows(String path, TDStorage s) throws IOException {
        MultiInputStream is = s.open(path);
        MessagePackFile.Reader r = MessagePackFile.createReader(conf, is);
        try {
            readRows(r);
        } finally{
            r.close();
        }
    }

    /**
     * Keeps only in-range rows. In oldest mode, reading stops when tempBuffer first fills, so a
     * file gives its first maxNum in-range rows. In newest mode the index wraps to 0 and later
     * rows overwrite earlier slots, so the buffer holds the last maxNum in-range rows read.
     * Reading stops after REWIND_LIMIT wraps, leaving the rest of the file unread.
     */
    private void readRows(MessagePackFile.Reader r) throws IOException {
        int rewindCount = 0;
        int i = 0;
        MessagePackWritable v = new MessagePackWritable();
        while (true) {
            if (!r.next(v)) {
                break;
            }
            Value data = v.get();
            long time = TDUtil.getTimeFieldFromLogRecord(data);
            if (!checkTime(time)) {
                continue;
            }

            tempBuffer[i++] = new Entry(time, data);

            if (i == tempBuffer.length) {
                if (!useNewer || ++rewindCount > REWIND_LIMIT)  {
                    break;
                }
                i = 0;
            }
        }

        // After a wrap every slot holds a row, so the whole buffer is merged. For example, with
        // maxNum 4 and six rows in newest mode, slots hold rows 5, 6, 3 and 4, and all four are
        // merged.
        if (rewindCount > 0) {
            mergeBuffer(tempBuffer, tempBuffer.length);
        } else if (i > 0) {
            mergeBuffer(tempBuffer, i);
        }
    }

    private boolean checkTime(long time) {
        return startTime <= time && time <= endTime;
    }

    /**
     * Keeps at most maxNum entries. Newest mode fills from the top, taking the larger time and the
     * new entry on ties, so the largest times survive. Oldest mode fills from the bottom, taking
     * the smaller time and the result entry on ties. With maxNum 3, result [5, 8, 9] and new rows
     * [7, 10], newest mode gives [8, 9, 10] and oldest mode gives [5, 7, 8].
     */
    private void mergeBuffer(Entry[] tempBuffer, int tempFilled) {
        Arrays.sort(tempBuffer, 0, tempFilled, new EntryComparator());

        int goalSize = tempFilled + resultFilled;
        if (goalSize > maxNum) {
            goalSize = maxNum;
        }

        // goalSize = min(maxNum, tempBuffer.filled + resultBuffer.filled)
        // mergeBuffer[0..goalSize] = merge(tempBuffer[0..tempBuffer.filled) + resultBuffer[0..resultBuffer.filled])

        if (useNewer) {
            int ti = tempFilled-1;
            int ri = resultFilled-1;
            for (int i = goalSize-1; 0 <= i; i--) {
                Entry e;
                if (0 <= ti) {
                    if (0 <= ri) {
                        if (tempBuffer[ti].time < resultBuffer[ri].time) {
                            e = resultBuffer[ri--];
                        } else {
                            e = tempBuffer[ti--];
                        }
                    } else {
                        e = tempBuffer[ti--];
                    }
                } else {
                    if (0 <= ri) {
                        e = resultBuffer[ri--];
                    } else {
                        break;
                    }
                }
                mergeBuffer[i] = e;
            }

        } else {
            int ti = 0;
            int ri = 0;
            for (int i = 0; i < goalSize; i++) {
                Entry e;
                if (ti < tempFilled) {
                    if (ri < resultFilled) {
                        if (tempBuffer[ti].time < resultBuffer[ri].time) {
                            e = tempBuffer[ti++];
                        } else {
                            e = resultBuffer[ri++];
                        }
                    } else {
                        e = tempBuffer[ti++];
                    }
                } else {
                    if (ri < resultFilled) {
                        e = resultBuffer[ri++];
                    } else {
                        break;
                    }
                }
                mergeBuffer[i] = e;
            }
        }

        {
            // Swapping avoids copying. The two arrays must stay distinct, because the merge reads
            // resultBuffer while writing mergeBuffer.
            Entry[] nextMergeBuffer = resultBuffer;
            resultBuffer = mergeBuffer;
            resultFilled = goalSize;
            mergeBuffer = nextMergeBuffer;
        }
    }

    /**
     * mergeBuffer caps resultFilled at maxNum, so this is true exactly when the result is full.
     */
    private boolean enough() {
        return resultFilled >= maxNum;
    }
}
