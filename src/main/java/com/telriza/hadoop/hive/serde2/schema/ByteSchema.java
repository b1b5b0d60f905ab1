/*
 * Holds a Hive tinyint column value decoded from a MessagePack value, reused across rows through
 * init. Integers are read as bytes, strings are parsed as decimal bytes, booleans become 1 or 0,
 * and floats, nil, arrays and maps are marked null. Failed reads or parses also mark the value
 * null rather than throwing. A single static Inspector serves all instances.
 */
package com.telriza.hadoop.hive.serde2.schema;

import com.telriza.hadoop.msgpack.io.LazyValueReader;

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.ByteObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.ByteWritable;
import org.msgpack.type.Value;

public class ByteSchema extends AbstractPrimitiveSchema<ByteWritable>
{
	public static class Inspector extends AbstractPrimitiveSchema.Inspector<ByteWritable> implements ByteObjectInspector
	{
		Inspector()
		{
			super(PrimitiveObjectInspectorUtils.byteTypeEntry);
		}

		public Object copyObject(Object o)
		{
			return (o == null) ? null : new ByteSchema((ByteSchema)o);
		}

		@Override
		public byte get(Object o)
		{
			return getPrimitiveWritableObject(o).get();
		}
		
		@Override
		public Byte getPrimitiveJavaObject(Object o)
		{
			return (o == null) ? null : get(o);
		}
	}

	private static final Inspector oi = new Inspector();

	public ByteSchema()
	{
		super(new ByteWritable());
	}

	public ByteSchema(ByteSchema copy)
	{
		// Copies the byte and null flag into a fresh writable, independent of later init calls on
		// the source.
		super(new ByteWritable(copy.writable.get()), copy.isNull);
	}

	@Override
	public Schema newValue()
	{
		return new ByteSchema();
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
			case INTEGER:
			    // Any exception from the byte read, such as a value outside the byte range, marks
			    // the value null instead of failing the row.
			    try {
			        writable.set(r.readByte());
			        isNull = false;
			    } catch (Exception e) {
			        isNull = true;
			    }
				break;
			case RAW:
			    try {
			    	// Byte.parseByte accepts only -128..127: "12" gives 12, while "300" or "abc"
			    	// throws and lands in the catch below.
			    	byte n = Byte.parseByte(r.readString());
			        writable.set(n);
			        isNull = false;
			    } catch (Exception e) {
			        isNull = true;
			    }
				break;
			case BOOLEAN:
				// true becomes 1 and false becomes 0.
				if (r.readBoolean()) {
			    	writable.set((byte) 1);
				} else {
			    	writable.set((byte) 0);
				}
				isNull = false;
				break;
			case FLOAT:
			    isNull = true;
				break;
			case NIL:
			    isNull = true;
				break;
			case ARRAY:
			    isNull = true;
				break;
			case MAP:
			    isNull = true;
				break;
			// Other types keep the previous byte and null flag unchanged.
			default:
				break;
			}
		} else {
			switch (val.getType()) {
			case INTEGER:
			    try {
			        // Same mapping as the lazy branch, using msgpack's Value conversions.
			        writable.set(val.asIntegerValue().getByte());
			        isNull = false;
			    } catch (Exception e) {
			        isNull = true;
			    }
				break;
			case RAW:
			    try {
			    	byte n = Byte.parseByte(val.asRawValue().getString());
			        writable.set(n);
			        isNull = false;
			    } catch (Exception e) {
			        isNull = true;
			    }
				break;
			case BOOLEAN:
				if (val.asBooleanValue().getBoolean()) {
			    	writable.set((byte) 1);
				} else {
			    	writable.set((byte) 0);
				}
				isNull = false;
				break;
			case FLOAT:
			    isNull = true;
				break;
			case NIL:
			    isNull = true;
				break;
			case ARRAY:
			    isNull = true;
				break;
			case MAP:
			    isNull = true;
				break;
			default:
				break;
			}
		}
	}
}
