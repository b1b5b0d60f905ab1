/*
 * Command-line entry that feeds serialized result rows to a result hook. main frees stdin and
 * stdout for the row data and builds the Hadoop configuration. run then parses the column specs
 * and drives the hook through setSchema, begin, the byte copy and commit, calling abort on failure
 * and close in every case.
 */
package com.telriza.hadoop.hive.runner;

import com.telriza.hadoop.hive.result.ResultHook;
import com.telriza.hadoop.hive.result.ResultHookFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.util.GenericOptionsParser;

// Writes a query result (msgpack arrays, one per row, read from stdin) through the result hook
// named by td.result.type; the rows also pass on to stdout.
public class ResultHookRunner {
    public static void run(Configuration conf, String[] columns, InputStream in, OutputStream out)
            throws IOException {
        String[] names = new String[columns.length];
        String[] types = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            // The limit of two parts lets the type contain colons, e.g. "s:struct<a:int>" gives
            // name "s" and type "struct<a:int>".
            String[] f = columns[i].split(":", 2);
            if (f.length != 2) {
                throw new IllegalArgumentException("expected <name>:<hive type> but got " + columns[i]);
            }
            names[i] = f[0];
            types[i] = f[1];
        }

        ResultHook hook = ResultHookFactory.create(conf, out);
        if (hook == null) {
            throw new IOException("unknown td.result.type: " + conf.get("td.result.type"));
        }
        try {
            hook.setSchema(names, types);
            hook.begin();
            try {
                // The hook takes the raw bytes as an output stream; false leaves both streams
                // open, and the hook is closed below.
                IOUtils.copyBytes(in, hook, 64 * 1024, false);
                hook.commit();
            } catch (Exception ex) {
                hook.abort();
                throw ex;
            }
        } finally {
            hook.close();
        }
    }

    public static void main(String[] args) throws Exception {
        InputStream in = System.in;
        OutputStream out = System.out;
        // The real streams stay in in and out; emptying System.in and pointing System.out at
        // stderr keeps anything else that reads stdin or prints to stdout, including the usage
        // text, away from the rows.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        System.setOut(System.err);

        Configuration conf = new Configuration();

        GenericOptionsParser op = new GenericOptionsParser(conf, args);
        conf = op.getConfiguration();
        args = op.getRemainingArgs();

        if (args.length == 0) {
            GenericOptionsParser.printGenericCommandUsage(System.out);
            System.out.println("Usage: ResultHookRunner <column>:<hive type>... < rows > rows");
            System.exit(1);
        }

        run(conf, args, in, out);
    }
}
