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
import java.util.Collection;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;
import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.msgpack.unpacker.Unpacker;

public class TailTest {
	private static final long T = 1325376000L; // merge threshold, 2012-01-01 00:00 UTC
	private static final long H = T - 6 * 3600;

	private static List<String> vs(Iterable<Value> records) {
		List<String> got = new ArrayList<String>();
		for (Value v : records) {
			got.add(v.asMapValue().get(ValueFactory.createRawValue("v")).asRawValue().getString());
		}
		return got;
	}

	private static List<String> tail(Configuration conf, long start, long end, int maxNum) throws Exception {
		File out = File.createTempFile("i4-tail", ".msgpack");
		Tail.main(new String[] {
				"-D", "td.hive.storagebackend.class=" + LocalMockStorageBackend.class.getName(),
				"-D", "td.s3.realtime.bucket=" + conf.get("td.s3.realtime.bucket"),
				"-D", "td.s3.archive.bucket=" + conf.get("td.s3.archive.bucket"),
				out.getPath(), "1", "db", "www", Long.toString(start), Long.toString(end),
				Integer.toString(maxNum), Long.toString(T) });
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
		// archive files are read newest hour first, however the storage lists them
		// merged by the threshold: archive files merged up to T, realtime files created before T + 1h
		putAr(conf, WWW, H + 3600, T, record(H + 3601, "a4"));
		putAr(conf, WWW, H, T, record(H + 1, "a1"), record(H + 2, "a2"), record(H + 3, "a3"));
		putAr(conf, WWW, H, T + 3600, record(H + 4, "later-merge"));
		putRt(conf, WWW, T + 3599, record(H + 3602, "merged"));
		putRt(conf, WWW, T + 3600, record(H + 3603, "r1"), record(H + 7200, "out-of-range"));
		assertEquals("[a3, a4, r1]", tail(conf, H, H + 7199, 3).toString());
		assertEquals("[a1, a2, a3, a4, r1]", tail(conf, H, H + 7199, 10).toString());
		assertEquals("[]", tail(conf, H - 3600, H, 3).toString());
	}
}
