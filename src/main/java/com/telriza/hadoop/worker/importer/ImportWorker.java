/*
 * Runs import tasks. Each task's gzip MessagePack input is read row by row, and each row is
 * validated and normalized. Accepted rows are written to a gzip columnar buffer file, which is
 * then put into realtime storage for the task's table. The input is MD5-digested as it is read,
 * and the digest must equal the task checksum before anything is stored. main serves tasks over
 * standard input and output, running a fresh worker for each TaskRequest it reads and writing back
 * one TaskResult per request; every run is followed by close, which releases the input stream and
 * buffer writer.
 */
package com.telriza.hadoop.worker.importer;

import com.telriza.hadoop.msgpack.MessagePackColumnarFile;
import com.telriza.hadoop.msgpack.MessagePackFile;
import com.telriza.hadoop.msgpack.MessagePackSimpleStreamFile;
import com.telriza.hadoop.msgpack.MessagePackWritable;
import com.telriza.hadoop.msgpack.io.MultiInputStream;
import com.telriza.hadoop.storage.StorageBackend;
import com.telriza.hadoop.storage.StorageBackendFactory;
import com.telriza.hadoop.storage.TDImportStorage;
import com.telriza.hadoop.storage.TDRealtimeStorage;
import com.telriza.hadoop.storage.TDTableDesc;
import com.telriza.hadoop.util.MemoryReporter;
import com.telriza.hadoop.util.TDUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.GenericOptionsParser;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.unpacker.Unpacker;

public class ImportWorker {
	private Configuration conf;
	private TDImportStorage in;
	private TDRealtimeStorage rt;
	private TaskRequest task;
	private Validator validator;
	/**
	 * Rows accepted and written; reset to 0 when the whole file is rejected.
	 */
	private long count;
	/**
	 * Byte size of the raw input as reported by the opened stream, not of the written output; main
	 * sends it back in the result.
	 */
	private long size;
	private long firstTime;

	private DigestInputStream instream = null;
	private MessagePackColumnarFile.Writer writer = null;

	public ImportWorker(Configuration conf,
			TDImportStorage in, TDRealtimeStorage rt, TaskRequest task) throws IOException {
		// Uses the current wall-clock time in whole seconds, e.g. 1700000000123 ms becomes
		// 1700000000.
		this(conf, in, rt, task, System.currentTimeMillis() / 1000);
	}

	public ImportWorker(Configuration conf,
			TDImportStorage in, TDRealtimeStorage rt, TaskRequest task, long currentTimeSec) throws IOException {
		this.conf = conf;
		this.task = task;
		this.in = in;
		this.rt = rt;
		// Each worker gets its own Validator, so the per-file limit on distinct column names
		// starts empty for every task.
		this.validator = new Validator(currentTimeSec);
		this.count = 0L;
		// 9999-12-31 23:59:59 UTC, lowered by the earliest record time
		this.firstTime = TDUtil.MAX_LOG_TIME;
	}

	public void run() throws IOException {
		// open input and digest it while reading
		MultiInputStream rawStream = in.open(task.inpath);
		this.size = rawStream.getSize();
		// The digest is updated as the reader pulls bytes through this stream, so it is complete
		// only once every record has been read.
		this.instream = new DigestInputStream(rawStream, getMD5MessageDigest());

		// td.buffer.dir is used when set, with hadoop.tmp.dir as the fallback.
		File tempdir = new File(conf.get("td.buffer.dir", conf.get("hadoop.tmp.dir")));
		this.writer = new MessagePackColumnarFile.Writer(conf, tempdir, MessagePackFile.CompressionType.GZIP);

		MessagePackFile.Reader reader = createReader(instream);
		MessagePackWritable value = new MessagePackWritable();

		try {
			while (reader.next(value)) {
				processRecord(value);
			}
		} catch (FileValidateException e) {
			e.printStackTrace();
			// A file-level validation failure stops reading, skips the checksum check and the put,
			// and leaves count at 0, so main reports zero rows rather than an error.
			this.count = 0L;
			return;  // the whole file is dropped
		}

		// Must come after the read loop so the digest covers the consumed input, and before finish
		// and putFile so data with a mismatched checksum is never stored; a mismatch surfaces as
		// an IOException that main reports as an error.
		checkChecksum();

		// The writer is finished before putFile opens its input stream and reads its size.
		writer.finish();

		putFile();
	}

