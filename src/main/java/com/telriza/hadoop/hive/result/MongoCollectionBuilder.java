/*
 * Buffers documents and inserts them into a temporary MongoDB collection, then indexes it and
 * renames it over the target collection on commit. Configuration gives the target and temp names
 * and the buffer size; begin must be called with a database before addDocument, flush, commit or
 * abort, since those use the temp collection it creates. Each document is given a sequential _id
 * counting up from the offset set by setDocIdOffset.
 */
package com.telriza.hadoop.hive.result;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.Mongo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;

public class MongoCollectionBuilder {
    private String collectionName;
    private String tempCollectionName;
    private int bufferLimit;

    private Mongo mongo;
    private DB db;
    private DBCollection tempCol;

    private List<DBObject> buffer;

    /**
     * Next _id to assign; starts at the offset and is incremented once per document.
     */
    private long docId;
    /**
     * Zero or less gives an ordinary collection; a positive value makes begin create a capped
     * collection of that many bytes.
     */
    private long capSize;

    private List<String[]> indexes;

    public MongoCollectionBuilder(Configuration conf) throws IOException {
        this(
            conf.get("td.result.mongo.collection.name", ""),
            conf.get("td.result.mongo.collection.temp.name", ""),
            conf.getInt("td.result.mongo.buffer.maxRows", 10000)
            );
    }

    public MongoCollectionBuilder(String collectionName, String tempCollectionName, int bufferLimit)
            throws IOException {
        if (collectionName.isEmpty()) {
            throw new IOException("td.result.mongo.collection.name is not set");
        }
        if (tempCollectionName.isEmpty()) {
            throw new IOException("td.result.mongo.collection.temp.name is not set");
        }

        this.collectionName = collectionName;
        this.tempCollectionName = tempCollectionName;
        this.bufferLimit = bufferLimit;

        this.buffer = new ArrayList<DBObject>();
        this.docId = 0;
        this.capSize = 0;
        this.indexes = new ArrayList<String[]>();
    }

    public void setDocIdOffset(long offset) {
        this.docId = offset;
    }

    public void setCapSize(long capSize) {
        this.capSize = capSize;
    }

    public void addIndex(String name) {
        this.indexes.add(new String[] { name });
    }

    public void addIndex(String[] names) {
        this.indexes.add(names);
    }

    public void begin(DB db) throws IOException {
        this.db = db;
        this.tempCol = createTempCollection(db, tempCollectionName, capSize);
    }

    private static DBCollection createTempCollection(DB db, String name, long capSize)
            throws IOException {
        // Any existing collection of that name is dropped so each run starts empty.
        db.getCollection(name).drop();
        if (capSize > 0) {
            DBObject opts = new BasicDBObject();
            opts.put("capped", true);
            opts.put("size", capSize);
            return db.createCollection(name, opts);
        } else {
            return db.getCollection(name);
        }
    }

    private static void createIndexes(DBCollection col, List<String[]> indexes)
            throws IOException {
        for (String[] names : indexes) {
            DBObject keys = new BasicDBObject();
            for (String name : names) {
                // Every key in an index is descending, e.g. {"relation": -1}; the background
                // option keeps the build from blocking other operations.
                keys.put(name, -1);
            }
            DBObject opts = new BasicDBObject();
            opts.put("background", true);
            col.ensureIndex(keys, opts);
        }
    }

    public void addDocument(DBObject doc) throws IOException {
        // Overwrites any _id the document already carried.
        doc.put("_id", docId++);
        buffer.add(doc);
        // Flushes only once the buffer passes the limit, so with limit 10000 each insert carries
        // 10001 documents.
        if (buffer.size() > bufferLimit) {
            flush();
        }
    }

    public void flush() throws IOException {
        tempCol.insert(buffer);
        buffer.clear();
    }

    public void commit() throws IOException {
        if (!buffer.isEmpty()) {
            flush();
        }
        if (!indexes.isEmpty()) {
            createIndexes(tempCol, indexes);
        }
        // Indexes are built on the temp collection before the rename, and the rename drops any
        // existing collection with the target name.
        tempCol.rename(collectionName, true);
    }

    public void abort() throws IOException {
        tempCol.drop();
    }
}
