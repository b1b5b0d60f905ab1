/*
 * Adapts one msgpack value to Hadoop's Writable so it can pass through Hadoop serialization. write
 * packs the value and readFields unpacks the next one, wrapping DataOutput or DataInput in stream
 * adapters when they are not already streams. The byte count from the last read is kept beside the
 * value.
 */
package com.telriza.hadoop.msgpack;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.io.Writable;
import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Unpacker;

/**
 * 
 * <p>MessagePackの値(Value)をひとつ保持するWritableオブジェクトです。</p>
 * 
 * <p>値に加えて、その値がストリーム上で占めていたバイト数(サイズ)を保持します。
 * サイズはシリアライズされません。</p>
 * 
 */
public class MessagePackWritable implements Writable {

    /**
     * One shared MessagePack instance, which creates a new packer or unpacker on every call.
     */
    private static final MessagePack MSGPACK = new MessagePack();

    private Value value;
    private long size;

    public MessagePackWritable() {
    }

    /**
     * 保持している値を返します。
     * @return 保持している値 (未設定の場合は null)
     */
    public Value get() {
        return value;
    }

    /**
     * 値を設定します。サイズは変更しません。
     * @param value 設定する値
     */
    public void set(Value value) {
        this.value = value;
    }

    /**
     * 値がストリーム上で占めていたバイト数を返します。
     * @return バイト数 (不明な場合は 0)
     */
    public long getSize() {
        return size;
    }

    /**
     * 値がストリーム上で占めていたバイト数を設定します。
     * @param size バイト数
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * <p>保持している値をMessagePack形式で、指定されたDataOutput
     * ストリームへ書き込みます。値が未設定の場合は nil を書き込みます。</p>
     */
    public void write(DataOutput out) throws IOException {
        OutputStream os;
        // Objects that are already streams, such as DataOutputStream, are written to directly.
        if (out instanceof OutputStream) {
            os = (OutputStream) out;
        } else {
            os = new StreamUtil.DataOutputOutputStream(out);
        }

        Packer packer = MSGPACK.createPacker(os);
        packer.write(value);
    }

    /**
     * <p>指定されたストリームからMessagePack形式の値をひとつ読み込み、
     * このオブジェクトの値とします。サイズには読み込んだバイト数が設定されます。</p>
     */
    public void readFields(DataInput in) throws IOException {
        InputStream is;
        if (in instanceof InputStream) {
            is = (InputStream) in;
        } else {
            is = new StreamUtil.DataInputInputStream(in);
        }
        Unpacker unpacker = MSGPACK.createUnpacker(is);
        value = unpacker.readValue();
        // Counts only what this new unpacker consumed, e.g. 4 for a three-byte string, whose
        // msgpack header takes one byte.
        size = unpacker.getReadByteCount();
    }
}
