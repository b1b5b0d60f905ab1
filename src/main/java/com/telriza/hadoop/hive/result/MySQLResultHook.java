/*
 * MySQL variant of the JDBC result hook: staging tables are created as InnoDB with utf8, and
 * overwriteTable moves the staged data to the target name by renaming. When the target already
 * exists, its old contents end up under the staging name and are dropped.
 */
package com.telriza.hadoop.hive.result;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.hadoop.conf.Configuration;

public class MySQLResultHook extends JDBCResultHook {
    public MySQLResultHook(Configuration conf, OutputStream output) throws IOException {
        super(conf, output);
    }

    @Override
    protected void overwriteTable(String from, String to) throws IOException, SQLException {
        boolean toExists = false;
        DatabaseMetaData dbm = conn.getMetaData();
        // getTables takes a name pattern in which _ and % act as wildcards, so the exact name is
        // compared before the target counts as existing.
        ResultSet rs = dbm.getTables(null, null, to, new String[]{"TABLE"});
        while (rs.next()) {
        	String tableName = rs.getString("TABLE_NAME");
        	if (tableName.equals(to)) {
        		toExists = true;
        		break;
        	}
        }
        rs.close();

        // With no target, one rename moves the staging table into place and nothing is dropped.
        if (!toExists) {
        	Statement stmt = conn.createStatement();
            try {
            	String sql = "RENAME TABLE `"+escapeIdentifier(from)+"` TO `"+escapeIdentifier(to)+"`";
            	LOG.info("SQL: " + sql);
                stmt.executeUpdate(sql);
            } finally {
            	stmt.close();
            }
        	return;
        }

        String swapTemp = to + "_SWAP_TEMP";
        // The temporary name must be free, or the three-way rename below fails.
        dropTableIfExists(swapTemp);

        Statement stmt = conn.createStatement();
        try {
            String sql;
            if (toExists) {
            	// MySQL applies all pairs of one RENAME TABLE statement together, so readers see
            	// either the old target or the new one; afterwards from holds the previous target
            	// data.
            	sql = new StringBuilder()
            		.append("RENAME TABLE ")
            		.append("`").append(escapeIdentifier(from)).append("` TO `").append(escapeIdentifier(swapTemp)).append("`, ")
            		.append("`").append(escapeIdentifier(to)).append("` TO `").append(escapeIdentifier(from)).append("`, ")
            		.append("`").append(escapeIdentifier(swapTemp)).append("` TO `").append(escapeIdentifier(to)).append("`")
            		.toString();
            } else {
            	sql = "RENAME TABLE `"+escapeIdentifier(from)+"` TO `"+escapeIdentifier(to)+"`";
            }

            LOG.info("SQL: " + sql);
            stmt.executeUpdate(sql);
        } finally {
        	stmt.close();
        }

        // Removes the previous target contents, which now sit under the staging name.
        dropTableIfExists(from);
    }

    // doubles backticks so a name cannot close its quoted identifier
    private static String escapeIdentifier(String name) {
        return name.replace("`", "``");
    }

    @Override
    protected String buildCreateTableSQL(String name) {
        String base = super.buildCreateTableSQL(name);
        return base + " ENGINE=InnoDB DEFAULT CHARSET=utf8";
    }
}
