/*
 * Chooses a result hook from the td.result.type setting, "mysql" or "mongo_as". Any other value,
 * including an unset one, returns null, so callers must handle having no hook.
 */
package com.telriza.hadoop.hive.result;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;

public class ResultHookFactory {
    public static ResultHook create(Configuration conf, OutputStream output) throws IOException {
        String type = conf.get("td.result.type", "");
        if (type.equals("mysql")) {
            return new MySQLResultHook(conf, output);
        } else if (type.equals("mongo_as")) {
            return new MongoAggregationSchemaResultHook(conf, output);
        }
        return null;
    }
}
