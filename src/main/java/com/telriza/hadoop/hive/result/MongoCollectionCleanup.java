/*
 * Drops every collection whose name lies in a configured half-open range, begin inclusive and end
 * exclusive, and is run after the aggregation hook commits. perform does nothing unless both
 * bounds are set.
 */
package com.telriza.hadoop.hive.result;

import com.mongodb.DB;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class MongoCollectionCleanup {
    public static final Log LOG = LogFactory
            .getLog(MongoCollectionCleanup.class.getName());

    private boolean enabled;

    private String cleanupBegin;
    private String cleanupEnd;

    public MongoCollectionCleanup(Configuration conf) throws IOException {
        this(
            conf.get("td.result.mongo.as.cleanup.begin"),
            conf.get("td.result.mongo.as.cleanup.end")
            );
    }

    public MongoCollectionCleanup(String cleanupBegin, String cleanupEnd)
            throws IOException {
        this.cleanupBegin = cleanupBegin;
        this.cleanupEnd = cleanupEnd;
        enabled = cleanupBegin != null || cleanupEnd != null;
    }

    public void perform(DB db) throws IOException {
        if (cleanupBegin == null || cleanupEnd == null) {
            return;
        }

        // Reuses the union's range filter, so cleanup and union select collections by the same
        // name ordering.
        Set<String> cols = MongoCollectionUnion.createCollectionNameList(
                db, cleanupBegin, cleanupEnd);

        for (String col : cols) {
            db.getCollection(col).drop();
        }
    }
}
