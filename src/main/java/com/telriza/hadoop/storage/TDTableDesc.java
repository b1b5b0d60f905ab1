/*
 * Identifies a table by user id, database name and table name. As a Hadoop WritableComparable, it
 * can be serialized and sorted, for example as a MapReduce key. write and readFields must keep the
 * same field order: user, database, table, each written as a Text string.
 */
package com.telriza.hadoop.storage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

public class TDTableDesc implements WritableComparable<TDTableDesc> {
    public String userId;
    public String databaseName;
    public String tableName;

    /**
     * Hadoop creates Writables reflectively and then fills them with readFields, which needs this
     * no-argument constructor.
     */
    public TDTableDesc() { }

    public TDTableDesc(String userId, String databaseName, String tableName) {
        this.userId = userId;
        this.databaseName = databaseName;
        this.tableName = tableName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void write(DataOutput out) throws IOException {
        Text.writeString(out, userId);
        Text.writeString(out, databaseName);
        Text.writeString(out, tableName);
    }

    /**
     * Reads in exactly the order write used; reordering either method would mix up the fields.
     */
    public void readFields(DataInput in) throws IOException {
        userId = Text.readString(in);
        databaseName = Text.readString(in);
        tableName = Text.readString(in);
    }

    /**
     * Compares the table name first, then the database, then the user, so sorting places equal
     * table names together across databases and users.
     */
    public int compareTo(TDTableDesc w) {
        int t = tableName.compareTo(w.tableName);
        if (t != 0) {
            return t;
        }
        int d = databaseName.compareTo(w.databaseName);
        if (d != 0) {
            return d;
        }
        return userId.compareTo(w.userId);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof TDTableDesc)) {
            return false;
        }
        TDTableDesc that = (TDTableDesc) o;
        return this.tableName.equals(that.tableName)
            && this.databaseName.equals(that.databaseName)
            && this.userId.equals(that.userId);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal descriptors always get equal hash codes.
        return tableName.hashCode() ^ databaseName.hashCode() ^ userId.hashCode();
    }

    @Override
    public String toString() {
        return String.format("TDTableDesc{user=%s,db=%s,table=%s}",
                userId, databaseName, tableName);
    }
}
