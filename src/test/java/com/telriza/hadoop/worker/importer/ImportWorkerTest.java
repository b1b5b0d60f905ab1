/*
 * Runs ImportWorker end to end against a local mock storage backend. putImportFile gzips four
 * MessagePack records into the import bucket and builds the matching TaskRequest; the worker
 * writes the accepted records to one realtime file, which the test then lists and reads back. A
 * second test damages either the request's MD5 or the gzip CRC and expects run to throw an
 * IOException with a given message. Each worker is closed in a finally block whether run succeeds
 * or not.
 */
package com.telriza.hadoop.worker.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telriza.hadoop.msgpack.MessagePackFile;
import com.telriza.hadoop.msgpack.MessagePackWritable;
import com.telriza.hadoop.storage.ListFileCallback;
import com.telriza.hadoop.storage.LocalMockStorageBackend;
import com.telriza.hadoop.storage.StorageBackend;
import com.telriza.hadoop.storage.TDImportStorage;
import com.telriza.hadoop.storage.TDRealtimeStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.junit.Before;
import org.junit.Test;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

public class ImportWorkerTest {
	private Configuration conf;
	private StorageBackend sb;
	private long importSize;

	@Before
	public void setUp() throws Exception {
		// A random eight-character suffix gives each test its own import and realtime buckets, so
		// files left by one test can't show up in another's listing.
		String run = UUID.randomUUID().toString().substring(0, 8);
		conf = new Configuration();
		conf.set("td.hive.storagebackend.class", LocalMockStorageBackend.class.getName());
		conf.set("td.s3.import.bucket", "import-" + run);
		conf.set("td.s3.realtime.bucket", "realtime-" + run);
		conf.set("td.buffer.dir", System.getProperty("java.io.tmpdir"));
		sb = new LocalMockStorageBackend(conf, null);
	}

	/**
	 * Builds a MessagePack map from alternating keys and values: Strings become raw values, and
	 * anything else must be a Number, stored as a long, or the cast throws.
	 */
	private static Value record(Object... kvs) {
		Value[] array = new Value[kvs.length];
		for (int i = 0; i < kvs.length; i++) {
			Object o = kvs[i];
			if (o instanceof String) {
				array[i] = ValueFactory.createRawValue((String) o);
			} else {
				array[i] = ValueFactory.createIntegerValue(((Number) o).longValue());
			}
		}
		return ValueFactory.createMapValue(array);
	}

	private TaskRequest putImportFile(String name, boolean rightChecksum, boolean rightCrc) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bytes);
		Packer packer = new MessagePack().createPacker(gz);
		packer.write(record("time", 1325376000, "v", "a"));
		// Of the four records, the one without time is expected to be dropped, and the string time
		// of the next one to come back as an integer.
		packer.write(record("v", "no time"));
		packer.write(record("time", "1325372400", "v", "b"));
		packer.write(record("time", 1325379600, "v", "c"));
		gz.finish();
		byte[] data = bytes.toByteArray();
		if (!rightCrc) {
			// The gzip trailer is a CRC32 followed by the length, four bytes each, so length - 8
			// is the CRC's first byte; importSize and the MD5 below are both taken after this
			// change.
			data[data.length - 8] ^= 0xff;  // the gzip trailer's CRC of the data
		}
		importSize = data.length;
		sb.put(conf.get("td.s3.import.bucket"), name, new ByteArrayInputStream(data), data.length);

		TaskRequest req = new TaskRequest();
		req.inpath = name;
		req.informat = "msgpack.gz";
		// When rightChecksum is false the request carries 16 zero bytes, an MD5's length, in place
		// of the data's digest.
		req.checksum = rightChecksum ? MessageDigest.getInstance("MD5").digest(data) : new byte[16];
		req.userId = "1";
		req.database = "db";
		req.table = "www";
		// ckuniq shows up in the realtime file name, as the "ckin/a.msgpack.gz" part checked
		// below.
		req.ckuniq = "ck" + name;
		return req;
	}

	@Test
	public void importsValidRecordsIntoRealtimeFile() throws Exception {
		TaskRequest req = putImportFile("in/a.msgpack.gz", true, true);
		ImportWorker w = new ImportWorker(conf, new TDImportStorage(sb, conf), new TDRealtimeStorage(sb, conf), req);
		try {
			w.run();
		} finally {
			w.close();
		}
		// Three of the four records are kept. The size is the compressed import file's length, and
		// the first time is the earliest record time (b's), not that of the first record written.
		assertEquals(3, w.getCount());
		assertEquals(importSize, w.getSize());
		assertEquals(1325372400L, w.getFirstTime());

		final List<String> paths = new ArrayList<String>();
		sb.listFilesByPrefix(conf.get("td.s3.realtime.bucket"), "rt/1/db/www/", new ListFileCallback() {
			public void run(String path, long size) {
				paths.add(path);
			}
		});
		assertEquals(1, paths.size());
		// The timestamp in the name is 1325372400, the earliest record time, read in UTC.
		assertTrue(paths.get(0), paths.get(0).endsWith(".2011-12-31-23-00-00.ckin/a.msgpack.gz.mpc1"));

		MessagePackFile.Reader reader = MessagePackFile.createReader(conf,
				sb.open(conf.get("td.s3.realtime.bucket"), paths.get(0)));
		MessagePackWritable value = new MessagePackWritable();
		List<String> got = new ArrayList<String>();
		while (reader.next(value)) {
			MapValue map = value.get().asMapValue();
			Value time = map.get(ValueFactory.createRawValue("time"));
			assertTrue(time.isIntegerValue());
			got.add(map.get(ValueFactory.createRawValue("v")).asRawValue().getString() + "@" + time);
		}
		reader.close();
		// Records keep their input order, and b's string time now reads back as the integer
		// 1325372400.
		assertEquals("[a@1325376000, b@1325372400, c@1325379600]", got.toString());
	}

	private void assertRefused(TaskRequest req, String error) throws Exception {
		ImportWorker w = new ImportWorker(conf, new TDImportStorage(sb, conf), new TDRealtimeStorage(sb, conf), req);
		try {
			w.run();
			// fail throws an AssertionError, which the IOException catch below doesn't swallow, so
			// a run that succeeds fails the test.
			fail();
		} catch (IOException e) {
			assertEquals(error, e.getMessage());
			// the result main writes for it is no success
			assertFalse(new TaskResult(-1, -1, e.toString()).equals(new TaskResult(-1, -1, null)));
		} finally {
			w.close();
		}
	}

	@Test
	public void refusesFileWhoseChecksumOrGzipCrcDiffers() throws Exception {
		assertRefused(putImportFile("in/b.msgpack.gz", false, true), "md5 digest doesn't match");
		// the request's checksum is of the damaged file: the gzip stream tells
		assertRefused(putImportFile("in/c.msgpack.gz", true, false), "gzip stream CRC failure");
	}
}
