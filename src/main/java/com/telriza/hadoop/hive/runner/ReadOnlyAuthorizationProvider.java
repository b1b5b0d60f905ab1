/*
 * Rejects any Hive authorization request that needs a write privilege and lets every other request
 * through. Each authorize overload ignores the database, table, partition, column and
 * read-privilege arguments and passes only the write privileges to authorizeWritePriv. A request
 * is denied by an AuthorizationException and allowed by returning normally.
 */
package com.telriza.hadoop.hive.runner;

import java.util.List;

import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.ql.metadata.AuthorizationException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.metadata.Partition;
import org.apache.hadoop.hive.ql.metadata.Table;
import org.apache.hadoop.hive.ql.security.authorization.HiveAuthorizationProviderBase;
import org.apache.hadoop.hive.ql.security.authorization.Privilege;

public class ReadOnlyAuthorizationProvider extends HiveAuthorizationProviderBase {

    @Override
    public void authorize(Privilege[] readRequiredPriv, Privilege[] writeRequiredPriv)
        throws HiveException, AuthorizationException
    {
        authorizeWritePriv(writeRequiredPriv);
    }

    @Override
    public void authorize(Database db, Privilege[] readRequiredPriv, Privilege[] writeRequiredPriv)
        throws HiveException, AuthorizationException
    {
        authorizeWritePriv(writeRequiredPriv);
    }

    @Override
    public void authorize(Table table, Privilege[] readRequiredPriv, Privilege[] writeRequiredPriv)
        throws HiveException, AuthorizationException
    {
        authorizeWritePriv(writeRequiredPriv);
    }

    @Override
    public void authorize(Partition part, Privilege[] readRequiredPriv, Privilege[] writeRequiredPriv)
        throws HiveException, AuthorizationException
    {
        authorizeWritePriv(writeRequiredPriv);
    }

    @Override
    public void authorize(Table table, Partition part, List<String> columns, Privilege[] readRequiredPriv, Privilege[] writeRequiredPriv)
        throws HiveException, AuthorizationException
    {
        authorizeWritePriv(writeRequiredPriv);
    }

    /**
     * A null or empty array returns without error, so read-only requests always pass; otherwise
     * only the first privilege is named in the message, so an array of two write privileges
     * reports just the first one.
     */
    protected void authorizeWritePriv(Privilege[] writeRequiredPriv)
        throws HiveException, AuthorizationException
    {
        if (writeRequiredPriv != null && writeRequiredPriv.length > 0) {
            throw new AuthorizationException("No privilege '" + writeRequiredPriv[0].toString() + "' found");
        }
    }
}
