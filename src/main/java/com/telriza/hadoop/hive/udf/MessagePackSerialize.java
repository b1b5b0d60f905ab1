/*
 * Serializes one Hive value of any type into MessagePack bytes and returns them as a Text.
 * initialize records the argument's ObjectInspector, and evaluate later uses it to walk each row's
 * value. One BufferPacker and one Text are reused across rows, so each call overwrites the
 * previous result.
 */
package com.telriza.hadoop.hive.udf;

import com.telriza.hadoop.hive.serde2.MessagePackSerDe;

import java.io.IOException;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.exec.UDFArgumentLengthException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.Text;
import org.msgpack.MessagePack;
import org.msgpack.packer.BufferPacker;

/**
 * A GenericUDF implementation of msgpack_serialize(Object o)
 * Serialize given object into MessagePack
 */
@Description(name = "msgpack_serialize",
value = "_FUNC_(obj) - Serialize an object into MessagePack")
public class MessagePackSerialize extends GenericUDF {
	/**
	 * Created once per UDF instance and reused; it must be emptied after every row so bytes never
	 * carry over.
	 */
	private BufferPacker packer;
	private ObjectInspector oi;
	private final Text result = new Text();

	public MessagePackSerialize() {
		packer = new MessagePack().createBufferPacker();
	}

	@Override
	public ObjectInspector initialize(ObjectInspector[] arguments)
			throws UDFArgumentException {
		if (arguments.length != 1) {
            throw new UDFArgumentLengthException(
                "The function MSGPACK_SERIALIZE only accepts 1 argument.");
        }
		
		// Kept for evaluate, which needs it to interpret the otherwise untyped row object.
		oi = arguments[0];

		return PrimitiveObjectInspectorFactory.writableStringObjectInspector;
	}

	@Override
	public Object evaluate(DeferredObject[] arguments) throws HiveException {
		Object data = arguments[0].get();

		try {
			// Appends the value's encoding to the shared packer's buffer.
			MessagePackSerDe.serialize(packer, data, oi);
		} catch (IOException ex) {
			throw new HiveException(ex);
		}

		result.set(packer.toByteArray());
		// Clearing after copying the bytes out is what stops the next row from being appended
		// after this one.
		packer.clear();

		// The same Text instance is returned on every call, so a caller holding it sees the next
		// row's bytes.
		return result;
	}

	@Override
	public String getDisplayString(String[] children) {
		assert (children.length == 1);
		return "msgpack_serialize(" + children[0] + ")";
	}
}
