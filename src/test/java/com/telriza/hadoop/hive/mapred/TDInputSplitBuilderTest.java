/*
 * Checks that TDInputSplitBuilder packs realtime and archive files into splits in the order they
 * were added, and that each split's per-file flags, paths and sizes are consistent with its length
 * and its path.
 */
package com.telriza.hadoop.hive.mapred;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.InputSplit;
import org.junit.Test;

public class TDInputSplitBuilderTest {
	@Test
	public void groupsRealtimeAndArchiveFilesIntoSplitsOfAtLeastMinSize() throws Exception {
		TDInputSplitBuilder b = new TDInputSplitBuilder();
		b.addRtFile("r1", 30);
		b.addArFile("a1", 10);
		b.addArFile("a2", 10);
		b.addRtFile("r2", 5);
		Path dummy = new Path("/dummy");
		// target 55/5 = 11: a split closes once it passes the target
		assertEquals("[rt:r1, ar:a1 ar:a2, rt:r2]", splits(b.getSplits(dummy, 5, 0)));
		// the minimum size raises the target
		assertEquals("[rt:r1, ar:a1 ar:a2 rt:r2]", splits(b.getSplits(dummy, 5, 21)));
		// A minimum of 60 is above the 55-byte total, so no split closes before the last file.
		assertEquals("[rt:r1 ar:a1 ar:a2 rt:r2]", splits(b.getSplits(dummy, 5, 60)));
	}

	private static String splits(InputSplit[] splits) {
		List<String> got = new ArrayList<String>();
		for (InputSplit s : splits) {
			TDInputSplit ts = (TDInputSplit) s;
			StringBuilder sb = new StringBuilder();
			long size = 0;
			for (int i = 0; i < ts.getCount(); i++) {
				sb.append(i == 0 ? "" : " ").append(ts.isRtFile(i) ? "rt:" : "ar:").append(ts.getPathAt(i));
				// Each file must be exactly one of realtime or archive.
				assertEquals(ts.isRtFile(i), !ts.isArFile(i));
				size += ts.getSizeAt(i);
			}
			// A split's length must equal the sum of its file sizes.
			assertEquals(size, ts.getLength());
			assertEquals("/dummy", ts.getPath().toString());
			got.add(sb.toString());
		}
		return got.toString();
	}
}
