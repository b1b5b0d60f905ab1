/*
 * Runs the log merge job over two realtime files and captures the fluent-logger events it sends.
 * It does this by naming CapturingSender as the sender class, which records each event as "tag
 * {sorted data}" in a shared list. The test builds one expected output event from each archive
 * file the job wrote and compares them with the captured output events, then checks the counters
 * event. The sender property is set, and loggers closed, only around the job run, so other tests
 * keep the default sender.
 */
package com.telriza.hadoop.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telriza.hadoop.msgpack.MessagePackColumnarFile;
import com.telriza.hadoop.msgpack.MessagePackFile;
import com.telriza.hadoop.storage.ListFileCallback;
import com.telriza.hadoop.storage.LocalMockStorageBackend;
import com.telriza.hadoop.storage.StorageBackend;
import com.telriza.hadoop.storage.TDRealtimeStorage;
import com.telriza.hadoop.storage.TDTableDesc;
import com.telriza.hadoop.worker.merge.LogMergeJob;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.fluentd.logger.Config;
import org.fluentd.logger.FluentLogger;
import org.fluentd.logger.sender.Sender;
import org.junit.Test;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

public class EventReportsTest {
	/**
	 * Static because FluentLogger creates the sender itself and the test has no handle on it;
	 * synchronized so emits from any thread add safely.
	 */
	static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	// FluentLogger makes the named sender with (host, port, timeout, bufferCapacity)
	public static class CapturingSender implements Sender {
		/**
		 * This constructor shape is what FluentLogger calls; the arguments are ignored.
		 */
		public CapturingSender(String host, int port, int timeout, int bufferCapacity) {
		}

		public boolean emit(String tag, Map<String, Object> data) {
			return emit(tag, System.currentTimeMillis() / 1000, data);
		}

		public boolean emit(String tag, long timestamp, Map<String, Object> data) {
			// The TreeMap sorts the keys, so an event prints deterministically as
			// "worker.merge.output {database=db, size=..., table=a, time=..., user=u}".
			events.add(tag + " " + new TreeMap<String, Object>(data));
			return true;
		}

		public void flush() {
		}

		public byte[] getBuffer() {
			return new byte[0];
		}

		public void close() {
		}
	}

	@Test
	public void mergeJobReportsEachArchiveFileAndItsCounters() throws Exception {
		String run = UUID.randomUUID().toString().substring(0, 8);
		Configuration conf = new Configuration();
		conf.set("td.s3.realtime.bucket", "rt-" + run);
		StorageBackend sb = new LocalMockStorageBackend(conf, null);
		TDRealtimeStorage rt = new TDRealtimeStorage(sb, conf);
		// mergeTime is h0 plus 86400 seconds.
		long mergeTime = 1325462400L;
		long h0 = 1325376000L;
		String[] tables = { "a", "b" };
		for (int i = 0; i < tables.length; i++) {
			MessagePackColumnarFile.Writer w = new MessagePackColumnarFile.Writer(conf,
					new File(System.getProperty("java.io.tmpdir")), MessagePackFile.CompressionType.GZIP);
			// The loop runs i*3+2 times: table a gets 2 records (h0, h0+1200), all in hour 0.
			// Table b gets 5 records (h0 to h0+4800 in 1200 s steps), spanning hours 0 and 1. That
			// makes 7 input records in total.
			for (int n = 0; n <= i * 3 + 1; n++) {
				w.write(ValueFactory.createMapValue(new Value[] {
						ValueFactory.createRawValue("time"), ValueFactory.createIntegerValue(h0 + n * 1200),
						ValueFactory.createRawValue("v"), ValueFactory.createIntegerValue(n) }));
			}
			w.finish();
			// Created at mergeTime+60, inside the hour that starts at mergeTime, so both files are
			// merge targets.
			rt.put(w.openInputStream(), w.getSize(), new TDTableDesc("u", "db", tables[i]), h0, mergeTime + 60, "ck", "mpc1");
			w.close();
		}

		events.clear();
		// loggers are kept by tag prefix: drop those of earlier tests so that new ones take the named sender
		FluentLogger.close();
		// FluentLogger reads this system property to choose the sender class for loggers it
		// creates after the close above.
		System.setProperty(Config.FLUENT_SENDER_CLASS, CapturingSender.class.getName());
		try {
			LogMergeJob.main(new String[] {
					"-D", "td.hive.storagebackend.class=" + LocalMockStorageBackend.class.getName(),
					"-D", "td.s3.realtime.bucket=rt-" + run, "-D", "td.s3.archive.bucket=ar-" + run,
					"-D", "td.buffer.dir=" + System.getProperty("java.io.tmpdir"),
					"-D", "td.worker.job.id=j1", "" + mergeTime });
		} finally {
			// Cleared and closed in the finally, so loggers made later do not keep the capturing
			// sender even when the job throws.
			System.clearProperty(Config.FLUENT_SENDER_CLASS);
			FluentLogger.close();
		}

		final List<String> files = new ArrayList<String>();
		sb.listFilesByPrefix("ar-" + run, "", new ListFileCallback() {
			public void run(String path, long size) {
				// Each archive key is user/db/table/..., so segment 2 is the table, and each
				// expected event carries the file's stored size and mergeTime.
				files.add("worker.merge.output {database=db, size=" + size + ", table=" + path.split("/")[2]
						+ ", time=" + 1325462400L + ", user=u}");
			}
		});
		List<String> outputs = new ArrayList<String>();
		String counters = null;
		for (String e : events) {
			if (e.startsWith("worker.merge.output ")) {
				outputs.add(e);
			} else if (e.startsWith("worker.mr.counters ")) {
				// If several counters events arrive, only the last one is kept.
				counters = e;
			}
		}
		Collections.sort(files);
		Collections.sort(outputs);
		// Table a gives 1 archive file and table b gives 2, one per record hour.
		assertEquals(3, files.size()); // a: hour 0; b: hours 0 and 1
		assertEquals(files, outputs);
		assertTrue(counters, counters.contains("action=merge") && counters.contains("job_id=j1")
				&& counters.contains("map_input_records=7"));
	}
}
