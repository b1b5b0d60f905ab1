/*
 * Presents one column's MessagePack stream as a single Value for the current row, so callers can
 * read each row's value lazily and move to the next row. The stream is opened on first use. A
 * lookahead fixes the value's type without reading it. The value itself is consumed by the first
 * read, which is either a typed read from the Unpacker or a full Value that later calls reuse.
 * advance() and readEager() clear the per-row fields so the next row starts fresh. Read errors
 * become nil values and are kept as one pending error.
 */
package com.telriza.hadoop.msgpack.io;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;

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
import org.msgpack.unpacker.Unpacker;

/**
 * 
 * <p>ひとつのカラムブロック (MessagePackの値が並んだストリーム) を行ごとに読む Value です。</p>
 * 
 * <p>このオブジェクトは「現在の行」のカラムの値を表します。値は必要になるまで読み込まれません。
 * 現在の値は次のいずれかの方法で読むことができ、読まなくても構いません。</p>
 * <ul>
 * <li>{@link #readInt()} などの型付き読み込み (Valueオブジェクトを作らずにUnpackerから直接読む)</li>
 * <li>Value のメソッド (初回に値をValueとして読み込み、以降はそれに委譲する)</li>
 * </ul>
 * <p>{@link #getType()} と isXxxValue() は値を読まずに次の値の型だけを調べます。
 * {@link #advance()} で次の行へ進みます。現在の値が読まれていなければ読み飛ばします。</p>
 * 
 * <p>Value のメソッドは IOException を投げられないため、読み込みエラーは保持され
 * (その行の値は nil として扱われます)、{@link #throwException()} で再送出されます。
 * 型付き読み込みでのエラーも同様に保持され、UncheckedIOException として送出されます。</p>
 * 
 * <p>ストリームは最初に必要になった時点で {@link #open()} により開かれます。
 * ストリームの終端は Unpacker の EOFException で判定します。</p>
 * 
 */
public abstract class LazyValueReader implements Value, Closeable {

    /**
     * Set only by unpacker(). advance() and readEager() use the field directly, but only after
     * peek() returned true, and that can happen only after unpacker() has already run.
     */
    private Unpacker unpacker;
    /**
     * Once set it is never cleared, so every later peek() returns false at once without touching
     * the stream.
     */
    private boolean eof = false;

    /** まだ送出していない読み込みエラー */
    private IOException exception;

    // ---- 現在の行の状態 (advance() でリセット) ----

    /** 先読みした現在の値の型 (値自体はまだストリーム上にある) */
    private ValueType nextType;
    /** 現在の値をストリームから読み終えたか */
    private boolean consumed;
    /** Valueとして読んだ現在の値 */
    private Value value;
    /** 現在の値の読み込みに失敗した場合のエラー */
    private IOException failure;
    /** 型付き読み込みで読んだ値の型と内容 */
    private ValueType readType;
    /**
     * These four fields hold the result of the last typed read. valueOfTypedRead() rebuilds a
     * Value from them, and readType decides which of them counts.
     */
    private long longValue;
    private double doubleValue;
    private boolean booleanValue;
    private String stringValue;

    /**
     * カラムブロックを開き、その値を読む Unpacker を返します。最初に必要になったときに一度だけ呼ばれます。
     */
    protected abstract Unpacker open() throws IOException;

    @Override
    public abstract void close() throws IOException;

    /**
     * If open() throws, the field stays null, so the next call tries to open again.
     */
    private Unpacker unpacker() throws IOException {
        if (unpacker == null) {
            unpacker = open();
        }
        return unpacker;
    }

    /**
     * 現在の値があるかどうかを調べます (必要なら次の値の型を先読みします)。
     * @return 現在の値があれば true、ストリームの終端なら false
     */
    private boolean peek() throws IOException {
        // A row that is already consumed or already peeked counts as present. This check comes
        // before the eof test.
        if (consumed || nextType != null) {
            return true;
        }
        if (eof) {
            return false;
        }
        try {
            nextType = unpacker().getNextType();
            return true;
        } catch (EOFException e) {
            eof = true;
            return false;
        }
    }

    /**
     * The pending exception is deliberately kept, so an error survives row changes until
     * throwException(). The primitive fields are left as they are because readType, cleared here,
     * makes them unused.
     */
    private void resetRow() {
        nextType = null;
        consumed = false;
        value = null;
        failure = null;
        readType = null;
        stringValue = null;
    }

    /**
     * 現在の行の値が無い (ストリームの終端に達した) かどうかを返します。
     * @return 現在の行の値が無ければ true
     */
    public boolean isEof() throws IOException {
        return !peek();
    }

