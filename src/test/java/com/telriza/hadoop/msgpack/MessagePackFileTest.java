package com.telriza.hadoop.msgpack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telriza.hadoop.msgpack.io.MessagePackStreamReader;
import com.telriza.hadoop.msgpack.io.MessagePackStreamWriter;
import com.telriza.hadoop.msgpack.io.MultiInputStream;
import com.telriza.hadoop.msgpack.io.loader.sequential.SequentialLoaderMultiInputStream;
import com.telriza.hadoop.msgpack.mapred.MessagePackFileInputFormat;
import com.telriza.hadoop.msgpack.mapred.MessagePackFileRecordReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.compress.DefaultCodec;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

public class MessagePackFileTest {
    public static class RecordInputFormat extends MessagePackFileInputFormat {
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private JobConf conf;
    private FileSystem fs;

    @Before
    public void setUp() throws Exception {
        conf = new JobConf();
        fs = FileSystem.getLocal(conf);
    }

    private static Value raw(String s) {
        return ValueFactory.createRawValue(s);
    }

    private static Value record(long time, String s) {
        return ValueFactory.createMapValue(new Value[] {
            raw("time"), ValueFactory.createIntegerValue(time),
            raw("s"), raw(s),
            raw("n"), ValueFactory.createIntegerValue(time % 7) });
    }

    private Path path(String name) throws IOException {
        return new Path(tmp.getRoot().toURI().toString(), name);
    }

    @Test
    public void testStreamFilesOnFileSystem() throws Exception {
        for (MessagePackFile.CompressionType type : new MessagePackFile.CompressionType[] { null, MessagePackFile.CompressionType.GZIP }) {
            Path p = path("stream-" + type);
            MessagePackSimpleStreamFile.Writer writer = new MessagePackSimpleStreamFile.Writer(conf, p, type);
            for (int i = 0; i < 3; i++) {
                writer.write(record(i, "v" + i));
            }
            writer.finish();
            writer.close();

            MessagePackFile.Reader reader = new MessagePackSimpleStreamFile.Reader(
                    conf, p, MessagePackFile.getCompressionCodec(type, conf));
            MessagePackWritable value = new MessagePackWritable();
            for (int i = 0; i < 3; i++) {
                assertTrue(reader.next(value));
                assertEquals(record(i, "v" + i), value.get());
            }
            assertFalse(reader.next(value));
            reader.close();

            // told apart by its first bytes
            MessagePackFileRecordReader rr = new MessagePackFileRecordReader(conf, p);
            LongWritable key = rr.createKey();
            for (int i = 0; i < 3; i++) {
                assertTrue(rr.next(key, value));
                assertEquals(i, key.get());
                assertEquals(record(i, "v" + i), value.get());
            }
            assertFalse(rr.next(key, value));
            rr.close();
        }
    }

    @Test
    public void testStreamClosedWithoutFinishThroughAPooledCompressor() throws Exception {
        DefaultCodec codec = new DefaultCodec();  // zlib has a compressor in the pool
        codec.setConf(conf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessagePackStreamWriter writer = new MessagePackStreamWriter(out, codec, 4096);
        for (int i = 0; i < 3; i++) {
            writer.write(record(i, "v" + i));
        }
        writer.close();
        MessagePackStreamReader reader = new MessagePackStreamReader(new ByteArrayInputStream(out.toByteArray()), codec, 4096);
        for (int i = 0; i < 3; i++) {
            assertEquals(record(i, "v" + i), reader.read());
        }
        assertNull(reader.read());
        reader.close();
    }

    private int readAll(JobConf job, String[] expected, boolean projected) throws IOException {
        RecordInputFormat format = new RecordInputFormat();
        InputSplit[] splits = format.getSplits(job, 1);
        assertEquals(1, splits.length);
        RecordReader<LongWritable, MessagePackWritable> rr = format.getRecordReader(splits[0], job, Reporter.NULL);
        LongWritable key = rr.createKey();
        MessagePackWritable value = rr.createValue();
        int rows = 0;
        while (rr.next(key, value)) {
            MapValue map = value.get().asMapValue();
            assertEquals(projected ? 2 : 3, map.size());
            assertEquals(rows, map.get(raw("time")).asIntegerValue().getLong());
            assertEquals(rows % 7, map.get(raw("n")).asIntegerValue().getInt());
            if (projected) {
                assertNull(map.get(raw("s")));
            } else if (rows % 1000 == 0) {
                assertEquals(expected[rows], map.get(raw("s")).asRawValue().getString());
            }
            rows++;
        }
        rr.close();
        return rows;
    }

    @Test
    public void testColumnarFileOfOneMegabyteThroughInputFormat() throws Exception {
        int rows = 30000;
        String[] strings = new String[rows];
        Random random = new Random(9);
        MessagePackColumnarFile.Writer writer = new MessagePackColumnarFile.Writer(
                conf, tmp.newFolder(), MessagePackFile.CompressionType.GZIP);
        for (int i = 0; i < rows; i++) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < 40; j++) {
                sb.append((char) ('!' + random.nextInt(90)));
            }
            strings[i] = sb.toString();
            writer.write(record(i, strings[i]));
        }
        writer.finish();

