/*
 * Turns a stream of map rows into a columnar file. Each key becomes a column whose non-nil values
 * first go into a shared sparse matrix, then move to their own compressed block file once they are
 * common enough. write adds rows; finish turns every remaining sparse column into a dense block,
 * pads all blocks to the row count and builds the header. Only after finish may getSize and
 * openInputStream be called. close closes the builders and deletes the temporary block files.
 */
package com.telriza.hadoop.msgpack.columnar;

import com.telriza.hadoop.msgpack.HeaderAndFilesInputStream;
import com.telriza.hadoop.msgpack.MessagePackFile;
import com.telriza.hadoop.msgpack.block.BlockBuilder;
import com.telriza.hadoop.msgpack.block.CompressedBlockBuilder;
import com.telriza.hadoop.msgpack.sparse.SparseMatrixBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.msgpack.type.Value;

/**
 * This class holds sparse matrix and columns information.
 * It handles insertion of a single value.
 * If a column has rate of non-nil value larger than threshold,
 * it will extract the column as a separate dense column.
 */
public class ColumnarFileBuilder {
    public static final String MAGIC = "MPC1";

    private File tempdir;
    private File[] blocks;
    private byte[] header;
    private long totalSize;

    private int bufferSize;
    private MessagePackFile.CompressionType compressionType;

    private SparseMatrixBuilder sparseMatrix;
    /**
     * Rows written so far, which is also the next row's index.
     */
    private long rowIndex;
    private ColumnSet columnSet;

    private Object headerMetadata;

    public ColumnarFileBuilder(MessagePackFile.CompressionType compressionType,
            File tempdir, int bufferSize) throws IOException {
        this.tempdir = tempdir;
        this.bufferSize = bufferSize;
        this.compressionType = compressionType;

        columnSet = new ColumnSet();
        sparseMatrix = new SparseMatrixBuilder(
                createTempFile("sparse-vector-"));
        rowIndex = 0;
    }

    private BlockBuilder createBlockBuilder(File file) throws IOException {
        return new CompressedBlockBuilder(file, compressionType, bufferSize);
    }

    /**
     * @deprecated
     *
     * Do not use this method unless you know what you are doing.
     */
    @Deprecated
    public void setMetadata(Object packable) {
        this.headerMetadata = packable;
    }


    public void write(Value value) throws IOException {
        // Each row must be a map, with keys and values alternating in this array.
        Value[] kvs = value.asMapValue().getKeyValueArray();

        List<Column> coocurrence =
                new ArrayList<Column>(kvs.length / 2);

        for (int i=0; i < kvs.length; i+=2) {
            Value k = kvs[i];
            Value v = kvs[i+1];
            // Nil values are not stored; their row is later padded with nil in the column's block.
            if (v.isNilValue()) {
                continue;
            }

            Column col = columnSet.get(k);
            if (coocurrence.contains(col)) {
                // duplicate key in the same row is skipped
                continue;
            }

            // Dense columns append straight to their block; the others store the cell in the
            // sparse matrix by row and column index.
            if (col.builderIsSet()) {
                col.getBuilder().add(rowIndex, v);
            } else {
                sparseMatrix.add(rowIndex, col.getIndex(), v);
            }
            coocurrence.add(col);
            col.incrementCounter();
        }

        // Incremented before the check below, so the ratio counts the current row.
        rowIndex++;

        for (Column col : coocurrence) {
            // A column moves out once it has more than 100 values filling over 30% of rows; e.g.
            // 101 values after 300 rows gives about 0.34, so it is extracted.
            if (!col.builderIsSet() && col.getCounter() > 100 &&
                (double) col.getCounter() / rowIndex > 0.3) {
                extractToDenseBlock(col);
            }
        }
    }

    private static class SparseToDenseCallback
            implements SparseMatrixBuilder.ExtractCallback {
        BlockBuilder builder;

        public SparseToDenseCallback(BlockBuilder builder) {
            this.builder = builder;
        }

        /**
         * Receives rows from the sparse matrix; the block builder's add pads any skipped rows with
         * nil.
         */
        public void call(long rowIndex, Value value) throws IOException {
            builder.add(rowIndex, value);
        }
    }

