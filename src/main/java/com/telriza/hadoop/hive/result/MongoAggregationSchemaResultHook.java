/*
 * Writes MessagePack records into MongoDB as documents built by MongoStreamingDocumentBuilder,
 * loading them into a temporary collection that is renamed into place on commit. The constructor
 * reads server, credential and date/hour settings, validates them and pings the database; begin
 * opens the connection that the later calls share. On commit the new collection is finished first,
 * then MongoCollectionUnion merges a configured range of collections and MongoCollectionCleanup
 * drops another range, both through the same database handle.
 */
package com.telriza.hadoop.hive.result;

import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.Mongo;
import com.mongodb.MongoOptions;
import com.mongodb.ServerAddress;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.msgpack.MessageTypeException;
import org.msgpack.type.Value;

public class MongoAggregationSchemaResultHook extends ValueResultHook {
    public static final Log LOG = LogFactory
            .getLog(MongoAggregationSchemaResultHook.class.getName());

    private List<ServerAddress> servers;
    private String user;
    private String password;
    private String dbName;

    /**
     * Both default to -1, meaning unset; they feed the document builder and the document id
     * offset.
     */
    private int dateValue;
    private int hourValue;

    private String unionBegin;
    private String unionEnd;
    private String unionCleanupPrefix;

    private MongoStreamingDocumentBuilder documentBuilder;
    private MongoCollectionBuilder collectionBuilder;
    private MongoCollectionUnion union;
    private MongoCollectionCleanup cleanup;

    private Mongo mongo;
    private DB db;

    public MongoAggregationSchemaResultHook(
            final Configuration conf, final OutputStream output)
            throws IOException {

        super(output);

        // An unset setting yields an empty list, which the check below rejects.
        servers = parseAddresses(conf.get("td.result.mongo.servers", ""));
        user = conf.get("td.result.mongo.user", "");
        password = conf.get("td.result.mongo.password", "");
        dbName = conf.get("td.result.mongo.db.name", "");

        dateValue = conf.getInt("td.result.mongo.as.date", -1);
        hourValue = conf.getInt("td.result.mongo.as.hour", -1);

        if (servers.isEmpty()) {
            throw new IOException("td.result.mongo.servers is not set");
        }
        if (dbName.isEmpty()) {
            throw new IOException("td.result.mongo.db.name is not set");
        }

        documentBuilder = new MongoStreamingDocumentBuilder(dateValue, hourValue);
        collectionBuilder = new MongoCollectionBuilder(conf);
        union = new MongoCollectionUnion(conf);
        cleanup = new MongoCollectionCleanup(conf);

        // Every collection this hook builds gets a descending background index on relation.
        collectionBuilder.addIndex("relation");

        // Ids start at (date*100 + hour)*1000000000, with negative values counted as 0; e.g. date
        // 20 and hour 5 give 2005000000000, so each distinct date*100+hour value starts its own
        // block of one billion ids.
        long docIdOffset = (
                (dateValue >= 0 ? dateValue : 0) * 100 +
                (hourValue >= 0 ? hourValue : 0)
                ) * 1000000000L;
        collectionBuilder.setDocIdOffset(docIdOffset);

        // ping
        Mongo m = connectMongo();
        try {
            openDatabase(m);
        } finally {
            m.close();
        }
    }

    @Override
    public void begin() throws IOException {
        mongo = connectMongo();
        db = openDatabase(mongo);
        collectionBuilder.begin(db);
    }

    private static List<ServerAddress> parseAddresses(String line) throws IOException {
        List<ServerAddress> result = new ArrayList<ServerAddress>();

        // Splits on commas and then colons, skipping empty entries; e.g. "h1:27018,h2" gives h1 on
        // port 27018 and h2 on the default 27017. A non-numeric port throws NumberFormatException.
        String[] addrs = line.split(",");
        for (String addr : addrs) {
            if (addr.isEmpty()) {
                continue;
            }
            String[] f = addr.split(":");
            if (f.length == 1) {
                result.add( new ServerAddress(f[0], 27017) );
            } else {
                result.add( new ServerAddress(f[0], Integer.parseInt(f[1])) );
            }
        }

        return result;
    }

    private Mongo connectMongo() throws IOException {
        // Safe mode makes each write wait for the server's acknowledgement; the wait and socket
        // timeouts are five minutes and one hour in milliseconds.
        MongoOptions opts = new MongoOptions();
        opts.autoConnectRetry = true;
        opts.maxWaitTime = 300000;
        opts.safe = true;
        opts.socketTimeout = 3600000;
        return new Mongo(servers, opts);
    }

    private DB openDatabase(Mongo mongo) throws IOException {
        DB db = mongo.getDB(dbName);
        // Authentication runs only when a user is configured; an empty user opens the database
        // without it.
        if (!user.isEmpty()) {
            boolean success = db.authenticate(user, password.toCharArray());
            if (!success) {
                throw new IOException("MongoDB authentication failed");
            }
        }
        return db;
    }

    @Override
    public void next(Value v) throws IOException {
        try {
            // A null from the builder means no finished document for this record, and nothing is
            // added.
            DBObject doc = documentBuilder.addRecord(v);
            if (doc != null) {
                collectionBuilder.addDocument(doc);
            }
        } catch (MessageTypeException ex) {
            LOG.warn("type conversion error: " + ex);
            StringWriter w = new StringWriter();
            ex.printStackTrace(new PrintWriter(w));
            LOG.warn(w.toString());
        }
    }

    @Override
    public void commit() throws IOException {
        // The builder may still hold a document after the last record; it is added and the builder
        // reset before the collection is committed.
        DBObject doc = documentBuilder.getDocument();
        if (doc != null) {
            collectionBuilder.addDocument(doc);
            documentBuilder.reset();
        }

        // The new collection is renamed into place before union and cleanup scan the database's
        // collection names, so it can fall into their ranges.
        collectionBuilder.commit();
        union.perform(db);
        cleanup.perform(db);
    }

    @Override
    public void abort() throws IOException {
        // Drops the temp collections of the union and of the main builder.
        union.abort();
        collectionBuilder.abort();
    }

    @Override
    public void close() throws IOException {
        // mongo is still null when begin never ran.
        if (mongo != null) {
            mongo.close();
        }
        super.close();
    }
}
