/*
 * Holds one column's name and index, plus a count of non-nil values written. Once the column turns
 * dense, it also holds its block file and builder. The nested comparator orders columns by the
 * length of their block files.
 */
package com.telriza.hadoop.msgpack.columnar;

import com.telriza.hadoop.msgpack.block.BlockBuilder;

import java.io.File;
import java.util.Comparator;

import org.msgpack.type.Value;

/**
 * This class represents single column
 *
 */
class Column {
    private Value name;
    private int colIndex;
    private File file;
    private BlockBuilder builder;
    /**
     * Non-nil values recorded for this column, used to decide when to move it out of the sparse
     * matrix.
     */
    private long counter;

    /**
     * A nil Value counts as a missing name and is rejected the same way as null.
     */
    private static void validateNameValue(Value name) {
        if (name == null || name.isNilValue()) {
            throw new NullPointerException("name is null or NilValue object");
        }
    }

    private static void validateColIndex(int colIndex) {
        if (colIndex < 0) {
            throw new IndexOutOfBoundsException(String.format("colIndex: %d", colIndex));
        }
    }

    public Column(Value name, int colIndex) {
        validateNameValue(name);
        validateColIndex(colIndex);

        this.name = name;
        this.colIndex = colIndex;
    }

    public Value getName() {
        return name;
    }

    public int getIndex() {
        return colIndex;
    }

    /**
     * File and builder are set together, and a set builder marks the column as dense.
     */
    public void setBuilder(File file, BlockBuilder builder) {
        this.file = file;
        this.builder = builder;
    }

    public BlockBuilder getBuilder() {
        return builder;
    }

    public boolean builderIsSet() {
        return builder != null;
    }

    public File getFile() {
        return file;
    }

    public void incrementCounter() {
        counter++;
    }

    public long getCounter() {
        return counter;
    }


    /**
     * Sorts ascending by block file length; e.g. files of 40 and 12 bytes put the 12-byte column
     * first.
     */
    public static class FileSizeComparator implements Comparator<Column> {
        @Override
        public int compare(Column o1, Column o2) {
            long s1 = getFileLength(o1);
            long s2 = getFileLength(o2);
            if (s1 == s2) {
                return 0;
            } else if (s1 < s2) {
                return -1;
            } else {
                return 1;
            }
        }

        public boolean equals(Column o1, Column o2) {
            long s1 = getFileLength(o1);
            long s2 = getFileLength(o2);
            return s1 == s2;
        }

        /**
         * A column with no file yet gets -1, so it sorts before every column that has a file,
         * including empty ones.
         */
        private long getFileLength(Column c) {
            long len;
            if (c.getFile() == null) {
                len = -1;
            } else {
                len = c.getFile().length();
            }
            return len;
        }
    }
}
