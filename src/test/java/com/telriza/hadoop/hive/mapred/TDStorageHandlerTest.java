/*
 * Runs one full Hive session in a single test. It writes gzip columnar files into archive and
 * realtime storage through LocalMockStorageBackend, creates a table stored by TDStorageHandler,
 * and checks the rows returned, the effect of td.query.timeRange.from, how a WHERE narrows the
 * files read in a MapReduce stage, and read-only authorization. The order of steps matters: data
 * is written before the session starts, a conf value changed between queries is reset afterwards,
 * and the authorizer is installed last because it refuses writes. The finally block restores
 * java.version and deletes this run's bucket directories.
 */
package com.telriza.hadoop.hive.mapred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telriza.hadoop.hive.runner.ReadOnlyAuthorizationProvider;
import com.telriza.hadoop.msgpack.MessagePackColumnarFile;
import com.telriza.hadoop.msgpack.MessagePackFile;
import com.telriza.hadoop.storage.LocalMockStorageBackend;
import com.telriza.hadoop.storage.TDArchiveStorage;
import com.telriza.hadoop.storage.TDRealtimeStorage;
import com.telriza.hadoop.storage.TDTableDesc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.metadata.HiveUtils;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.msgpack.MessagePack;
import org.msgpack.util.json.JSON;

/**
 * One Hive 0.8.1 session (Driver) over a table STORED BY TDStorageHandler, on archive and
 * realtime files of LocalMockStorageBackend. MapReduce stages run through stubs/hive/hadoop.
 */
public class TDStorageHandlerTest {
    /**
     * The start of an hour in unix seconds; the files below sit at offsets of whole hours from it.
     */
    private static final long H0 = 1325376000L;  // 2012-01-01 00:00 UTC
    /**
     * Four hours after H0; it is set as td.query.mergeThreshold and also passed to every put,
     * where the realtime files' second time argument falls on either side of it.
     */
    private static final long MERGED = H0 + 4 * 3600;  // td.query.mergeThreshold

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HiveConf conf;
    private Driver driver;

    /**
     * Writes the JSON records into a gzip columnar file under the temp folder. The writer is
     * finished before its stream and size are read, and it is closed only after the storage has
     * consumed the stream.
     */
    private void put(TDStorageWriter w, String... records) throws Exception {
        MessagePackColumnarFile.Writer writer = new MessagePackColumnarFile.Writer(conf, tmp.getRoot(), MessagePackFile.CompressionType.GZIP);
        for (String r : records) {
            writer.write(new JSON().read(r.getBytes("UTF-8")));
        }
        writer.finish();
        InputStream in = writer.openInputStream();
        w.put(in, writer.getSize());
        in.close();
        writer.close();
    }

    /**
     * Lets each put choose archive or realtime storage and that storage's arguments through a
     * lambda.
     */
    private interface TDStorageWriter {
        void put(InputStream in, long size) throws Exception;
    }

    private List<String> query(String sql) throws Exception {
        // A response code of 0 means success; the SQL text is the assertion message, so a failure
        // names the statement.
        assertEquals(sql, 0, driver.run(sql).getResponseCode());
        ArrayList<String> rows = new ArrayList<String>();
        // getResults appends rows to the list until it returns false, so the loop body is empty.
        while (driver.getResults(rows)) {
        }
        // Every row starts with its time, and all the times have the same number of digits, so
        // this string sort orders the rows by time.
        Collections.sort(rows);
        return rows;
    }