    /**
     * 次の行へ進みます。現在の値が読まれていなければ読み飛ばします。
     */
    public void advance() throws IOException {
        // If the value was already consumed (read, typed-read or failed), nothing is left on the
        // stream to skip.
        try {
            if (!consumed && peek()) {
                unpacker.skip();
            }
        } finally {
            // Runs in finally, so the row state is cleared even when skip() fails.
            resetRow();
        }
    }

    /**
     * 現在の値を Value として読み、次の行へ進みます。
     * @return 読んだ値。ストリームの終端に達していれば null
     */
    public Value readEager() throws IOException {
        // Rethrows the current row's failure without advancing, and the failure stays recorded.
        if (failure != null) {
            throw failure;
        }
        Value v;
        // The value was already taken off the stream, so it comes from the cached Value or is
        // rebuilt from the typed read.
        if (consumed) {
            v = value();
        } else {
            if (!peek()) {
                return null;
            }
            v = unpacker.readValue();
        }
        resetRow();
        return v;
    }

    /**
     * Value のメソッドや型付き読み込みで発生した読み込みエラーがあれば送出します。
     * 送出したエラーは保持されなくなります。
     */
    public void throwException() throws IOException {
        // The field is cleared before throwing, so each pending error is thrown only once.
        if (exception != null) {
            IOException e = exception;
            exception = null;
            throw e;
        }
    }

    /**
     * 現在の値の読み込みに失敗したことを記録します。その行の値は nil として扱われます。
     */
    private void fail(IOException e) {
        // Only the first error is kept as pending. A later row's error still sets failure and
        // turns that row into nil.
        if (exception == null) {
            exception = e;
        }
        failure = e;
        // Marking the row consumed stops advance() from skipping again and stops value() from
        // rereading.
        consumed = true;
        value = ValueFactory.createNilValue();
    }

    /**
     * Returns the exception instead of throwing it, so callers can write `throw failUnchecked(e)`
     * and the compiler sees that the method ends there.
     */
    private UncheckedIOException failUnchecked(IOException e) {
        fail(e);
        return new UncheckedIOException(e);
    }

    private static EOFException noValue() {
        return new EOFException("column has no value for the current row");
    }

    /**
     * 現在の値を Value として返します。初回はストリームから読み込みます。
     */
    private Value value() {
        // When consumed is true and value is null, the row must have been read by a typed read,
        // because fail() and the readValue branch both set value.
        if (value == null) {
            if (consumed) {
                value = valueOfTypedRead();
            } else {
                try {
                    if (!peek()) {
                        // The EOFException is caught just below, so reading past the end gives nil
                        // plus a pending error.
                        throw noValue();
                    }
                    value = unpacker.readValue();
                    consumed = true;
                } catch (IOException e) {
                    fail(e);
                }
            }
        }
        return value;
    }

    private Value valueOfTypedRead() {
        switch (readType) {
        case INTEGER:
            // For example, 5 becomes an int IntegerValue, while 3000000000 is out of int range and
            // becomes a long one.
            if (Integer.MIN_VALUE <= longValue && longValue <= Integer.MAX_VALUE) {
                return ValueFactory.createIntegerValue((int) longValue);
            }
            return ValueFactory.createIntegerValue(longValue);
        case FLOAT:
            return ValueFactory.createFloatValue(doubleValue);
        case BOOLEAN:
            return ValueFactory.createBooleanValue(booleanValue);
        case RAW:
            return ValueFactory.createRawValue(stringValue);
        default:
            throw new IllegalStateException("unexpected type: " + readType);
        }
    }

    private void readDone(ValueType type) {
        readType = type;
        consumed = true;
    }

    // ---- 型付き読み込み ----

    public int readInt() {
        // After any earlier read the answer comes from the cached or rebuilt Value, so repeated
        // calls give the same number without touching the stream.
        if (consumed) {
            return value().asIntegerValue().getInt();
        }
        try {
            // Only IOException is recorded. Other exceptions from the Unpacker pass through
            // without marking the row consumed.
            int v = unpacker().readInt();
            longValue = v;
            readDone(ValueType.INTEGER);
            return v;
        } catch (IOException e) {
            throw failUnchecked(e);
        }
    }

    public long readLong() {
        if (consumed) {
            return value().asIntegerValue().getLong();
        }
        try {
            long v = unpacker().readLong();
            longValue = v;
            readDone(ValueType.INTEGER);
            return v;
        } catch (IOException e) {
            throw failUnchecked(e);
        }
    }

