/*
 * Holds an ordered list of MessagePack values and serializes it as one MessagePack array so it can
 * pass through Hadoop's Writable I/O. write emits an array header carrying the element count, then
 * each element in list order. readFields reads that count and then exactly that many values,
 * replacing whatever the instance held before. equals, hashCode and toString all work from the
 * same list in insertion order.
 */
package com.telriza.hadoop.msgpack;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.hadoop.io.Writable;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Unpacker;

/**
 * 
 * <p>内部にList型のValueを持つWritableオブジェクトです。</p>
 * 
 */
public class ArrayValueWritable implements Writable, Iterable<Value> {

    private ArrayList<Value> list = new ArrayList<Value>();

    public ArrayValueWritable() {
    }

    public int getSize() {
        return list.size();
    }

    /**
     * 保持している値に対する繰り返し処理を返します。
     * @return 保持している値のイテレータ
     */
    @Override
    public Iterator<Value> iterator() {
        return list.iterator();
    }

    /**
     * 指定した値を追加して値を構成します。
     * @param value 追加する値
     */
    public void add(Value value) {
        this.list.add(value);
    }

    /**
     * <p>オブジェクトの内容をシリアライズし、指定されたDataOutput
     * ストリームへ書き込みます。</p>
     */
    public void write(DataOutput out) throws IOException {
        OutputStream os;
        // Writable only hands over a DataOutput, so when it is not also an OutputStream it is
        // wrapped by StreamUtil's adapter, which lets the MessagePack packer write to it.
        if (out instanceof OutputStream) {
            os = (OutputStream) out;
        } else {
            os = new StreamUtil.DataOutputOutputStream(out);
        }

        Packer packer = new MessagePack().createPacker(os);
        // The array header carries the element count that readFields relies on to know how many
        // values follow; an empty list writes a zero-length array.
        packer.writeArrayBegin(getSize());
        for (Value value : list) {
            packer.write(value);
        }
    }

    /**
     * <p>指定されたストリームからこのオブジェクトの値をデシリアライズして復元します。
     *  復元された値は、このオブジェクトの内部に保持されます。</p>
     */
    public void readFields(DataInput in) throws IOException {
        InputStream is;
        if (in instanceof InputStream) {
            is = (InputStream) in;
        } else {
            is = new StreamUtil.DataInputInputStream(in);
        }
        Unpacker unpacker = new MessagePack().createUnpacker(is);
        int size = unpacker.readArrayBegin();
        // Clearing first lets one instance be reused across records: earlier contents are
        // discarded, not merged with the new ones.
        list.clear();
        list.ensureCapacity(size);
        for (int i = 0; i < size; ++i) {
            Value val = unpacker.readValue();
            list.add(val);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof ArrayValueWritable)) {
            return false;
        }
        ArrayValueWritable that = (ArrayValueWritable) o;
        // The size check is a quick exit before the element-by-element list comparison.
        if (getSize() != that.getSize()) {
            return false;
        }
        return list.equals(that.list);
    }

    @Override
    public int hashCode() {
        // Same 31-based fold as List.hashCode, so lists that are equal under equals give equal
        // hashes; an empty list yields 1.
        int h = 1;
        Iterator<Value> thisIter = list.iterator();
        while (thisIter.hasNext()) {
            h = 31 * h + thisIter.next().hashCode();
        }
        return h;
    }

    /**
     * 保持している値の一覧を [a,b,...] の形式で表した文字列を返します。
     */
    @Override
    public String toString() {
        StringBuffer sbuf = new StringBuffer();
        int size = list.size();
        sbuf.append("[");
        for (int i = 0; i < size; ++i) {
            sbuf.append(list.get(i).toString());
            // A comma goes only between elements: values a, b and c print as [a,b,c], and an empty
            // list prints [].
            if (i + 1 != size) {
                sbuf.append(",");
            }
        }
        sbuf.append("]");
        return sbuf.toString();
    }
}
