package com.telriza.hadoop.hive.runner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

/**
 * The MySQL test needs a server at URL with user td; the Mongo test runs against an in-memory
 * server on a free port.
 */
public class ResultHookRunnerTest {
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/td_result";
    private static final String[] AS_COLUMNS = {"time:bigint", "relation:string", "action:string",
            "o1:string", "o2:string", "o3:string", "value:double"};

    private static Value v(Object o) {
        if (o == null) {
            return ValueFactory.createNilValue();
        } else if (o instanceof Value) {
            return (Value) o;
        } else if (o instanceof String) {
            return ValueFactory.createRawValue((String) o);
        } else if (o instanceof Boolean) {
            return ValueFactory.createBooleanValue((Boolean) o);
        } else if (o instanceof Double) {
            return ValueFactory.createFloatValue((Double) o);
        }
        // Other numbers become integers through longValue.
        return ValueFactory.createIntegerValue(((Number) o).longValue());
    }

    private static Value row(Object... cols) {
        Value[] a = new Value[cols.length];
        for (int i = 0; i < cols.length; i++) {
            a[i] = v(cols[i]);
        }
        return ValueFactory.createArrayValue(a);
    }

    private static byte[] pack(Value... rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Packer packer = new MessagePack().createPacker(bytes);
        for (Value r : rows) {
            packer.write(r);
        }
        return bytes.toByteArray();
    }

    private static byte[] run(Configuration conf, String[] columns, byte[] in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ResultHookRunner.run(conf, columns, new ByteArrayInputStream(in), out);
        return out.toByteArray();
    }

