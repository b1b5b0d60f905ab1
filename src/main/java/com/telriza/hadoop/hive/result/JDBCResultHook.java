/*
 * Streams MessagePack rows into a relational table over JDBC, staging them in a temporary table
 * that replaces the target on commit. The expected call order is constructor, setSchema, begin,
 * next for each row, then commit or abort, then close. setSchema fills the column names and
 * converters that begin uses to create the temp table and build the INSERT, and begin opens the
 * connection, with autocommit off, that next and commit share. Rows are grouped into JDBC batches
 * of batchRows and committed on multiples of commitRows.
 */
package com.telriza.hadoop.hive.result;

import com.telriza.hadoop.hive.result.jdbc.Converter;
import com.telriza.hadoop.hive.result.jdbc.ConverterFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.msgpack.MessageTypeException;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;

public abstract class JDBCResultHook extends ValueResultHook {
    public static final Log LOG = LogFactory.getLog(JDBCResultHook.class.getName());

    private String url;
    private String user;
    private String password;

    /**
     * Staging table that begin recreates and commit moves over tableName.
     */
    protected String tempTableName;
    protected String tableName;
    protected int batchRows;
    protected int commitRows;

    protected Connection conn;
    protected PreparedStatement batch;
    /**
     * Rows added to the batch since construction; next and commit take it modulo batchRows and
     * commitRows to decide when to execute and when to commit.
     */
    protected int numRecord;

    protected ConverterFactory converterFactory = new ConverterFactory();

    protected String[] columnNames;
    /**
     * Parallel to columnNames: converter i binds column i to JDBC parameter i+1 and supplies that
     * column's SQL type for CREATE TABLE.
     */
    protected Converter[] columnConverters;

