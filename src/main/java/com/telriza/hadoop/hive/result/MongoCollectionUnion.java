/*
 * Copies every document from the collections whose names fall in a configured range into one
 * collection, built as a MongoCollectionBuilder temp collection and renamed to the union target.
 * It is enabled only when at least one bound and both the temp and target names are set; when
 * disabled, addIndex, perform and abort do nothing.
 */
package com.telriza.hadoop.hive.result;

import com.mongodb.CommandResult;
import com.mongodb.DB;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class MongoCollectionUnion {
    public static final Log LOG = LogFactory
            .getLog(MongoCollectionUnion.class.getName());

    private boolean enabled;

    private String unionBegin;
    private String unionEnd;
    private String unionTemp;
    private String unionTo;

    private MongoCollectionBuilder collectionBuilder;

    public MongoCollectionUnion(Configuration conf) throws IOException {
        this(
            conf.get("td.result.mongo.as.union.begin"),
            conf.get("td.result.mongo.as.union.end"),
            conf.get("td.result.mongo.as.union.temp"),
            conf.get("td.result.mongo.as.union.to"),
            conf.getInt("td.result.mongo.buffer.maxRows", 10000)
            );
    }

    public MongoCollectionUnion(String unionBegin, String unionEnd,
            String unionTemp, String unionTo, int bufferLimit)
            throws IOException {
        this.unionBegin = unionBegin;
        this.unionEnd = unionEnd;
        this.unionTemp = unionTemp;
        this.unionTo = unionTo;

        // E.g. begin set, end null, and temp and target both set enables a range with no upper
        // bound.
        enabled = (unionBegin != null || unionEnd != null) &&
            unionTemp != null && unionTo != null;

        if (enabled) {
            collectionBuilder = new MongoCollectionBuilder(unionTo, unionTemp, bufferLimit);
        }
    }

    public void addIndex(String name) {
        if (enabled) {
            collectionBuilder.addIndex(name);
        }
    }

    public void addIndex(String[] names) {
        if (enabled) {
            collectionBuilder.addIndex(names);
        }
    }

    public void perform(DB db) throws IOException {
        if (!enabled) {
            return;
        }

        Set<String> cols = createCollectionNameList(db, unionBegin, unionEnd);

        long totalSize = 0;
        // Sums the size reported by each collection's stats; throwOnError makes a failed stats
        // command stop the union before anything is copied.
        for (String col : cols) {
            CommandResult r = db.getCollection(col).getStats();
            r.throwOnError();
            totalSize += ((Number) r.get("size")).longValue();
        }

        // begin drops and recreates the temp collection, and each copied document gets a fresh _id
        // from the builder counting up from 0, replacing its original one.
        collectionBuilder.begin(db);
        for (String col : cols) {
            DBCursor cursor = db.getCollection(col).find();
            for (DBObject doc : cursor) {
                collectionBuilder.addDocument(doc);
            }
        }

        collectionBuilder.commit();
    }

    public void abort() throws IOException {
        if (!enabled) {
            return;
        }
        collectionBuilder.abort();
    }

    /**
     * Keeps names n with begin <= n < end in String.compareTo order, a null bound leaving that
     * side open; e.g. begin c1 and end c3 keep c1 and c2 and drop c3.
     */
    public static Set<String> createCollectionNameList(DB db, String begin, String end)
            throws IOException {
        Set<String> set = db.getCollectionNames();

        Iterator<String> i = set.iterator();
        while (i.hasNext()) {
            String col = i.next();
            if (begin != null && col.compareTo(begin) < 0) {
                i.remove();
            } else if (end != null && col.compareTo(end) >= 0) {
                i.remove();
            }
        }

        return set;
    }
}
