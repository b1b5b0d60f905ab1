/*
 * Holds a Hive float column value decoded from a MessagePack value, reused across rows through
 * init. Integers and floats are narrowed to float, strings are parsed, and booleans, nil, arrays
 * and maps are marked null. The static Inspector reads the FloatWritable through the base class.
 */
package com.telriza.hadoop.hive.serde2.schema;

import com.telriza.hadoop.msgpack.io.LazyValueReader;

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.FloatObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.FloatWritable;
import org.msgpack.type.Value;

public class FloatSchema extends AbstractPrimitiveSchema<FloatWritable>
{
	public static class Inspector extends AbstractPrimitiveSchema.Inspector<FloatWritable> implements FloatObjectInspector
	{
		Inspector()
		{
			super(PrimitiveObjectInspectorUtils.floatTypeEntry);
		}

		public Object copyObject(Object o)
		{
			return (o == null) ? null : new FloatSchema((FloatSchema)o);
		}

		@Override
		public float get(Object o)
		{
			return getPrimitiveWritableObject(o).get();
		}

		@Override
		public Float getPrimitiveJavaObject(Object o)
		{
			return (o == null) ? null : get(o);
		}
	}
	
	private static final Inspector oi = new Inspector();

	public FloatSchema()
	{
		super(new FloatWritable());
	}
	
	public FloatSchema(FloatSchema copy)
	{
		// Copies value and null flag into a new writable.
		super(new FloatWritable(copy.writable.get()), copy.isNull);
	}

	@Override
	public Schema newValue()
	{
		return new FloatSchema();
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
				// floatValue keeps about 24 bits of precision: 16777217 becomes 16777216.
				writable.set(r.asIntegerValue().floatValue());
				isNull = false;
				break;
			case RAW:
			    try {
			    	// Float.parseFloat does not throw on overflow: "1e40" yields Infinity and is
			    	// stored; only malformed text like "x" reaches the catch and nulls the value.
			    	float n = Float.parseFloat(r.readString());
			        writable.set(n);
			        isNull = false;
			    } catch (Exception e) {
			        isNull = true;
			    }
				break;
			case FLOAT:
				// The float is read as double and cast down, so 0.1 stores the nearest float,
				// about 0.100000001.
				writable.set((float)r.readDouble());
				isNull = false;
				break;
			case NIL:
				isNull = true;
				break;
			// Booleans become null rather than 0 or 1.
			case BOOLEAN:
				isNull = true;
				break;
			case ARRAY:
				isNull = true;
				break;
			case MAP:
				isNull = true;
				break;
			// Unlisted types leave value and flag as they were.
			default:
				break;
			}
		} else {
			switch (val.getType()) {
			case INTEGER:
				writable.set(val.asIntegerValue().floatValue());
				isNull = false;
				break;
			case RAW:
			    try {
			    	float n = Float.parseFloat(val.asRawValue().getString());
			        writable.set(n);
			        isNull = false;
			    } catch (Exception e) {
			        isNull = true;
			    }
				break;
			case FLOAT:
				// The eager path reads the float directly through msgpack's getFloat.
				writable.set(val.asFloatValue().getFloat());
				isNull = false;
				break;
			case NIL:
				isNull = true;
				break;
			case BOOLEAN:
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