    public JDBCResultHook(Configuration conf, OutputStream output) throws IOException {
        super(output);

        url = conf.get("td.result.jdbc.url");
        user = conf.get("td.result.jdbc.user", "");
        password = conf.get("td.result.jdbc.password", "");

        tableName = conf.get("td.result.jdbc.table.name");
        tempTableName = conf.get("td.result.jdbc.table.temp.name");
        batchRows = conf.getInt("td.result.jdbc.batchRows", 100);
        commitRows = conf.getInt("td.result.jdbc.commitRows", 1000);
        // Rounds commitRows down to a multiple of batchRows so commits land on batch boundaries,
        // e.g. batchRows 100 and commitRows 1050 gives 1000; a value below batchRows rounds to 0
        // and is raised to batchRows. batchRows must be nonzero or the division throws.
        commitRows = (commitRows / batchRows) * batchRows;
        if (commitRows < batchRows) {
            commitRows = batchRows;
        }
        // this is for MySQL
        url = url + "?rewriteBatchedStatements=true";

        // test the connection
        try {
            // Opens and closes one connection so a bad URL or bad credentials fail in the
            // constructor; conn goes back to null so close does nothing until begin reopens it.
            conn = DriverManager.getConnection(url, user, password);
            conn.close();
            conn = null;
        } catch (SQLException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public void setSchema(String[] columnNames, String[] columnTypes) {
        // Copies the names into fresh arrays; columnTypes must be at least as long as columnNames,
        // and each type string is resolved to its converter once here rather than per row.
        this.columnNames = new String[columnNames.length];
        this.columnConverters = new Converter[columnNames.length];

        for (int i = 0; i < columnNames.length; i++) {
            this.columnNames[i] = columnNames[i];
            this.columnConverters[i] = converterFactory.getConverter(columnTypes[i]);
        }
    }

    @Override
    public void begin() throws IOException {
        try {
            conn = DriverManager.getConnection(url, user, password);
            // With autocommit off, rows reach the database only through the explicit commits in
            // next and commit.
            conn.setAutoCommit(false);
            // The temp table has to exist before the INSERT is prepared against it.
            createTempTable();
            String sql = buildInsertSQL();
            LOG.info("Prepared SQL: " + sql);
            batch = conn.prepareStatement(sql);
            batch.clearBatch();
        } catch (SQLException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * One placeholder per converter, names backquoted; e.g. columns a and b with temp table tmp
     * give INSERT INTO `tmp` (`a`, `b`) values (?, ?).
     */
    protected String buildInsertSQL() {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        sb.append("`");
        sb.append(tempTableName);
        sb.append("`");
        sb.append(" (");
        for (int i = 0; i < columnNames.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append("`");
            sb.append(columnNames[i]);
            sb.append("`");
        }
        sb.append(") values (");
        for (int i = 0; i < columnConverters.length; i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append("?");
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public void next(Value v) throws IOException {
        try {
            convertValues(batch, v);
            batch.addBatch();
            numRecord++;

            // With batchRows 100 and commitRows 1000, rows 100, 200 and so on execute the batch,
            // and rows 1000, 2000 and so on also commit the transaction.
            if (numRecord % batchRows == 0) {
                batch.executeBatch();
                if (numRecord % commitRows == 0) {
                    conn.commit();
                }
                batch.clearBatch();
            }
        } catch (MessageTypeException ex) {
            LOG.warn("type conversion error: " + ex);
            StringWriter w = new StringWriter();
            ex.printStackTrace(new PrintWriter(w));
            LOG.warn(w.toString());
        } catch (SQLException ex) {
            throw new IOException(ex);
        }
    }

    protected void convertValues(PreparedStatement batch, Value v)
            throws IOException, SQLException {
        // Each record must be an array whose length equals the column count; a mismatch is raised
        // as a type error so next skips that row.
        ArrayValue cols = v.asArrayValue();
        if (cols.size() != columnConverters.length) {
            throw new MessageTypeException("expected " + columnConverters.length
                    + " length array but got " + cols.size() + " length array");
        }
        for (int i = 0; i < columnConverters.length; i++) {
            columnConverters[i].convert(batch, i + 1, cols.get(i));
        }
    }

    @Override
    public void commit() throws IOException {
        try {
            // Executes the rows buffered since the last full batch, then puts the staging table in
            // place of the target table.
            if (numRecord % batchRows != 0) {
                batch.executeBatch();
                if (numRecord % commitRows != 0) {
                    conn.commit();
                }
                batch.clearBatch();
            }
            overwriteTable(tempTableName, tableName);
        } catch (SQLException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public void abort() throws IOException {
        // A failed drop is swallowed so the abort path does not raise a second failure.
        try {
            dropTableIfExists(tempTableName);
        } catch (SQLException ex) {
            // ignored
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ex) {
                throw new IOException(ex);
            }
            conn = null;
        }
    }

    protected void createTempTable() throws IOException, SQLException {
        try {
            // Drops a staging table left over from an earlier run so CREATE TABLE does not fail on
            // an existing name.
            dropTableIfExists(tempTableName);

            Statement stmt = conn.createStatement();
            try {
                String sql = buildCreateTableSQL(tempTableName);
                LOG.info("SQL: " + sql);
                stmt.executeUpdate(sql);
            } finally {
                stmt.close();
            }
        } catch (SQLException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Column definitions pair each backquoted name with its converter's getSQLTypeName(), e.g.
     * CREATE TABLE `tmp` (`a` T1,`b` T2).
     */
    protected String buildCreateTableSQL(String name) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE `");
        sb.append(name);
        sb.append("` (");
        for (int i = 0; i < columnNames.length; i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append("`");
            sb.append(columnNames[i]);
            sb.append("`");
            sb.append(" ");
            sb.append(columnConverters[i].getSQLTypeName());
        }
        sb.append(")");
        return sb.toString();
    }

    protected void overwriteTable(String from, String to)
            throws IOException, SQLException {
        // The target is dropped first so the staging table can take its name; the two statements
        // run separately, so between them the target name is free.
        Statement stmt = conn.createStatement();
        try {
            String sql = "DROP TABLE IF EXISTS `" + to + "`";
            LOG.info("SQL: " + sql);
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }

        stmt = conn.createStatement();
        try {
            String sql = "ALTER TABLE `" + from + "` TO `" + to + "`";
            LOG.info("SQL: " + sql);
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }

    protected void dropTableIfExists(String name)
            throws IOException, SQLException {
        Statement stmt = conn.createStatement();
        try {
            String sql = "DROP TABLE IF EXISTS `" + name + "`";
            LOG.info("SQL: " + sql);
            stmt.executeUpdate(sql);
        } finally {
            stmt.close();
        }
    }
}
