package com.telriza.hadoop.util;

import static com.telriza.hadoop.storage.StorageTestUtil.WWW;
import static com.telriza.hadoop.storage.StorageTestUtil.localConf;
import static com.telriza.hadoop.storage.StorageTestUtil.putAr;
import static com.telriza.hadoop.storage.StorageTestUtil.putRt;
import static com.telriza.hadoop.storage.StorageTestUtil.record;
import static org.junit.Assert.assertEquals;

import com.telriza.hadoop.storage.LocalMockStorageBackend;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;
import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.msgpack.unpacker.Unpacker;

public class TailTest {
	private static final long T = 1325376000L; // merge threshold, 2012-01-01 00:00 UTC
	/**
	 * H is 2011-12-31 18:00 UTC, six hours before the threshold.
	 */
	private static final long H = T - 6 * 3600;

	private static List<String> vs(Iterable<Value> records) {
		List<String> got = new ArrayList<String>();
		for (Value v : records) {
			got.add(v.asMapValue().get(ValueFactory.createRawValue("v")).asRawValue().getString());
		}
		return got;
	}

	/**
	 * Arguments after the options are output, user, db, table, start, end, maxNum and threshold.
	 */
	private static List<String> tail(Configuration conf, long start, long end, int maxNum) throws Exception {
		File out = File.createTempFile("tail", ".msgpack");
		Tail.main(new String[] {
				"-D", "td.hive.storagebackend.class=" + LocalMockStorageBackend.class.getName(),
				"-D", "td.s3.realtime.bucket=" + conf.get("td.s3.realtime.bucket"),
				"-D", "td.s3.archive.bucket=" + conf.get("td.s3.archive.bucket"),
				out.getPath(), "1", "db", "www", Long.toString(start), Long.toString(end),
				Integer.toString(maxNum), Long.toString(T) });
		// The output is a plain msgpack stream, read until it ends.
		Unpacker u = new MessagePack().createUnpacker(new FileInputStream(out));
		try {
			return vs(u);
		} finally {
			u.close();
			out.delete();
		}
	}

	@Test
	public void writesNewestRecordsOfTheRangeFromRealtimeAndArchiveFiles() throws Exception {
		Configuration conf = localConf();
		// merged by the threshold: archive files merged up to T, realtime files created before T + 1h;
		// archive files are read newest hour first, in whatever order they were put
		putAr(conf, WWW, H + 3600, T, record(H + 3601, "a4"));
		// Put after the later hour, so the result order does not come from put order.
		putAr(conf, WWW, H, T, record(H + 1, "a1"), record(H + 2, "a2"), record(H + 3, "a3"));
		// Merged at T + 3600, after the threshold T, so "later-merge" is never read.
		putAr(conf, WWW, H, T + 3600, record(H + 4, "later-merge"));
		// Created before T + 1h, so it counts as merged and is skipped.
		putRt(conf, WWW, T + 3599, record(H + 3602, "merged"));
		// Created at T + 3600, so it is read. Its second record (H + 7200) is past the end H +
		// 7199.
		putRt(conf, WWW, T + 3600, record(H + 3603, "r1"), record(H + 7200, "out-of-range"));
		// Keeps the three newest in range, a3 (H + 3), a4 (H + 3601) and r1 (H + 3603), written
		// oldest first.
		assertEquals("[a3, a4, r1]", tail(conf, H, H + 7199, 3).toString());
		assertEquals("[a1, a2, a3, a4, r1]", tail(conf, H, H + 7199, 10).toString());
		// Every record is after H, so a range ending at H is empty.
		assertEquals("[]", tail(conf, H - 3600, H, 3).toString());
		// buckets that nothing was put in yet
		assertEquals("[]", tail(localConf(), H, H + 7199, 3).toString());
	}

	@Test
	public void mergesFilesNewestFirstAndReadsEachArchiveHourOnce() throws Exception {
		Configuration conf = localConf();
		// realtime files, newest created first; records interleave across files
		putRt(conf, WWW, T + 7200, record(H + 10, "r10"), record(H + 30, "r30"));
		putRt(conf, WWW, T + 7201, record(H + 20, "r20"), record(H + 40, "r40"));
		putRt(conf, WWW, T + 7202, record(H + 50, "r50"), record(H + 60, "r60"), record(H + 70, "r70"));
		// r50, r60 and r70 are the newest three, and all come from the third file.
		assertEquals("[r50, r60, r70]", vs(Tail.readLogs(conf, true, "1", "db", "www", H, H + 99, 3, T)).toString());
		// End H + 65 drops r70. The five newest, r20 to r60, are drawn from all three files.
		assertEquals("[r20, r30, r40, r50, r60]", vs(Tail.readLogs(conf, true, "1", "db", "www", H, H + 65, 5, T)).toString());
		// a file of more records than asked keeps its last ones
		assertEquals("[r60, r70]", vs(Tail.readLogs(conf, true, "1", "db", "www", H + 50, H + 99, 2, T)).toString());

		// archive files are listed back from the end a day at a time: the hour a day
		// before the end is read once, also when the range starts inside it
		Configuration ar = localConf();
		// end is 19:00. The files lie a day before it, an hour before it and at it.
		long end = H + 3600;
		putAr(ar, WWW, end - 86400, T, record(end - 86400 + 60, "d1"));
		putAr(ar, WWW, end - 3600, T, record(end - 3600, "d0"));
		putAr(ar, WWW, end, T, record(end, "end"));
		// The hour end - 86400 lies on the edge of two day windows counted back from end, yet d1
		// appears once.
		assertEquals("[d1, d0, end]", vs(Tail.readLogs(ar, true, "1", "db", "www", end - 2 * 86400, end, 10, T)).toString());
		// The start falls 30 s into d1's hour, and d1 at +60 is still in range.
		assertEquals("[d1, d0, end]", vs(Tail.readLogs(ar, true, "1", "db", "www", end - 86400 + 30, end, 10, T)).toString());
		// oldest first, a day at a time from the start: each hour once too
		assertEquals("[d1, d0, end]", vs(Tail.readLogs(ar, false, "1", "db", "www", end - 2 * 86400, end, 10, T)).toString());
	}
}
