/*
 * Implements msgpack's raw value for a fixed string, computing its UTF-8 bytes and their hash once
 * in the constructor so that later hashing and comparing reuse them. Every type query answers as a
 * raw value only, each conversion to another value type throws MessageTypeException, and packing
 * writes the cached bytes.
 */
package com.telriza.hadoop.msgpack;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.msgpack.MessageTypeException;
import org.msgpack.packer.Packer;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.BooleanValue;
import org.msgpack.type.FloatValue;
import org.msgpack.type.IntegerValue;
import org.msgpack.type.MapValue;
import org.msgpack.type.NilValue;
import org.msgpack.type.RawValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.msgpack.type.ValueType;

/**
 * 
 * <p>文字列とそのUTF-8表現のバイト列の両方を保持するRawValueです。</p>
 * 
 * <p>列名のように何度も比較・ハッシュ計算されるキーに使います。
 * equals / hashCode は MessagePack 自身の RawValue 実装
 * (ValueFactory.createRawValue で作られる値) と互換です。
 * バイト列どうしを比較し、ハッシュ値は Arrays.hashCode(バイト列) です。</p>
 * 
 * <p>(org.msgpack.type.AbstractRawValue はパッケージプライベートのため継承できず、
 * RawValue を直接実装しています)</p>
 * 
 */
public class CachedStringRawValueImpl implements RawValue {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String string;
    private final byte[] bytes;
    private final int hash;

    /**
     * A null string throws NullPointerException here, since getBytes is called on it.
     */
    public CachedStringRawValueImpl(String string) {
        this.string = string;
        this.bytes = string.getBytes(UTF8);
        // Hashing the bytes rather than the String makes the hash depend only on the encoded form,
        // as equals does.
        this.hash = Arrays.hashCode(bytes);
    }

    /**
     * UTF-8 でエンコードされたバイト列を返します。
     * 内部で保持している配列そのものを返すため、変更しないでください。
     */
    @Override
    public byte[] getByteArray() {
        return bytes;
    }

    @Override
    public String getString() {
        return string;
    }

    @Override
    public ValueType getType() {
        return ValueType.RAW;
    }

    @Override
    public boolean isNilValue() {
        return false;
    }

    @Override
    public boolean isBooleanValue() {
        return false;
    }

    @Override
    public boolean isIntegerValue() {
        return false;
    }

    @Override
    public boolean isFloatValue() {
        return false;
    }

    @Override
    public boolean isArrayValue() {
        return false;
    }

    @Override
    public boolean isMapValue() {
        return false;
    }

    @Override
    public boolean isRawValue() {
        return true;
    }

    @Override
    public NilValue asNilValue() {
        throw new MessageTypeException();
    }

    @Override
    public BooleanValue asBooleanValue() {
        throw new MessageTypeException();
    }

    @Override
    public IntegerValue asIntegerValue() {
        throw new MessageTypeException();
    }

    @Override
    public FloatValue asFloatValue() {
        throw new MessageTypeException();
    }

    @Override
    public ArrayValue asArrayValue() {
        throw new MessageTypeException();
    }

    @Override
    public MapValue asMapValue() {
        throw new MessageTypeException();
    }

    @Override
    public RawValue asRawValue() {
        return this;
    }

    @Override
    public void writeTo(Packer pk) throws IOException {
        // Packer.write with a byte array writes a msgpack raw, so the value round-trips as the
        // same bytes.
        pk.write(bytes);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Accepts any raw Value, not only this class; instanceof is false for null, so null gives
        // false.
        if (!(o instanceof Value)) {
            return false;
        }
        Value v = (Value) o;
        if (!v.isRawValue()) {
            return false;
        }
        if (v instanceof CachedStringRawValueImpl) {
            CachedStringRawValueImpl that = (CachedStringRawValueImpl) v;
            // Comparing the cached hashes first lets pairs with different hashes skip the array
            // comparison.
            return hash == that.hash && Arrays.equals(bytes, that.bytes);
        }
        // Other raw values are compared by their bytes, so any raw value holding the same UTF-8
        // bytes compares equal.
        return Arrays.equals(bytes, v.asRawValue().getByteArray());
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return toString(new StringBuilder()).toString();
    }

    /**
     * MessagePack の RawValue と同じ形式 (ダブルクォートで囲みエスケープした文字列) で追加します。
     */
    @Override
    public StringBuilder toString(StringBuilder sb) {
        // Delegates to a temporary msgpack raw value built on each call, so the text matches that
        // class exactly.
        return ValueFactory.createRawValue(string).toString(sb);
    }
}
