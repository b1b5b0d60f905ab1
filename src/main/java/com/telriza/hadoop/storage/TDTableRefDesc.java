/*
 * Holds a user id, a database name and a table reference name as public fields with getters only.
 * Unlike TDTableDesc, it has no serialization, ordering or equality of its own.
 */
package com.telriza.hadoop.storage;

public class TDTableRefDesc {
    public String userId;
    public String databaseName;
    public String tableRefName;

    public TDTableRefDesc() { }

    public TDTableRefDesc(String userId, String databaseName,
            String tableRefName) {
        this.userId = userId;
        this.databaseName = databaseName;
        this.tableRefName = tableRefName;
    }

    public String getUserId() {
        return userId;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getTableRefName() {
        return tableRefName;
    }
}
