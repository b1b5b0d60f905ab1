/*
 * Runs LogMergeJob.main against a local mock backend and checks the archive files it writes, then
 * checks how LogMergeInputSplitBuilder groups realtime files into splits by size.
 */
package com.telriza.hadoop.worker.merge;

import static com.telriza.hadoop.storage.StorageTestUtil.WWW;
import static com.telriza.hadoop.storage.StorageTestUtil.list;
import static com.telriza.hadoop.storage.StorageTestUtil.localConf;
import static com.telriza.hadoop.storage.StorageTestUtil.putRt;
import static com.telriza.hadoop.storage.StorageTestUtil.read;
import static com.telriza.hadoop.storage.StorageTestUtil.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telriza.hadoop.storage.LocalMockStorageBackend;
import com.telriza.hadoop.storage.TDTableDesc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.mapred.InputSplit;
import org.junit.Test;

public class LogMergeJobTest {
	private static final long M = 1325376000L; // 2012-01-01 00:00 UTC
	private static final long H1 = M - 7200, H2 = M - 3600;

	@Test
	public void mergesFilesCreatedInTheHourIntoOneArchiveFilePerTableAndHour() throws Exception {
		Configuration conf = localConf();
		TDTableDesc api = new TDTableDesc("1", "db", "api");
		// The merge hour runs from M to M + 3599. Files created at M and M + 3599 fall inside it,
		// while those at M - 1 and M + 3600 do not, so "before" and "after" must not reach the
		// archive.
		putRt(conf, WWW, M, record(H1 + 1, "w1"), record(H2 + 5, "w3"), record(H1 + 2, "w2"));
		putRt(conf, api, M + 3599, record(H1 + 9, "a1"));
		putRt(conf, WWW, M - 1, record(H1 + 3, "before"));
		putRt(conf, WWW, M + 3600, record(H1 + 4, "after"));

		String ar = conf.get("td.s3.archive.bucket");
		// hadoop.tmp.dir is placed under the buffer directory and is removed afterwards, even when
		// the job throws.
		File tmp = new File(conf.get("td.buffer.dir"), ar);
		try {
			LogMergeJob.main(new String[] {
					"-D", "td.hive.storagebackend.class=" + LocalMockStorageBackend.class.getName(),
					"-D", "td.s3.realtime.bucket=" + conf.get("td.s3.realtime.bucket"),
					"-D", "td.s3.archive.bucket=" + ar,
					"-D", "td.buffer.dir=" + conf.get("td.buffer.dir"),
					"-D", "hadoop.tmp.dir=" + tmp,
					Long.toString(M) });
		} finally {
			FileUtil.fullyDelete(tmp);
		}

		List<String> paths = list(conf, ar, "");
		assertEquals(paths.toString(), 3, paths.size());
		// Each file lands under user/database/table and the hour of its records. H1 + 1 =
		// 1325368801 falls in hour 22 and H2 + 5 = 1325372405 in hour 23, so www's three records
		// are split over two files, while api's one record makes a third.
		String[] dirs = { "1/db/api/2011/12/31/22/", "1/db/www/2011/12/31/22/", "1/db/www/2011/12/31/23/" };
		// Within a file, records come out sorted by time, so w2 follows w1 even though w3 was
		// written between them.
		String[] records = { "[a1@1325368809]", "[w1@1325368801, w2@1325368802]", "[w3@1325372405]" };
		for (int i = 0; i < 3; i++) {
			String p = paths.get(i);
			assertTrue(p, p.matches(dirs[i] + "2012-01-01-00-[0-9a-f]{32}\\.mpc1"));
			assertEquals(records[i], read(conf, ar, p).toString());
		}
	}

	@Test
	public void buildsSplitsOfAboutTotalOverNumSplitsAtLeastMinSize() throws Exception {
		LogMergeInputSplitBuilder b = new LogMergeInputSplitBuilder();
		// Five files of 10 bytes each, 50 bytes in total.
		for (int i = 1; i <= 5; i++) {
			b.addRtFile("f" + i, 10);
		}
		// target 50/2 = 25: a split closes once it passes the target, the rest go last
		assertEquals("[f1 f2 f3, f4 f5]", splits(b.getSplits(2, 0)));
		// a minimum size above the target wins
		assertEquals("[f1 f2 f3 f4, f5]", splits(b.getSplits(5, 35)));
		// target 5 below each file: one file a split
		assertEquals("[f1, f2, f3, f4, f5]", splits(b.getSplits(10, 0)));
		// With no files the builder returns no splits at all, not one empty split.
		assertEquals(0, new LogMergeInputSplitBuilder().getSplits(2, 0).length);
	}

	/**
	 * Renders each split's paths joined by spaces, and checks that the split's length is the sum
	 * of its file sizes.
	 */
	private static String splits(InputSplit[] splits) {
		List<String> got = new ArrayList<String>();
		for (InputSplit s : splits) {
			LogMergeInputSplit ls = (LogMergeInputSplit) s;
			StringBuilder sb = new StringBuilder();
			long size = 0;
			for (int i = 0; i < ls.getCount(); i++) {
				sb.append(i == 0 ? "" : " ").append(ls.getPathAt(i));
				size += ls.getSizeAt(i);
			}
			assertEquals(size, ls.getLength());
			got.add(sb.toString());
		}
		return got.toString();
	}
}