    // Hive 0.8's Driver prints why it refused a statement to the session's err stream
    private String refused(String sql) throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Points the current session's error output at a buffer, so the refusal message can be
        // returned and inspected.
        SessionState.get().err = new PrintStream(err, true);
        assertEquals(403, driver.run(sql).getResponseCode());
        return err.toString();
    }

    @Test
    public void queryThroughHive() throws Exception {
        String javaVersion = System.getProperty("java.version");
        System.setProperty("java.version", "1.8.0");  // as stubs/hive/HiveCli.java
        System.setProperty("derby.stream.error.file", tmp.newFile("derby.log").getPath());
        // A random 8-character run id makes the bucket names unique, so separate runs cannot see
        // each other's files and the finally block deletes only this run's files.
        String run = UUID.randomUUID().toString().substring(0, 8);
        String dir = tmp.getRoot().getPath();
        try {
            conf = new HiveConf(SessionState.class);
            // An embedded Derby metastore created inside the temp folder.
            conf.set("javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + dir + "/metastore_db;create=true");
            conf.set("hive.metastore.warehouse.dir", dir + "/warehouse");
            conf.set("hive.exec.scratchdir", dir + "/scratch");
            conf.set("hive.querylog.location", dir + "/log");
            conf.set("hadoop.tmp.dir", dir + "/hadoop");
            // The path to the hadoop script is resolved against the working directory.
            conf.set("hadoop.bin.path", new File("stubs/hive/hadoop").getAbsolutePath());
            conf.set("td.hive.storagebackend.class", LocalMockStorageBackend.class.getName());
            conf.set("td.s3.realtime.bucket", "rt-" + run);
            conf.set("td.s3.archive.bucket", "ar-" + run);
            conf.set("td.buffer.dir", dir);
            conf.setLong("td.query.mergeThreshold", MERGED);

            // User, database and table match the td.storage properties in the CREATE TABLE below,
            // which is how the table finds these files.
            final TDTableDesc table = new TDTableDesc("u", "db", "www");
            final TDArchiveStorage ar = new TDArchiveStorage(new LocalMockStorageBackend(conf, null), conf);
            final TDRealtimeStorage rt = new TDRealtimeStorage(new LocalMockStorageBackend(conf, null), conf);
            // The archive file of hour 00; its second record has a string where i expects an int
            // and lacks most keys.
            put((in, size) -> ar.put(in, size, table, H0, MERGED, "h", "mpc1"),
                "{\"time\":" + H0 + ",\"s\":\"a\",\"i\":1,\"b\":10000000000,\"d\":1.5,\"f\":true,\"a\":[1,2],\"m\":{\"k\":\"v1\"}}",
                "{\"time\":" + (H0 + 600) + ",\"s\":\"b\",\"i\":\"x\"}");
            // hour 02's file; its second record is read only when the file is listed
            put((in, size) -> ar.put(in, size, table, H0 + 7200, MERGED, "h", "mpc1"),
                "{\"time\":" + (H0 + 7200) + ",\"s\":\"c\",\"i\":3}",
                "{\"time\":" + (H0 + 1200) + ",\"s\":\"planted\"}");
            // imported after the threshold's merge window: read; imported before it: merged, not read
            put((in, size) -> rt.put(in, size, table, MERGED + 100, MERGED + 3600, "x", "mpc1"),
                "{\"time\":" + (MERGED + 100) + ",\"s\":\"d\",\"i\":4}");
            // No row in any result below has s equal to "merged", which is how the test shows this
            // file is skipped.
            put((in, size) -> rt.put(in, size, table, MERGED + 200, MERGED + 10, "y", "mpc1"),
                "{\"time\":" + (MERGED + 200) + ",\"s\":\"merged\"}");

            // The session is started only after all the data has been written; ss is kept so an
            // authorizer can be attached to it later.
            SessionState ss = SessionState.start(conf);
            driver = new Driver(conf);
            // The * entry gives column r the record's fields as a map, which is why the second row
            // still contains the string value of i.
            query("CREATE TABLE www (time int, s string, i int, b bigint, d double, f boolean, a array<int>, m map<string,string>, r map<string,string>)"
                + " STORED BY 'com.telriza.hadoop.hive.mapred.TDStorageHandler'"
                + " WITH SERDEPROPERTIES ('msgpack.columns.mapping'='time,s,i,b,d,f,a,m,*')"
                + " TBLPROPERTIES ('td.storage.user'='u', 'td.storage.database'='db', 'td.storage.table'='www')");

            // no MapReduce: Hive's fetch task reads TDInputFormat's splits through MessagePackSerDe
            List<String> rows = query("SELECT * FROM www");
            // Two rows come from hour 00's file, two from hour 02's file and one from the first
            // realtime file.
            assertEquals(5, rows.size());
            // In time order the rows are H0, H0+600, H0+1200, H0+7200 and MERGED+100.
            assertTrue(rows.get(0), rows.get(0).startsWith(H0 + "\ta\t1\t10000000000\t1.5\ttrue\t[1,2]\t{\"k\":\"v1\"}\t{"));
            // a wrong type and missing keys: NULL (an array: empty; Hive shows a NULL map as null)
            assertTrue(rows.get(1), rows.get(1).startsWith((H0 + 600) + "\tb\tNULL\tNULL\tNULL\tNULL\t[]\tnull\t{"));
            assertTrue(rows.get(1), rows.get(1).contains("\"i\":\"x\""));
            // The planted record's time falls in hour 00, but it is stored in hour 02's file, so
            // its presence shows which files were read.
            assertTrue(rows.get(2).startsWith((H0 + 1200) + "\tplanted\t"));
            assertTrue(rows.get(3).startsWith((H0 + 7200) + "\tc\t3\t"));
            assertTrue(rows.get(4).startsWith((MERGED + 100) + "\td\t4\t"));

            conf.setLong("td.query.timeRange.from", H0 + 7200);  // as SET in the CLI
            rows = query("SELECT * FROM www");
            // Hour 00's file is skipped, leaving hour 02's two records (including the planted one)
            // and the realtime record.
            assertEquals(3, rows.size());
            assertTrue(rows.get(0).startsWith((H0 + 1200) + "\tplanted\t"));
            // Reset so that the queries below read all files again.
            conf.setLong("td.query.timeRange.from", 0);

            // a MapReduce stage: the WHERE reaches TDInputFormat, which lists hour 00's file only (once)
            query("CREATE TEMPORARY FUNCTION msgpack_serialize AS 'com.telriza.hadoop.hive.udf.MessagePackSerialize'");
            // msgpack_serialize turns a value into MessagePack bytes, and hex makes them printable
            // in a text row.
            rows = query("SELECT s, i, hex(msgpack_serialize(a)), hex(msgpack_serialize(m)) FROM www"
                + " WHERE time = " + H0 + " OR time = " + (H0 + 1200));
            // Both equalities fall in hour 00, so only hour 00's file is read and the planted
            // record is never seen; of that file's two records only time H0 matches.
            assertEquals(1, rows.size());
            String[] cols = rows.get(0).split("\t");
            assertEquals("a", cols[0]);
            assertEquals("1", cols[1]);
            // Decoding the hex and reading the bytes back as MessagePack must reproduce the
            // original array and map.
            assertEquals("[1,2]", new MessagePack().read(Hex.decodeHex(cols[2].toCharArray())).toString());
            assertEquals("{\"k\":\"v1\"}", new MessagePack().read(Hex.decodeHex(cols[3].toCharArray())).toString());

            // Authorization is switched on only after the data queries; reads still succeed, while
            // CREATE, INSERT and DROP are refused with the privilege that is missing.
            conf.setBoolean("hive.security.authorization.enabled", true);
            conf.set("hive.security.authorization.manager", ReadOnlyAuthorizationProvider.class.getName());
            ss.setAuthorizer(HiveUtils.getAuthorizeProviderManager(conf, ss.getAuthenticator()));
            assertEquals(5, query("SELECT * FROM www").size());
            assertTrue(refused("CREATE TABLE t2 (x int)").contains("No privilege 'Create' found"));
            assertTrue(refused("INSERT OVERWRITE TABLE www SELECT * FROM www").contains("No privilege 'Update' found"));
            assertTrue(refused("DROP TABLE www").contains("No privilege 'Drop' found"));
        } finally {
            System.setProperty("java.version", javaVersion);
            // Only this run's bucket directories under the mock backend's default directory are
            // removed here; the TemporaryFolder rule removes the rest.
            FileUtil.fullyDelete(new File(LocalMockStorageBackend.DEFAULT_DIRNAME, "rt-" + run));
            FileUtil.fullyDelete(new File(LocalMockStorageBackend.DEFAULT_DIRNAME, "ar-" + run));
        }
    }
}
