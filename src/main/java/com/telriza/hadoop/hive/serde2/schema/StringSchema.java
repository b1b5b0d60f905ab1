/*
 * Holds a Hive string column value as Text, turning any msgpack value into text: strings as their
 * bytes, numbers and booleans via their Java text form, arrays and maps via msgpack's text form,
 * and nil as null. Values that are a LazyValueReader are read through its own methods; failures
 * there on strings, integers, arrays and maps mark the value null instead of throwing. Other
 * values go through the plain Value accessors.
 */
package com.telriza.hadoop.hive.serde2.schema;

import com.telriza.hadoop.msgpack.io.LazyValueReader;

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;
import org.apache.hadoop.io.Text;
import org.msgpack.type.Value;

public class StringSchema extends AbstractPrimitiveSchema<Text>
{
	public static class Inspector extends AbstractPrimitiveSchema.Inspector<Text> implements StringObjectInspector
	{
		Inspector()
		{
			super(PrimitiveObjectInspectorUtils.stringTypeEntry);
		}

		/**
		 * Copies the text bytes and the null flag, so the copy survives later init calls on the
		 * original.
		 */
		public Object copyObject(Object o)
		{
			return (o == null) ? null : new StringSchema((StringSchema)o);
		}

		@Override
		public String getPrimitiveJavaObject(Object o)
		{
			Text t = getPrimitiveWritableObject(o);
			return (t == null) ? null : t.toString();
		}
	}

	/**
	 * One stateless inspector serves every instance.
	 */
	private static final Inspector oi = new Inspector();

	public StringSchema()
	{
		super(new Text());
	}

	public StringSchema(StringSchema copy)
	{
		super(new Text(copy.writable), copy.isNull);
	}

	@Override
	public Schema newValue()
	{
		return new StringSchema();
	}

	@Override
	public ObjectInspector getObjectInspector()
	{
		return oi;
	}

	@Override
	public void init(Value val)
	{
		if (val instanceof LazyValueReader) {
			LazyValueReader r = (LazyValueReader) val;
			switch (r.getType()) {
			case RAW:
			try {
				writable.set(r.readString());
				isNull = false;
			} catch (Exception e) {
				isNull = true;
			}
				break;
			case INTEGER:
			try {
				writable.set(r.asIntegerValue().toString());
				isNull = false;
			} catch (Exception e) {
				isNull = true;
			}
				break;
			case FLOAT:
				writable.set(Double.toString(r.readDouble()));
				isNull = false;
				break;
			case BOOLEAN:
				writable.set(r.readBoolean() ? "true" : "false");
				isNull = false;
				break;
			case NIL:
			isNull = true;
				break;
			case ARRAY:
			try {
				writable.set(r.asArrayValue().toString());
				isNull = false;
			} catch (Exception e) {
				isNull = true;
			}
				break;
			case MAP:
			try {
				writable.set(r.asMapValue().toString());
				isNull = false;
			} catch (Exception e) {
				isNull = true;
			}
				break;
			default:
				break;
			}
		} else {
			switch (val.getType()) {
			case RAW:
				// The bytes are copied into the Text without decoding, so no charset conversion
				// happens here.
				writable.set(val.asRawValue().getByteArray());
				isNull = false;
				break;
			case INTEGER:
				writable.set(val.asIntegerValue().toString());
				isNull = false;
				break;
			case FLOAT:
				// Double.toString switches to exponent form from 10^7 upward, e.g. 12345678.0
				// becomes "1.2345678E7".
				writable.set(Double.toString(val.asFloatValue().getDouble()));
				isNull = false;
				break;
			case BOOLEAN:
				writable.set(val.asBooleanValue().getBoolean() ? "true" : "false");
				isNull = false;
				break;
			case NIL:
			isNull = true;
				break;
			case ARRAY:
				writable.set(val.asArrayValue().toString());
				isNull = false;
				break;
			case MAP:
				writable.set(val.asMapValue().toString());
				isNull = false;
				break;
			default:
				break;
			}
		}
	}
}
