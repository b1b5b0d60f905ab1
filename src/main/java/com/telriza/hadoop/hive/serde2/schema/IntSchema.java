/*
 * Holds a Hive int column value decoded from a MessagePack value and reloaded per row by init.
 * Integers are read as int, strings are parsed in base 10, booleans become 1 or 0, and floats,
 * nil, arrays and maps become null. Read or parse failures also null the value instead of
 * propagating. The static Inspector reads the IntWritable through the base class.
 */
package com.telriza.hadoop.hive.serde2.schema;

import com.telriza.hadoop.msgpack.io.LazyValueReader;

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.IntObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.IntWritable;
import org.msgpack.type.Value;

public class IntSchema extends AbstractPrimitiveSchema<IntWritable>
{
	public static class Inspector extends AbstractPrimitiveSchema.Inspector<IntWritable> implements IntObjectInspector
	{
		Inspector()
		{
			super(PrimitiveObjectInspectorUtils.intTypeEntry);
		}

		public Object copyObject(Object o)
		{
			return (o == null) ? null : new IntSchema((IntSchema)o);
		}

		@Override
		public int get(Object o)
		{
			return getPrimitiveWritableObject(o).get();
		}
		
		@Override
		public Integer getPrimitiveJavaObject(Object o)
		{
			return (o == null) ? null : get(o);
		}
	}
	
	private static final Inspector oi = new Inspector();

	public IntSchema()
	{
		super(new IntWritable());
	}
	
	public IntSchema(IntSchema copy)
	{
		// Copies value and null flag into a new writable.
		super(new IntWritable(copy.writable.get()), copy.isNull);
	}

	@Override
	public Schema newValue()
	{
		return new IntSchema();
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
			    // Any exception from the int read, such as a value too large for int, marks the
			    // value null.
			    try {
			        writable.set(r.readInt());
			        isNull = false;
			    } catch (Exception e) {
			        isNull = true;
			    }
				break;
			case RAW:
			    try {
			        // Integer.parseInt: "42" gives 42; "2147483648", "4.5" or " 42" throw and null
			        // the value.
			        int n = Integer.parseInt(r.readString());
			        writable.set(n);
			        isNull = false;
			    } catch (Exception e) {
			        isNull = true;
			    }
				break;
			case BOOLEAN:
				// true is stored as 1, false as 0.
				if (r.readBoolean()) {
			        writable.set(1);
				} else {
			        writable.set(0);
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
			// Unlisted types keep the previous int and null flag.
			default:
				break;
			}
		} else {
			switch (val.getType()) {
			case INTEGER:
			    try {
			        // Same mapping through msgpack's Value API; any exception from getInt nulls
			        // the value.
			        writable.set(val.asIntegerValue().getInt());
			        isNull = false;
			    } catch (Exception e) {
			        isNull = true;
			    }
				break;
			case RAW:
			    try {
			        int n = Integer.parseInt(val.asRawValue().getString());
			        writable.set(n);
			        isNull = false;
			    } catch (Exception e) {
			        isNull = true;
			    }
				break;
			case BOOLEAN:
				if (val.asBooleanValue().getBoolean()) {
			        writable.set(1);
				} else {
			        writable.set(0);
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
