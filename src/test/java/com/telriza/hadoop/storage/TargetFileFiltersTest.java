/*
 * Puts empty objects under hand-written keys into the realtime and archive buckets and checks
 * which keys the storage list methods pass to a callback. The callback cuts each path down to its
 * last two segments and collects it. take then returns the collected list and clears it, so each
 * assertion sees only the listing just before it.
 */
package com.telriza.hadoop.storage;

import static com.telriza.hadoop.storage.StorageTestUtil.WWW;
import static com.telriza.hadoop.storage.StorageTestUtil.localConf;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.Before;
import org.junit.Test;

public class TargetFileFiltersTest {
	private static final long M = 1325376000L; // 2012-01-01 00:00 UTC

	private Configuration conf;
	private StorageBackend sb;
	private List<String> got = new ArrayList<String>();
	private ListFileCallback collect = new ListFileCallback() {
		public void run(String path, long size) {
			// Keeps the last two path segments, e.g. "rt/1/db/www/a.mpc1" becomes "www/a.mpc1" and
			// ".../2011/12/31/22/2012-01-01-00-h.mpc1" becomes "22/2012-01-01-00-h.mpc1".
			got.add(path.replaceAll("^.*/([^/]*/[^/]*)$", "$1"));
		}
	};

	@Before
	public void setUp() {
		conf = localConf();
		sb = new LocalMockStorageBackend(conf, null);
	}

	private void put(String bucket, String... keys) throws Exception {
		for (String key : keys) {
			// bucket is a configuration key, resolved here to this run's bucket name; the objects
			// are empty because only their keys are selected on.
			sb.put(conf.get(bucket), key, new ByteArrayInputStream(new byte[0]), 0);
		}
	}

	private String take() {
		String s = got.toString();
		got.clear();
		return s;
	}

	@Test
	public void selectsRealtimeFilesByCreationAndFirstTime() throws Exception {
		// rt/<user>/<db>/<table>/<creation time>.<first record time>.<ckuniq>.<format>
		put("td.s3.realtime.bucket",
				"rt/1/db/www/2011-12-31-23-59-59.2011-12-31-00-00-00.c1.mpc1",
				"rt/1/db/www/2012-01-01-00-00-00.2011-12-31-10-00-00.c2.mpc1",
				"rt/1/db/www/2012-01-01-00-59-59.2012-01-01-00-30-00.c3.mpc1",
				"rt/1/db/www/2012-01-01-01-00-00.2012-01-01-00-00-01.c4.mpc1",
				"rt/1/db/api/2012-01-01-00-10-00.2012-01-01-00-10-00.c5.mpc1");
		TDRealtimeStorage rt = new TDRealtimeStorage(sb, conf);

		// merge: created in the hour from mergeTime, any table
		rt.listMergeTargetFiles(M, collect);
		// With mergeTime M, c2 (00:00:00) and c3 (00:59:59) are created inside the hour and c5 is
		// too, for another table; c1 is created before M and c4 at 01:00:00, just past the hour.
		assertEquals("[api/2012-01-01-00-10-00.2012-01-01-00-10-00.c5.mpc1, www/2012-01-01-00-00-00.2011-12-31-10-00-00.c2.mpc1, "
				+ "www/2012-01-01-00-59-59.2012-01-01-00-30-00.c3.mpc1]", take());

		// clean: created before the threshold
		rt.listCleanTargetFiles(M, collect);
		// Only c1 has a creation time before M.
		assertEquals("[www/2011-12-31-23-59-59.2011-12-31-00-00-00.c1.mpc1]", take());

		// query: created from an hour after the merge threshold (the files of that hour are
		// merged with it), first record not after the end
		rt.listQueryTargetFiles(WWW, M + 1799, M - 3600, collect);
		// With threshold M-3600, files created from M count: c2, c3 and c4; c3's first record is
		// at M+1800, after the end M+1799, so it drops out. With threshold M only c4 (created at
		// M+3600) remains, and its first record M+1 is before the end M+1800.
		assertEquals("[www/2012-01-01-00-00-00.2011-12-31-10-00-00.c2.mpc1, www/2012-01-01-01-00-00.2012-01-01-00-00-01.c4.mpc1]", take());
		rt.listQueryTargetFiles(WWW, M + 1800, M, collect);
		assertEquals("[www/2012-01-01-01-00-00.2012-01-01-00-00-01.c4.mpc1]", take());
	}

	@Test
	public void selectsArchiveFilesByHourAndMergeThreshold() throws Exception {
		// <user>/<db>/<table>/<record hour>/<merge hour>-<job hash>.<format>
		put("td.s3.archive.bucket",
				"1/db/www/2011/12/31/21/2012-01-01-00-h.mpc1",
				"1/db/www/2011/12/31/22/2012-01-01-00-h.mpc1",
				"1/db/www/2011/12/31/23/2012-01-01-01-h.mpc1",
				"1/db/www/2012/01/01/00/2012-01-01-00-h.mpc1",
				"1/db/www/2012/01/01/01/2012-01-01-01-h.mpc1",
				"1/db/api/2011/12/31/23/2012-01-01-00-h.mpc1");
		TDArchiveStorage ar = new TDArchiveStorage(sb, conf);

		// the hours of start to end, merged at or before the threshold
		ar.listQueryTargetFiles(WWW, M - 5400, M, M, collect);
		// Start M-5400 is 2011-12-31 22:30 and end is M, so hours 22, 23 and 00 are candidates.
		// Hour 23 was merged at 01:00, after threshold M, so it is left out here but kept with
		// threshold M+3600. With threshold 0 nothing qualifies.
		assertEquals("[22/2012-01-01-00-h.mpc1, 00/2012-01-01-00-h.mpc1]", take());
		ar.listQueryTargetFiles(WWW, M - 5400, M, M + 3600, collect);
		assertEquals("[22/2012-01-01-00-h.mpc1, 23/2012-01-01-01-h.mpc1, 00/2012-01-01-00-h.mpc1]", take());
		ar.listQueryTargetFiles(WWW, M - 5400, M, 0, collect);
		assertEquals("[]", take());
	}
}
