/*
 * Keeps msgpack Values in a file-backed ValueVector and their file offsets in an
 * ElasticLongVector. Iteration and deletion act on the offsets only. The iterator reads a value
 * from the file just when next is called, and removing an entry marks its offset deleted while the
 * bytes stay in the file.
 */
package com.telriza.hadoop.msgpack.sparse;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.msgpack.type.Value;

public class ElasticValueVector implements Closeable {
    public static class Iterator {
        private ValueVector values;
        private ElasticLongVector.Iterator ite;

        public Iterator(ValueVector values, ElasticLongVector.Iterator ite) {
            this.values = values;
            this.ite = ite;
        }

        public boolean hasNext() {
            return ite.hasNext();
        }

        /**
         * Advances past an entry without reading the file, so a caller can keep this iterator in
         * step with others cheaply.
         */
        public void skip() {
            ite.next();
        }

        public Value next() throws IOException {
            long ptr = ite.next();
            return values.read(ptr);
        }

        public void remove() {
            ite.remove();
        }
    }

    private ValueVector values;
    private ElasticLongVector ptrs;

    public ElasticValueVector(File tempfile) throws IOException {
        this.values = new ValueVector(tempfile);
        this.ptrs = new ElasticLongVector();
    }

    public ElasticValueVector(File tempfile, int initialSize) throws IOException {
        this.values = new ValueVector(tempfile);
        this.ptrs = new ElasticLongVector(initialSize);
    }

    public void add(Value val) throws IOException {
        // The offset of the value's first encoded byte is stored in the same order as the values,
        // so the nth live offset locates the nth live value.
        long ptr = values.add(val);
        ptrs.add(ptr);
    }

    public Iterator iterator() {
        return new Iterator(values, ptrs.iterator());
    }

    @Override
    public void close() throws IOException {
        // Only the value file needs closing; the offset vector lives on the heap.
        values.close();
    }
}
