package com.telriza.hadoop.hive.result.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.msgpack.type.Value;

public interface Converter {
    // column type used in CREATE TABLE
    public String getSQLTypeName();

    // sets parameter index of ps from value; a nil value sets NULL
    public void convert(PreparedStatement ps, int index, Value value) throws SQLException;
}