    public byte readByte() {
        // Unpacker.readByte() は範囲外の値を読み終えてから例外を投げるため、
        // 値を読んだかどうかが分からなくなる。readInt() で読んでから範囲を調べる。
        int v = readInt();
        // The value is already consumed and cached as INTEGER at this point. A stored 200 is
        // therefore kept for the row, this throws, and advance() does not skip it a second time.
        if (v < Byte.MIN_VALUE || v > Byte.MAX_VALUE) {
            throw new MessageTypeException("Expected byte but got " + v);
        }
        return (byte) v;
    }

    public boolean readBoolean() {
        if (consumed) {
            return value().asBooleanValue().getBoolean();
        }
        try {
            boolean v = unpacker().readBoolean();
            booleanValue = v;
            readDone(ValueType.BOOLEAN);
            return v;
        } catch (IOException e) {
            throw failUnchecked(e);
        }
    }

    public double readDouble() {
        if (consumed) {
            return value().asFloatValue().getDouble();
        }
        try {
            double v = unpacker().readDouble();
            doubleValue = v;
            readDone(ValueType.FLOAT);
            return v;
        } catch (IOException e) {
            throw failUnchecked(e);
        }
    }

    public String readString() {
        if (consumed) {
            return value().asRawValue().getString();
        }
        try {
            String v = unpacker().readString();
            stringValue = v;
            readDone(ValueType.RAW);
            return v;
        } catch (IOException e) {
            throw failUnchecked(e);
        }
    }

    // ---- Value ----

    /**
     * 現在の値の型を返します。値が読まれていなければ、値を読まずに型だけを調べます。
     */
    @Override
    public ValueType getType() {
        // The order is the cached Value first, then the type of the typed read, then the
        // lookahead.
        if (value != null) {
            return value.getType();
        }
        if (consumed) {
            return readType;
        }
        try {
            if (!peek()) {
                throw noValue();
            }
            return nextType;
        } catch (IOException e) {
            fail(e);
            // fail() has just set value to nil, so a read error or the end of the stream reports
            // NIL.
            return value.getType();
        }
    }

    @Override
    public boolean isNilValue() {
        // Like the other isXxxValue methods, this looks at the type only and leaves the value on
        // the stream.
        return getType() == ValueType.NIL;
    }

    @Override
    public boolean isBooleanValue() {
        return getType() == ValueType.BOOLEAN;
    }

    @Override
    public boolean isIntegerValue() {
        return getType() == ValueType.INTEGER;
    }

    @Override
    public boolean isFloatValue() {
        return getType() == ValueType.FLOAT;
    }

    @Override
    public boolean isArrayValue() {
        return getType() == ValueType.ARRAY;
    }

    @Override
    public boolean isMapValue() {
        return getType() == ValueType.MAP;
    }

    @Override
    public boolean isRawValue() {
        return getType() == ValueType.RAW;
    }

    @Override
    public NilValue asNilValue() {
        // The first call of any asXxxValue method reads the whole value, and later calls reuse it.
        return value().asNilValue();
    }

    @Override
    public BooleanValue asBooleanValue() {
        return value().asBooleanValue();
    }

    @Override
    public IntegerValue asIntegerValue() {
        return value().asIntegerValue();
    }

    @Override
    public FloatValue asFloatValue() {
        return value().asFloatValue();
    }

    @Override
    public ArrayValue asArrayValue() {
        return value().asArrayValue();
    }

    @Override
    public MapValue asMapValue() {
        return value().asMapValue();
    }

    @Override
    public RawValue asRawValue() {
        return value().asRawValue();
    }

    /**
     * 現在の値を書き込みます。値の読み込みに失敗していればそのエラーを送出します
     * (エラーは {@link #throwException()} 用にも保持されたままです)。
     */
    @Override
    public void writeTo(Packer pk) throws IOException {
        // value() is called before the failure check so that an error raised by this very read is
        // seen. The failure is not cleared.
        Value v = value();
        if (failure != null) {
            throw failure;
        }
        v.writeTo(pk);
    }

    @Override
    public StringBuilder toString(StringBuilder sb) {
        return value().toString(sb);
    }

    @Override
    public String toString() {
        return value().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Another reader is swapped for its current value, so two readers compare by their values.
        // This reads both values.
        if (o instanceof LazyValueReader) {
            o = ((LazyValueReader) o).value();
        }
        return value().equals(o);
    }

    @Override
    public int hashCode() {
        // Reads the value, the same as equals(), so equal readers give equal hash codes.
        return value().hashCode();
    }
}