    private void extractToDenseBlock(Column col) throws IOException {
        if (sparseMatrix == null) {
            throw new NullPointerException("ColumnarFileBuilder already finish()ed or close()ed");
        }

        File file = createTempFile();
        BlockBuilder builder;
        try {
            builder = createBlockBuilder(file);
            // Once the column owns the file, close deletes it later; only a failed builder
            // creation deletes it here.
            col.setBuilder(file, builder);
            file = null;  // prevent deleting
        } finally {
            if (file != null) { file.delete(); }
        }

        // The callback forwards what extract yields for this column index into the new block,
        // before later rows are added to it directly.
        sparseMatrix.extract(col.getIndex(), new SparseToDenseCallback(builder));
    }


    public void finish() throws IOException {
        // Existing dense blocks are padded to rowIndex entries and closed first, so every block
        // holds one entry per row.
        for (Column col : columnSet) {
            if (col.builderIsSet()) {
                col.getBuilder().fillNil(rowIndex);
                col.getBuilder().close();
            }
        }

        // Every column still sparse becomes a dense block here, which needs the sparse matrix
        // open; the matrix is closed only after this loop.
        for (Column col : columnSet) {
            if (!col.builderIsSet()) {
                extractToDenseBlock(col);
                col.getBuilder().fillNil(rowIndex);
                col.getBuilder().close();
            }
        }

        sparseMatrix.close();
        sparseMatrix = null;

        // Sorting happens after all builders are closed, so the lengths compared include all
        // flushed data.
        Column[] builtCols = columnSet.toArray();
        // order blocks by size
        Arrays.sort(builtCols, new Column.FileSizeComparator());

        blocks = new File[builtCols.length + 1];
        // Block 0 lists column names in the sorted order, so name i describes block i+1.
        blocks[0] = buildColumnNameBlock(builtCols);
        int i = 0;
        for(Column col : builtCols) {
            blocks[i+1] = col.getFile();
            i++;
        }

        totalSize = 0;
        long[] blockSizes = new long[blocks.length];
        for (int j=0; j < blocks.length; j++) {
            long length = blocks[j].length();
            blockSizes[j] = length;
            totalSize += length;
        }

        MessagePackFile.SimpleBlockData blockData = new MessagePackFile.SimpleBlockData();
        blockData.setCompressionCodec(compressionType);
        header = MessagePackFile.writeHeader(MAGIC, blockData, headerMetadata,
            MessagePackFile.HEADER_INDEX, blockSizes);
        // getSize returns this sum of header bytes and block bytes.
        totalSize += header.length;
    }

    private File buildColumnNameBlock(Column[] builtCols)
            throws IOException {
        File file = createTempFile();
        BlockBuilder builder = createBlockBuilder(file);
        try {
            int i = 0;
            for(Column col : builtCols) {
                // Writing at positions 0, 1, 2 and so on means no nil padding occurs.
                builder.add(i, col.getName());
                i++;
            }
        } finally {
            builder.close();
        }
        return file;
    }

    public long getSize() {
        // header is set only at the end of finish, so it marks completion.
        if (header == null) {
            throw new NullPointerException("finish() must be called before getSize()");
        }
        return totalSize;
    }

    public InputStream openInputStream() throws IOException {
        if (header == null) {
            throw new NullPointerException("finish() must be called before openInputStream()");
        }
        return new HeaderAndFilesInputStream(header, blocks);
    }

    public void close() throws IOException {
        // Deletes each dense column's block file and the name block, and closes the sparse matrix
        // if finish never ran.
        for (Column col : columnSet) {
            if (col.builderIsSet()) {
                col.getBuilder().close();
                col.getFile().delete();
            }
        }
        if (blocks != null && blocks[0] != null) {
            blocks[0].delete();
        }
        if (sparseMatrix != null) {
            sparseMatrix.close();
            sparseMatrix = null;
        }
    }

    private File createTempFile() throws IOException {
        return createTempFile("column-block-");
    }

    private File createTempFile(String prefix) throws IOException {
        // A null tempdir makes Java use the default temporary-file directory.
        return File.createTempFile(prefix, ".tmp", tempdir);
    }

}