	/**
	 * NoSuchAlgorithmException is rethrown as IOException so callers handle a single checked type.
	 */
	private static MessageDigest getMD5MessageDigest() throws IOException {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Each resource is closed at most once and its field cleared, so a second call, or a call
	 * after run failed before opening them, does nothing more.
	 */
	public void close() throws IOException {
		if (this.instream != null) {
			this.instream.close();
			this.instream = null;
		}
		if (this.writer != null) {
			this.writer.close();
			this.writer = null;
		}
	}

	private MessagePackFile.Reader createReader(InputStream stream) throws IOException {
		return new MessagePackSimpleStreamFile.Reader(conf,
				stream, MessagePackFile.CompressionType.GZIP);
	}

	/**
	 * An invalid row is logged and skipped: it is not written, not counted and does not move
	 * firstTime, while a FileValidateException passes up to run. firstTime keeps the minimum
	 * validated time, e.g. rows at 1500, 1200 and 1800 leave it at 1200.
	 */
	private void processRecord(MessagePackWritable writable) throws IOException, FileValidateException {
		try {
			validator.validate(writable);
		} catch (RowValidateException e) {
			e.printStackTrace();
			return;  // skip the invalid row
		}

		// Writes the row as normalized by the validator, with its time column converted to an
		// integer.
		writer.write(validator.getNormalizedValue());
		count++;

		long time = validator.getValidatedTime();
		if (time < firstTime) {
			firstTime = time;
		}
	}

	protected TDImportStorage getTDImportStorage() {
		return this.in;
	}

	protected TDRealtimeStorage getTDRealtimeStorage() {
		return this.rt;
	}

	protected TaskRequest getTaskRequest() {
		return this.task;
	}

	protected long getCount() {
		return this.count;
	}

	protected long getSize() {
		return this.size;
	}

	protected long getFirstTime() {
		return this.firstTime;
	}

	protected MessagePackColumnarFile.Writer getWriter() {
		return this.writer;
	}

	private void checkChecksum() throws IOException {
		byte[] digest = instream.getMessageDigest().digest();
		// Compares the MD5 digest with the task checksum byte by byte; arrays of different lengths
		// never match.
		if (!MessageDigest.isEqual(task.checksum, digest)) {
			throw new IOException("md5 digest doesn't match");
		}
	}

	protected void putFile() throws IOException {
		TDTableDesc tableDesc = new TDTableDesc(
				task.userId, task.database, task.table);

		// The stream is closed in finally even when the put throws.
		InputStream stream = writer.openInputStream();
		try {
			rt.put(stream, writer.getSize(),
					tableDesc, firstTime, task.ckuniq,
					"mpc1");
		} finally {
			stream.close();
		}
	}

	public static void main(String[] args) throws Exception {
		InputStream in = System.in;
		OutputStream out = System.out;

		// Standard input and output are saved first, then replaced, so println output, including
		// the usage text, goes to standard error and stdout carries only result messages.
		System.setIn(new ByteArrayInputStream(new byte[0]));
		System.setOut(System.err);

		Configuration conf = new Configuration();
		GenericOptionsParser op = new GenericOptionsParser(conf, args);
		conf = op.getConfiguration();
		args = op.getRemainingArgs();

		// Any argument left after Hadoop's generic options prints usage and exits with status 1.
		if (args.length != 0) {
			System.out.println("usage:");
			System.out.println("");
			System.out.println("stdin pmessage:");
			System.out.println("  message TaskRequest {");
			System.out.println("    1: string inpath");
			System.out.println("    2: string informat");
			System.out.println("    3: raw checksum");
			System.out.println("    4: string userId");
			System.out.println("    5: string database");
			System.out.println("    6: string table   # physical table name");
			System.out.println("    7: string ckuniq  # checksum + uniq string of inpath");
			System.out.println("  }");
			System.out.println("");
			System.out.println("stdout message:");
			System.out.println("  message TaskResult {");
			System.out.println("    1: long count");
			System.out.println("    2: long size");
			System.out.println("    3: string errormsg (optional)");
			System.out.println("  }");
			System.exit(1);
		}

		MessagePack msgpack = new MessagePack();
		Unpacker reqin = msgpack.createUnpacker(in);
		BufferedOutputStream bout = new BufferedOutputStream(out);
		Packer resout = msgpack.createPacker(bout);

		MemoryReporter reporter = new MemoryReporter();
		StorageBackend sb = StorageBackendFactory.create(conf, reporter);
		try {
			TDImportStorage tdin = new TDImportStorage(sb, conf);
			TDRealtimeStorage tdrt = new TDRealtimeStorage(sb, conf);
			// Loops until reading the next request throws, for example at end of input; that
			// exception leaves main after the finally shuts down the storage backend and closes
			// stdout.
			while (true) {
				TaskRequest req = TaskRequest.TaskRequestTemplate.TMPL.read(reqin, null);

				ImportWorker w = new ImportWorker(conf, tdin, tdrt, req);

				Exception error = null;
				try {
					w.run();
				} catch (Exception ex) {
					ex.printStackTrace();
					error = ex;
				} finally {
					w.close();
				}

				TaskResult res;
				// Any exception from run yields count and size -1 with the exception text, e.g. a
				// checksum mismatch gives TaskResult(-1, -1, "java.io.IOException: md5 digest
				// doesn't match").
				if (error != null) {
					res = new TaskResult(-1, -1, error.toString());
				} else {
					res = new TaskResult(w.getCount(), w.getSize(), null);
				}
				TaskResult.TaskResultTemplate.TMPL.write(resout, res);

				// send each result as one message
				bout.flush();
			}
		} finally {
			sb.shutdown();
			out.close();
		}
	}
}
