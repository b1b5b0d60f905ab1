/*
 * Gives each test its own empty local buckets, and writes small GZIP msgpack columnar files into
 * the realtime and archive storage so tests can read or list them afterwards. localConf makes
 * fresh bucket names on every call. putRt and putAr both use write, which fills and finishes a
 * buffered writer, then stream it into the storage and close the stream and the writer. read and
 * list each build a new LocalMockStorageBackend from the configuration alone, so they find
 * whatever earlier puts with the same configuration stored.
 */
package com.telriza.hadoop.storage;

import com.telriza.hadoop.msgpack.MessagePackColumnarFile;
import com.telriza.hadoop.msgpack.MessagePackFile;
import com.telriza.hadoop.msgpack.MessagePackWritable;
import com.telriza.hadoop.util.TDUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

/**
 * Fresh local buckets and the columnar files that go into them, for tests.
 */
public class StorageTestUtil {
	public static final TDTableDesc WWW = new TDTableDesc("1", "db", "www");

	public static Configuration localConf() {
		// The first eight characters of a random UUID make the bucket names differ on each call,
		// so files from other tests never show up in a listing.
		String run = UUID.randomUUID().toString().substring(0, 8);
		Configuration conf = new Configuration();
		// This is for code that builds its own backend from the configuration rather than being
		// handed one; the helpers here construct LocalMockStorageBackend directly.
		conf.set("td.hive.storagebackend.class", LocalMockStorageBackend.class.getName());
		conf.set("td.s3.realtime.bucket", "rt-" + run);
		conf.set("td.s3.archive.bucket", "ar-" + run);
		// write puts its writer's buffer file in this directory.
		conf.set("td.buffer.dir", System.getProperty("java.io.tmpdir"));
		return conf;
	}

	/** a record {"time": time, "v": v} */
	public static Value record(long time, String v) {
		return ValueFactory.createMapValue(new Value[] {
				ValueFactory.createRawValue("time"), ValueFactory.createIntegerValue(time),
				ValueFactory.createRawValue("v"), ValueFactory.createRawValue(v) });
	}

	/** puts a realtime file created at ctime holding the records (the first one gives its first time) */
	public static void putRt(Configuration conf, TDTableDesc table, long ctime, Value... records) throws IOException {
		// records must hold at least one value, because records[0] supplies the first-record time.
		MessagePackColumnarFile.Writer w = write(conf, records);
		InputStream in = w.openInputStream();
		try {
			// The random "ck" suffix keeps keys apart when two files share a table and ctime.
			new TDRealtimeStorage(new LocalMockStorageBackend(conf, null), conf).put(in, w.getSize(), table,
					TDUtil.getTimeFieldFromLogRecord(records[0]), ctime, "ck" + UUID.randomUUID(), "mpc1");
		} finally {
			in.close();
			// The writer is closed only after its input stream, and it is in the finally so it is
			// released even when put throws.
			w.close();
		}
	}

	/** puts an archive file of the hour twin, merged at mergeTime */
	public static void putAr(Configuration conf, TDTableDesc table, long twin, long mergeTime, Value... records) throws IOException {
		MessagePackColumnarFile.Writer w = write(conf, records);
		InputStream in = w.openInputStream();
		try {
			// The job hash is always "h", so archive keys differ only by user, db, table, hour and
			// mergeTime.
			new TDArchiveStorage(new LocalMockStorageBackend(conf, null), conf).put(in, w.getSize(), table, twin, mergeTime, "h", "mpc1");
		} finally {
			in.close();
			w.close();
		}
	}

	/**
	 * The writer comes back finished but still open, because callers stream it through
	 * openInputStream before they close it.
	 */
	private static MessagePackColumnarFile.Writer write(Configuration conf, Value... records) throws IOException {
		MessagePackColumnarFile.Writer w = new MessagePackColumnarFile.Writer(conf,
				new File(conf.get("td.buffer.dir")), MessagePackFile.CompressionType.GZIP);
		for (Value v : records) {
			w.write(v);
		}
		w.finish();
		return w;
	}

	/** the "v" of each record of a file, with its time: "v@time" */
	public static List<String> read(Configuration conf, String bucket, String path) throws IOException {
		MessagePackFile.Reader r = MessagePackFile.createReader(conf, new LocalMockStorageBackend(conf, null).open(bucket, path));
		List<String> got = new ArrayList<String>();
		MessagePackWritable w = new MessagePackWritable();
		while (r.next(w)) {
			// The time is appended through the Value's string form, so record(5, "x") reads back
			// as "x@5".
			got.add(w.get().asMapValue().get(ValueFactory.createRawValue("v")).asRawValue().getString()
					+ "@" + w.get().asMapValue().get(ValueFactory.createRawValue("time")));
		}
		r.close();
		return got;
	}

	/** the paths of a bucket under prefix, sorted */
	public static List<String> list(Configuration conf, String bucket, String prefix) throws IOException {
		final List<String> paths = new ArrayList<String>();
		new LocalMockStorageBackend(conf, null).listFilesByPrefix(bucket, prefix, new ListFileCallback() {
			public void run(String path, long size) {
				paths.add(path);
			}
		});
		// The sort keeps assertions independent of the order in which the backend lists files.
		Collections.sort(paths);
		return paths;
	}
}
