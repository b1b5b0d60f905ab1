/*
 * Chooses, from a Hive column type string, one of a fixed set of stateless converters, each
 * pairing the MySQL column type used to create the result table with the code that binds one
 * msgpack value as a statement parameter. Every converter inherits the nil handling of
 * AbstractConverter and supplies only the non-nil setter. The converter returned for a column can
 * therefore be reused for every row of that column.
 */
package com.telriza.hadoop.hive.result.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.hadoop.hive.serde.Constants;
import org.msgpack.type.Value;

// Maps a Hive result column type to the MySQL column type and the setter of its values.
// A value of the wrong msgpack type throws MessageTypeException, which JDBCResultHook
// logs before skipping the row.
public class ConverterFactory {
    /**
     * Base for every converter: convert sends a null or nil value to setNull with the JDBC type
     * held here and passes any other value to set, so set never sees nil.
     */
    private static abstract class AbstractConverter implements Converter {
        private final String sqlTypeName;
        /**
         * JDBC type code given to setNull; it can differ from the SQL name, as REAL does for
         * FLOAT.
         */
        private final int sqlType;

        AbstractConverter(String sqlTypeName, int sqlType) {
            this.sqlTypeName = sqlTypeName;
            this.sqlType = sqlType;
        }

        @Override
        public String getSQLTypeName() {
            return sqlTypeName;
        }

        @Override
        public void convert(PreparedStatement ps, int index, Value value) throws SQLException {
            if (value == null || value.isNilValue()) {
                ps.setNull(index, sqlType);
            } else {
                set(ps, index, value);
            }
        }

        /**
         * Binds a non-nil value at the one-based parameter index, using the msgpack accessor that
         * matches the column type.
         */
        protected abstract void set(PreparedStatement ps, int index, Value value) throws SQLException;
    }

    private static final Converter BOOLEAN = new AbstractConverter("BOOLEAN", Types.BOOLEAN) {
        @Override
        protected void set(PreparedStatement ps, int index, Value value) throws SQLException {
            ps.setBoolean(index, value.asBooleanValue().getBoolean());
        }
    };

    private static final Converter TINYINT = new AbstractConverter("TINYINT", Types.TINYINT) {
        @Override
        protected void set(PreparedStatement ps, int index, Value value) throws SQLException {
            ps.setByte(index, value.asIntegerValue().getByte());
        }
    };

    private static final Converter SMALLINT = new AbstractConverter("SMALLINT", Types.SMALLINT) {
        @Override
        protected void set(PreparedStatement ps, int index, Value value) throws SQLException {
            ps.setShort(index, value.asIntegerValue().getShort());
        }
    };

    private static final Converter INT = new AbstractConverter("INT", Types.INTEGER) {
        @Override
        protected void set(PreparedStatement ps, int index, Value value) throws SQLException {
            ps.setInt(index, value.asIntegerValue().getInt());
        }
    };

    private static final Converter BIGINT = new AbstractConverter("BIGINT", Types.BIGINT) {
        @Override
        protected void set(PreparedStatement ps, int index, Value value) throws SQLException {
            ps.setLong(index, value.asIntegerValue().getLong());
        }
    };

    // MySQL's FLOAT is single precision: java.sql.Types.REAL
    private static final Converter FLOAT = new AbstractConverter("FLOAT", Types.REAL) {
        @Override
        protected void set(PreparedStatement ps, int index, Value value) throws SQLException {
            // Integer values are accepted too, so a float column holding a whole number such as 3
            // is bound as 3.0f instead of failing in asFloatValue.
            if (value.isIntegerValue()) {
                ps.setFloat(index, value.asIntegerValue().floatValue());
            } else {
                ps.setFloat(index, value.asFloatValue().getFloat());
            }
        }
    };

    private static final Converter DOUBLE = new AbstractConverter("DOUBLE", Types.DOUBLE) {
        @Override
        protected void set(PreparedStatement ps, int index, Value value) throws SQLException {
            // Same integer fallback as FLOAT, widened to double.
            if (value.isIntegerValue()) {
                ps.setDouble(index, value.asIntegerValue().doubleValue());
            } else {
                ps.setDouble(index, value.asFloatValue().getDouble());
            }
        }
    };

    // a string column holding a non-string value gets its text
    private static final Converter STRING = new AbstractConverter("TEXT", Types.LONGVARCHAR) {
        @Override
        protected void set(PreparedStatement ps, int index, Value value) throws SQLException {
            // Raw bytes are bound as decoded text; any other value uses its msgpack text form,
            // e.g. integer 42 becomes "42" and true becomes "true".
            if (value.isRawValue()) {
                ps.setString(index, value.asRawValue().getString());
            } else {
                ps.setString(index, value.toString());
            }
        }
    };

    // array, map, struct and uniontype values are stored as their JSON text
    private static final Converter JSON = new AbstractConverter("LONGTEXT", Types.LONGVARCHAR) {
        @Override
        protected void set(PreparedStatement ps, int index, Value value) throws SQLException {
            ps.setString(index, value.toString());
        }
    };

    public Converter getConverter(String hiveType) {
        // Matching ignores surrounding spaces and case, e.g. " BIGINT " becomes "bigint"; a null
        // type becomes the empty string, which matches no branch and reaches the exception below.
        String type = (hiveType == null) ? "" : hiveType.trim().toLowerCase();
        if (type.equals(Constants.BOOLEAN_TYPE_NAME)) {
            return BOOLEAN;
        } else if (type.equals(Constants.TINYINT_TYPE_NAME)) {
            return TINYINT;
        } else if (type.equals(Constants.SMALLINT_TYPE_NAME)) {
            return SMALLINT;
        } else if (type.equals(Constants.INT_TYPE_NAME)) {
            return INT;
        } else if (type.equals(Constants.BIGINT_TYPE_NAME)) {
            return BIGINT;
        } else if (type.equals(Constants.FLOAT_TYPE_NAME)) {
            return FLOAT;
        } else if (type.equals(Constants.DOUBLE_TYPE_NAME)) {
            return DOUBLE;
        } else if (type.equals(Constants.STRING_TYPE_NAME)) {
            return STRING;
        } else if (type.startsWith(Constants.LIST_TYPE_NAME + "<")
                || type.startsWith(Constants.MAP_TYPE_NAME + "<")
                || type.startsWith(Constants.STRUCT_TYPE_NAME + "<")
                || type.startsWith(Constants.UNION_TYPE_NAME + "<")) {
            // Complex types are recognized by prefix only, e.g. "array<map<string,int>>" starts
            // with "array<", so their element types are never checked.
            return JSON;
        }
        // JDBCResultHook.setSchema cannot throw a checked exception and does not check for null
        throw new IllegalArgumentException("Unsupported Hive type for a JDBC result column: " + hiveType);
    }
}
