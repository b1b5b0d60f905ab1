/*
 * Tests the export worker end to end, plus the JSON file and stream classes it writes with. The
 * first test puts archive files for hours 0, 1 and 3, and one realtime file for the table and
 * another for a second table. It runs ExportWorker.main for hours 1 to 2, reads back every object
 * in the export bucket, checks that each key ends with the MD5 of its bytes, and compares the
 * sorted "v" values per hour. The second test checks that an empty JSON file yields no records,
 * and that a DefaultCodec stream writer adds nothing on close after finish and reads its record
 * back.
 */
package com.telriza.hadoop.worker.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.telriza.hadoop.json.JSONFile;
import com.telriza.hadoop.json.io.JSONStreamReader;
import com.telriza.hadoop.json.io.JSONStreamWriter;
import com.telriza.hadoop.msgpack.MessagePackColumnarFile;
import com.telriza.hadoop.msgpack.MessagePackFile;
import com.telriza.hadoop.msgpack.MessagePackWritable;
import com.telriza.hadoop.msgpack.io.loader.sequential.SequentialLoaderMultiInputStream;
import com.telriza.hadoop.storage.ListFileCallback;
import com.telriza.hadoop.storage.LocalMockStorageBackend;
import com.telriza.hadoop.storage.StorageBackend;
import com.telriza.hadoop.storage.TDArchiveStorage;
import com.telriza.hadoop.storage.TDRealtimeStorage;
import com.telriza.hadoop.storage.TDTableDesc;
import com.telriza.hadoop.util.FileUtil;
import com.telriza.hadoop.util.MessageDigestUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.compress.DefaultCodec;
import org.junit.Test;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

public class ExportWorkerTest {
	static final long H0 = 1325376000L; // 2012-01-01 00:00 UTC
	/**
	 * MERGE_TIME is H0 plus 86400 seconds, and it is also passed as the query merge threshold.
	 */
	static final long MERGE_TIME = 1325462400L;

	/**
	 * JUnit makes a new instance per test method, so each test starts from its own configuration.
	 */
	private Configuration conf = new Configuration();
	private File tmp = new File(System.getProperty("java.io.tmpdir"));

	private static Value record(long time, String v) {
		return ValueFactory.createMapValue(new Value[] {
				ValueFactory.createRawValue("time"), ValueFactory.createIntegerValue(time),
				ValueFactory.createRawValue("v"), ValueFactory.createRawValue(v) });
	}

	/**
	 * Returned finished but open; the caller streams it and then closes it.
	 */
	private MessagePackColumnarFile.Writer file(Value... records) throws Exception {
		MessagePackColumnarFile.Writer w = new MessagePackColumnarFile.Writer(conf, tmp, MessagePackFile.CompressionType.GZIP);
		for (Value r : records) {
			w.write(r);
		}
		w.finish();
		return w;
	}

