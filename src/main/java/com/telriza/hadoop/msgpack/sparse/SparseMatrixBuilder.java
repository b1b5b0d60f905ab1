/*
 * Collects (row, column, value) triples in three parallel vectors, with the values spilled to a
 * temp file. They can be handed back one column at a time or all at once. extract walks the three
 * iterators in lockstep, passes matching entries to a callback and deletes them, so later calls
 * see only what is left. dump reports every remaining entry without removing any.
 */
package com.telriza.hadoop.msgpack.sparse;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.msgpack.type.Value;

// [limitations]
// - 32bit integer max number of columns
// - 64bit integer max number of rows
// - random access
public class SparseMatrixBuilder implements Closeable {
    /**
     * The three vectors stay index-aligned: add appends one entry to each, and extract deletes the
     * same position from all three.
     */
    private ElasticValueVector values;
    private ElasticLongVector rows;
    private ElasticIntVector cols;

    public SparseMatrixBuilder(File tempfile) throws IOException {
        this.values = new ElasticValueVector(tempfile);
        this.rows = new ElasticLongVector();
        this.cols = new ElasticIntVector();
    }

    public void add(long row, int col, Value value) throws IOException {
        this.values.add(value);
        this.rows.add(row);
        this.cols.add(col);
    }

    public void extract(int targetCol, ExtractCallback callback) throws IOException {
        ElasticValueVector.Iterator valueIte = values.iterator();
        ElasticLongVector.Iterator rowIte = rows.iterator();
        ElasticIntVector.Iterator colIte = cols.iterator();

        // Only the column iterator is checked; the other two hold the same live positions, so they
        // advance in step.
        while (colIte.hasNext()) {
            long row = rowIte.next();
            int col = colIte.next();

            // After adding (0,1,a), (0,2,b) and (1,1,c), extract(1) calls back with (0,a) and
            // (1,c), and only (0,2,b) is left.
            if (col == targetCol) {
                Value value = valueIte.next();
                callback.call(row, value);
                rowIte.remove();
                colIte.remove();
                valueIte.remove();
            }
            else {
                // The value iterator still has to advance here, or it would fall out of step with
                // the row and column iterators.
                valueIte.skip();
            }
        }
    }

    /**
     * Unlike extract, this reads every remaining value from the file and removes nothing.
     */
    public void dump(DumpCallback callback) throws IOException {
        ElasticValueVector.Iterator valueIte = values.iterator();
        ElasticLongVector.Iterator rowIte = rows.iterator();
        ElasticIntVector.Iterator colIte = cols.iterator();

        while (colIte.hasNext()) {
            Value value = valueIte.next();
            long row = rowIte.next();
            int col = colIte.next();
            callback.call(row, col, value);
        }
    }

    @Override
    public void close() throws IOException {
        values.close();
    }

    public static interface DumpCallback {
        void call(long row, int col, Value value) throws IOException;
    }

    public static interface ExtractCallback {
        void call(long row, Value value) throws IOException;
    }
}
