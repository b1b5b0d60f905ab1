/*
 * Hive storage handler that forwards a fixed set of table properties into the job properties,
 * picks the input format class from configuration, and always pairs it with the MessagePack SerDe.
 * Hive calls configureTableJobProperties while planning, so the copied keys are what the input
 * format and SerDe can later read from the job configuration. The input format falls back to
 * TDInputFormat when the configured class name is blank or cannot be loaded.
 */
package com.telriza.hadoop.hive.mapred;

import com.telriza.hadoop.hive.serde2.MessagePackSerDe;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.ql.metadata.DefaultStorageHandler;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.hive.serde2.SerDe;
import org.apache.hadoop.mapred.InputFormat;

public class TDStorageHandler
        extends DefaultStorageHandler {
    public static final Log LOG = LogFactory
            .getLog(TDStorageHandler.class.getName());

    @Override
    public void configureTableJobProperties(TableDesc tableDesc,
        Map<String, String> jobProperties)
    {
        final Properties tableProperties = tableDesc.getProperties();

        // Each key is copied only when the table defines it, so an absent property leaves
        // jobProperties untouched rather than inserting a null.
        String val;
        if ((val = tableProperties.getProperty("td.storage.user")) != null) {
            jobProperties.put("td.storage.user", val);
        }
        if ((val = tableProperties.getProperty("td.storage.database")) != null) {
            jobProperties.put("td.storage.database", val);
        }
        if ((val = tableProperties.getProperty("td.storage.table")) != null) {
            jobProperties.put("td.storage.table", val);
        }

        if ((val = tableProperties.getProperty("td.hive.timeColumn")) != null) {
            jobProperties.put("td.hive.timeColumn", val);
        }

        if ((val = tableProperties.getProperty("msgpack.columns.mapping")) != null) {
            jobProperties.put("msgpack.columns.mapping", val);
        }
    }

    @Override
    public Class<? extends InputFormat> getInputFormatClass()
    {
        // An unset or empty setting skips reflection entirely; a name that fails to load is logged
        // and also falls through to TDInputFormat below.
        String className = getConf().get("td.hadoop.inputformat.class", "");
        if (!className.isEmpty()) {
            try {
                return (Class<? extends InputFormat>) Class.forName(className);
            } catch (ClassNotFoundException e) {
                LOG.error(e.getMessage(), e);
            }
        }
        return TDInputFormat.class;
    }

    @Override
    public Class<? extends SerDe> getSerDeClass()
    {
        return MessagePackSerDe.class;
    }
}