	@Test
	public void exportsRecordsOfTheRangeAsOneJsonGzPerHour() throws Exception {
		String run = UUID.randomUUID().toString().substring(0, 8);
		conf.set("td.s3.realtime.bucket", "rt-" + run);
		conf.set("td.s3.archive.bucket", "ar-" + run);
		StorageBackend sb = new LocalMockStorageBackend(conf, null);
		TDRealtimeStorage rt = new TDRealtimeStorage(sb, conf);
		TDArchiveStorage ar = new TDArchiveStorage(sb, conf);
		TDTableDesc t = new TDTableDesc("u", "db", "t");

		// merged before the threshold: archive files of hours 0, 1 and 3
		long[] arHours = { 0, 1, 3 };
		// Hour h gets records at +300 and +2400 seconds, named e.g. "ar1a" and "ar1b" for h = 1.
		for (long h : arHours) {
			MessagePackColumnarFile.Writer w = file(record(H0 + h * 3600 + 300, "ar" + h + "a"), record(H0 + h * 3600 + 2400, "ar" + h + "b"));
			// Merged at MERGE_TIME, equal to the threshold given to the worker, so these count as
			// merged archive data.
			ar.put(w.openInputStream(), w.getSize(), t, H0 + h * 3600, MERGE_TIME, "hash", "mpc1");
			w.close();
		}
		// imported after it: a realtime file of the table, one of another table
		MessagePackColumnarFile.Writer w = file(record(H0 + 6600, "rt1"), record(H0 + 7300, "rt2"), record(H0 + 10900, "rt3"), record(H0 - 10, "rt0"));
		// Created one hour after the threshold, so the query reads it as realtime data rather than
		// as merged.
		rt.put(w.openInputStream(), w.getSize(), t, H0 + 3000, MERGE_TIME + 3600, "ck1", "mpc1");
		// The same finished writer is streamed a second time for table "other", whose records must
		// not appear in the export.
		rt.put(w.openInputStream(), w.getSize(), new TDTableDesc("u", "db", "other"), H0 + 3000, MERGE_TIME + 3600, "ck2", "mpc1");
		w.close();

		// hours 1 and 2
		ExportWorker.main(new String[] {
				"-D", "td.hive.storagebackend.class=" + LocalMockStorageBackend.class.getName(),
				"-D", "td.s3.realtime.bucket=rt-" + run, "-D", "td.s3.archive.bucket=ar-" + run,
				"-D", "td.buffer.dir=" + tmp, "-D", "mapred.input.dir=" + tmp,
				"-D", "td.query.mergeThreshold=" + MERGE_TIME,
				"u", "db", "t", "" + (H0 + 3600), "" + (H0 + 3 * 3600 - 1), "ex-" + run });

		final String bucket = "ex-" + run;
		// The TreeMap orders paths so the final toString is deterministic; values start empty and
		// are filled below.
		final TreeMap<String, String> files = new TreeMap<String, String>();
		sb.listFilesByPrefix(bucket, "", new ListFileCallback() {
			public void run(String path, long size) {
				files.put(path, "");
			}
		});
		for (String path : files.keySet()) {
			InputStream in = sb.open(bucket, path);
			String md5 = MessageDigestUtil.MD5DigestToHex(MessageDigestUtil.getMD5().digest(IOUtils.toByteArray(in)));
			in.close();
			// The part of the key after its last '-' must be the hex MD5 of the whole object plus
			// ".json.gz".
			assertEquals(path.substring(0, path.lastIndexOf('-') + 1) + md5 + ".json.gz", path);

			JSONFile.Reader reader = JSONFile.createReader(conf,
					FileUtil.getCompressionCodec(FileUtil.CompressionType.GZIP, conf), sb.open(bucket, path));
			MessagePackWritable value = new MessagePackWritable();
			List<String> got = new ArrayList<String>();
			while (reader.next(value)) {
				MapValue m = value.get().asMapValue();
				got.add(m.get(ValueFactory.createRawValue("v")).asRawValue().getString());
			}
			reader.close();
			// Sorted, because the order of records inside a file is not asserted.
			Collections.sort(got);
			files.put(path, got.toString());
		}
		String prefix = "u/db/t/2012-01-01-";
		// The range H0+3600 to H0+3*3600-1 covers hours 1 and 2. Hour 1 gets ar1a, ar1b and rt1;
		// hour 2 has no archive file, so it holds only rt2. Stripping "-<md5>.json.gz" leaves the
		// hour keys.
		assertEquals("{" + prefix + "01=[ar1a, ar1b, rt1], " + prefix + "02=[rt2]}",
				files.toString().replaceAll("-[0-9a-f]{32}\\.json\\.gz", ""));
	}

	@Test
	public void jsonFilesOfNoRecordAndThroughAPooledCompressor() throws Exception {
		// an hour of no record is an empty array
		JSONFile.Writer w = new JSONFile.Writer(conf, tmp, FileUtil.CompressionType.GZIP);
		// finish is called with nothing written.
		w.finish();
		JSONFile.Reader reader = JSONFile.createReader(conf, w.getCompressionCodec(),
				new SequentialLoaderMultiInputStream(w.openInputStream(), (int) w.getSize()));
		assertFalse(reader.next(new MessagePackWritable()));
		reader.close();
		w.close();

		// zlib has a compressor in the pool: closing after finish adds nothing
		DefaultCodec codec = new DefaultCodec();
		// DefaultCodec needs a configuration before it can build compressors.
		codec.setConf(conf);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JSONStreamWriter writer = new JSONStreamWriter(out, codec, 4096);
		writer.write(record(H0, "a"));
		writer.finish();
		// The byte count after finish is the baseline that close must not change.
		int finished = out.size();
		writer.close();
		assertEquals(finished, out.size());
		JSONStreamReader in = new JSONStreamReader(new ByteArrayInputStream(out.toByteArray()), codec, 4096);
		// The record decoded back equals the one written, and the next read returns null at the
		// end of the stream.
		assertEquals(record(H0, "a"), in.read());
		assertNull(in.read());
		in.close();
	}
}
