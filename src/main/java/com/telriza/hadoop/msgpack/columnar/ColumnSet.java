/*
 * Keeps columns in creation order and hands out one Column per distinct name, creating it on the
 * first lookup.
 */
package com.telriza.hadoop.msgpack.columnar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.msgpack.type.Value;

/**
 * This class represents a set of column
 *
 */
class ColumnSet implements Iterable<Column> {
    private List<Column> cols;
    private int findFrom;  // position where the next lookup starts


    public ColumnSet() {
        cols = new ArrayList<Column>();
    }

    public Column get(Value name) {
        Column c = find(name);
        if (c != null) {
            return c;
        }

        // The new index equals the list size, so indexes run 0, 1, 2 and so on and match list
        // positions.
        c = new Column(name, cols.size());
        cols.add(c);
        return c;
    }


    /**
     * Scans circularly from just after the last hit, so names arriving in column order match on
     * the first try; e.g. after finding column 1 of 3, the next search starts at 2.
     */
    private Column find(Value name) {
        for (int i = 0; i < cols.size(); i++) {
            int j = (findFrom + i) % cols.size();
            Column c = cols.get(j);
            if (c.getName().equals(name)) {
                findFrom = j+1;
                return c;
            }
        }
        return null;
    }

    public int size() {
        return cols.size();
    }

    @Override
    public Iterator<Column> iterator() {
        return cols.iterator();
    }

    public Column[] toArray() {
        return cols.toArray(new Column[cols.size()]);
    }
}