        Path p = path("archive.mpc1");
        InputStream in = writer.openInputStream();
        OutputStream out = fs.create(p);
        IOUtils.copyBytes(in, out, 8192, true);
        writer.close();
        assertTrue(fs.getFileStatus(p).getLen() >= 1024 * 1024);

        FileInputFormat.setInputPaths(conf, p);
        for (boolean lazy : new boolean[] { false, true }) {
            JobConf job = new JobConf(conf);
            job.setBoolean(Constants.MSGPACK_CK_COLUMNAR_LAZY, lazy);
            assertEquals(rows, readAll(job, strings, false));
            MessagePackFile.setReadColumns(job, new String[] { "time", "n" });
            assertEquals(rows, readAll(job, strings, true));
        }
    }

    private static MultiInputStream open(byte[] bytes) throws IOException {
        return new SequentialLoaderMultiInputStream(new ByteArrayInputStream(bytes), bytes.length);
    }

    @Test
    public void testReadHeader() throws Exception {
        long[] index = new long[] { 1, 0x7f, 0x80, 300, 1L << 40, Long.MAX_VALUE };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MessagePackFile.encodeIndex(bytes, index);
        assertArrayEquals(index, MessagePackFile.decodeIndex(bytes.toByteArray()));

        // MPC1 header: its index comes back
        long[] blocks = new long[] { 20, 5000, 70000 };
        MessagePackFile.SimpleBlockData blockData = new MessagePackFile.SimpleBlockData();
        blockData.setCompressionCodec(MessagePackFile.CompressionType.GZIP);
        byte[] head = MessagePackFile.writeHeader("MPC1", blockData, null, MessagePackFile.HEADER_INDEX, blocks);
        MessagePackFile.Header header = MessagePackFile.readHeader(open(head), head.length + 75020);
        assertEquals("MPC1", header.getBlockType());
        assertEquals(head.length, header.getDataOffset());
        assertArrayEquals(blocks, header.getHeaderIndex());
        assertEquals(MessagePackFile.CompressionType.GZIP,
                new MessagePackFile.SimpleBlockData(header.getBlockData()).getCompressionCodec());

        // plain and gzip streams
        byte[] plain = new byte[] { (byte) 0x81, (byte) 0xa1, 'a', 1, (byte) 0x81, (byte) 0xa1, 'b', 2 };
        header = MessagePackFile.readHeader(open(plain), plain.length);
        assertEquals(MessagePackSimpleStreamFile.PLAIN_BLOCK_DATA, header.getBlockData());
        byte[] gzip = new byte[] { 0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0 };
        header = MessagePackFile.readHeader(open(gzip), gzip.length);
        assertEquals(MessagePackSimpleStreamFile.GZIP_BLOCK_DATA, header.getBlockData());
        assertEquals(0, header.getDataOffset());

        // anything else is refused
        Path text = path("notes.txt");
        OutputStream out = fs.create(text);
        out.write("time,v\n1325376000,a\n".getBytes("UTF-8"));
        out.close();
        try {
            MessagePackFile.createReader(conf, text);
            fail();
        } catch (IOException e) {
            assertEquals("Not a MessagePack file", e.getMessage());
        }
        try {
            MessagePackFile.readHeader(open(plain), plain.length, false);
            fail();
        } catch (IOException e) {
            assertEquals("Not a MessagePack file", e.getMessage());
        }
    }
}