    private static List<String> select(Statement stmt, String sql) throws Exception {
        List<String> rows = new ArrayList<String>();
        ResultSet rs = stmt.executeQuery(sql);
        while (rs.next()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                sb.append(i > 1 ? "|" : "").append(rs.getString(i));
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    @Test
    public void writesResultToMySQLReplacingTheTable() throws Exception {
        // A unique table name keeps runs apart, and finally drops the table.
        String table = "t_" + UUID.randomUUID().toString().replace("-", "");
        Configuration conf = new Configuration();
        conf.set("td.result.type", "mysql");
        conf.set("td.result.jdbc.url", URL);
        conf.set("td.result.jdbc.user", "td");
        conf.set("td.result.jdbc.password", "td");
        conf.set("td.result.jdbc.table.name", table);
        conf.set("td.result.jdbc.table.temp.name", table + "_tmp");
        String[] columns = {"b:boolean", "t:tinyint", "s:smallint", "i:int", "l:bigint", "f:float",
                "d:double", "str:string", "a:array<int>", "m:map<string,int>"};
        Value map = ValueFactory.createMapValue(new Value[] {v("k"), v(1)});

        // The rows are a full row, a row of nulls, a bare map instead of a row, a two-column row,
        // and a tinyint of 300.
        byte[] first = pack(
                row(true, 1, 2, 3, 4000000000L, 1.5, 2.25, "x", row(1, 2), map),
                row(null, null, null, null, null, null, null, null, null, null),
                map,
                row(true, 1),
                row(true, 300, 2, 3, 4, 1.5, 2.25, "x", row(), map));
        // run echoes its input unchanged to out.
        assertArrayEquals(first, run(conf, columns, first));

        Connection conn = DriverManager.getConnection(URL, "td", "td");
        Statement stmt = conn.createStatement();
        try {
            String select = "SELECT * FROM `" + table + "` ORDER BY l DESC";
            // Only the first two rows reach the table. true reads back as 1, and DESC puts the
            // null row last.
            assertEquals("[1|1|2|3|4000000000|1.5|2.25|x|[1,2]|{\"k\":1}, "
                    + "null|null|null|null|null|null|null|null|null|null]",
                    select(stmt, select).toString());

            // A second run replaces the table contents instead of appending.
            run(conf, columns, pack(row(false, -1, -2, -3, -4, 0.5, 0.25, "y", null, map)));
            assertEquals("[0|-1|-2|-3|-4|0.5|0.25|y|null|{\"k\":1}]", select(stmt, select).toString());

            try {
                run(conf, columns, new byte[] {(byte) 0x91, (byte) 0xc1});
                fail();
            } catch (Exception expected) {
            }
            // A failed run leaves the previous table as it was.
            assertEquals("[0|-1|-2|-3|-4|0.5|0.25|y|null|{\"k\":1}]", select(stmt, select).toString());
            // Nothing but the table itself matches its prefix, so the temp table is gone.
            assertEquals("[" + table + "]",
                    select(stmt, "SHOW TABLES LIKE '" + table + "%'").toString());
        } finally {
            stmt.executeUpdate("DROP TABLE IF EXISTS `" + table + "`");
            conn.close();
        }
    }

    @Test
    public void writesAggregationSchemaToMongo() throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 0);
        String address = "127.0.0.1:" + server.getLocalAddress().getPort();
        MongoClient client = new MongoClient("127.0.0.1", server.getLocalAddress().getPort());
        try {
            Configuration conf = new Configuration();
            conf.set("td.result.type", "mongo_as");
            conf.set("td.result.mongo.servers", address);
            try {
                // Even with no input, the missing database name is reported first.
                run(conf, AS_COLUMNS, new byte[0]);
                fail();
            } catch (IOException e) {
                assertEquals("td.result.mongo.db.name is not set", e.getMessage());
            }

            conf.set("td.result.mongo.db.name", "as");
            conf.setInt("td.result.mongo.as.date", 1);
            conf.setInt("td.result.mongo.as.hour", 2);
            conf.set("td.result.mongo.collection.name", "h_01_02");
            conf.set("td.result.mongo.collection.temp.name", "tmp_h");
            // u1's attribute and action rows at time 100 join one document. u2's second view at
            // time 100 replaces 7 with 2.0, and time 200 starts a new document.
            run(conf, AS_COLUMNS, pack(
                    row(100, "u1", "view", null, null, null, 1.0),
                    row(100, "u1", null, "age", null, null, 30.0),
                    row(100, "u2", "view", null, null, null, 7),
                    row(100, "u2", "view", null, null, null, 2.0),
                    row(200, "u2", "view", null, null, null, 3.0)));
            DB db = client.getDB("as");
            // Here _id runs from 102000000000 upward by one per document.
            assertEquals("[{ \"_id\" : 102000000000 , \"relation\" : \"u1\" , \"date\" : 1 , \"hour\" : 2 ,"
                    + " \"attrs\" : { \"age\" : 30.0} , \"actions\" : { \"view\" : 1.0}},"
                    + " { \"_id\" : 102000000001 , \"relation\" : \"u2\" , \"date\" : 1 , \"hour\" : 2 ,"
                    + " \"attrs\" : { } , \"actions\" : { \"view\" : 2.0}},"
                    + " { \"_id\" : 102000000002 , \"relation\" : \"u2\" , \"date\" : 1 , \"hour\" : 2 ,"
                    + " \"attrs\" : { } , \"actions\" : { \"view\" : 3.0}}]",
                    db.getCollection("h_01_02").find().sort(new BasicDBObject("_id", 1)).toArray().toString());

            // This run also unions h_01_ up to h_01_99 into d_01 and cleans up h_00_ up to
            // h_01_03.
            conf.setInt("td.result.mongo.as.hour", 3);
            conf.set("td.result.mongo.collection.name", "h_01_03");
            conf.set("td.result.mongo.as.union.begin", "h_01_");
            conf.set("td.result.mongo.as.union.end", "h_01_99");
            conf.set("td.result.mongo.as.union.temp", "tmp_d");
            conf.set("td.result.mongo.as.union.to", "d_01");
            conf.set("td.result.mongo.as.cleanup.begin", "h_00_");
            conf.set("td.result.mongo.as.cleanup.end", "h_01_03");
            db.getCollection("h_00_23").insert(new BasicDBObject("_id", 1));
            run(conf, AS_COLUMNS, pack(row(300, "u3", "view", null, null, null, 4.0)));

            TreeSet<String> names = new TreeSet<String>(db.getCollectionNames());
            // system.indexes is dropped so that only data collections are compared.
            names.remove("system.indexes");
            // Cleanup removed h_00_23 and h_01_02 but kept h_01_03, and the temp collections are
            // gone.
            assertEquals("[d_01, h_01_03]", names.toString());
            // d_01 holds the three h_01_02 documents plus the one in h_01_03.
            assertEquals(4, db.getCollection("d_01").count());
            assertEquals(1, db.getCollection("h_01_03").count());
        } finally {
            client.close();
            server.shutdownNow();
        }
    }
}
