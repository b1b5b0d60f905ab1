/*
 * Puts four realtime files whose creation times straddle threshold t and runs CleanupWorker at t
 * while a log4j appender collects its rendered messages. The test checks that only the two files
 * created before t are logged, each as "dry-run: <path>", and that the bucket listing is unchanged
 * afterwards.
 */
package com.telriza.hadoop.worker.cleanup;

import static com.telriza.hadoop.storage.StorageTestUtil.WWW;
import static com.telriza.hadoop.storage.StorageTestUtil.list;
import static com.telriza.hadoop.storage.StorageTestUtil.localConf;
import static com.telriza.hadoop.storage.StorageTestUtil.putRt;
import static com.telriza.hadoop.storage.StorageTestUtil.record;
import static org.junit.Assert.assertEquals;

import com.telriza.hadoop.storage.LocalMockStorageBackend;
import com.telriza.hadoop.storage.TDRealtimeStorage;
import com.telriza.hadoop.storage.TDTableDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class CleanupWorkerTest {
	@Test
	public void logsRealtimeFilesCreatedBeforeTheThresholdAndDeletesNothing() throws Exception {
		Configuration conf = localConf();
		long t = 1325376000L;
		// t-7200 (www) and t-1 (api) are created before t; the files created at t and t+3600 are
		// not.
		putRt(conf, WWW, t - 7200, record(1, "a"));
		putRt(conf, new TDTableDesc("1", "db", "api"), t - 1, record(2, "b"));
		putRt(conf, WWW, t, record(3, "c"));
		putRt(conf, WWW, t + 3600, record(4, "d"));
		String rt = conf.get("td.s3.realtime.bucket");
		// Sorted, "api" comes before "www", and www keys order by creation time, so entries 0 and
		// 1 are the t-1 and t-7200 files.
		List<String> all = list(conf, rt, "");

		final List<String> logged = new ArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				logged.add(e.getRenderedMessage());
			}
			public void close() { }
			public boolean requiresLayout() { return false; }
		};
		// The appender is attached to the logger named after CleanupWorker and removed in the
		// finally, so later tests do not collect into it.
		Logger.getLogger(CleanupWorker.class.getName()).addAppender(appender);
		try {
			new CleanupWorker(conf, new TDRealtimeStorage(new LocalMockStorageBackend(conf, null), conf), t).run();
		} finally {
			Logger.getLogger(CleanupWorker.class.getName()).removeAppender(appender);
		}
		// Sorting makes the check independent of the order the worker visits files.
		Collections.sort(logged);
		assertEquals("[dry-run: " + all.get(0) + ", dry-run: " + all.get(1) + "]", logged.toString());
		assertEquals(all, list(conf, rt, ""));
	}
}
