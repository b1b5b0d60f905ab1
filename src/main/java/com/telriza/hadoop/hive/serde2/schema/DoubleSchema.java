/*
 * Holds a Hive double column value decoded from a MessagePack value, reused across rows through
 * init. Integers are widened, floats read as double and strings parsed; booleans, nil, arrays and
 * maps are marked null. The static Inspector reads the DoubleWritable through the base class.
 */
package com.telriza.hadoop.hive.serde2.schema;

import com.telriza.hadoop.msgpack.io.LazyValueReader;

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.DoubleObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.DoubleWritable;
import org.msgpack.type.Value;

public class DoubleSchema extends AbstractPrimitiveSchema<DoubleWritable>
{
	public static class Inspector extends AbstractPrimitiveSchema.Inspector<DoubleWritable> implements DoubleObjectInspector
	{
		Inspector()
		{
			super(PrimitiveObjectInspectorUtils.doubleTypeEntry);
		}

		public Object copyObject(Object o)
		{
			return (o == null) ? null : new DoubleSchema((DoubleSchema)o);
		}

		@Override
		public double get(Object o)
		{
			return getPrimitiveWritableObject(o).get();
		}

		@Override
		public Double getPrimitiveJavaObject(Object o)
		{
			return (o == null) ? null : get(o);
		}
	}
	
	private static final Inspector oi = new Inspector();

	public DoubleSchema()
	{
		super(new DoubleWritable());
	}
	
	public DoubleSchema(DoubleSchema copy)
	{
		// Copies value and null flag into a new writable so the copy is independent of later init
		// calls.
		super(new DoubleWritable(copy.writable.get()), copy.isNull);
	}

	@Override
	public Schema newValue()
	{
		return new DoubleSchema();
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
				// Integers go through doubleValue; beyond 2^53 low-order digits can round, so
				// 2^53+1 is stored as 2^53.
				writable.set(r.asIntegerValue().doubleValue());
				isNull = false;
				break;
			case RAW:
			    try {
			    	// Double.parseDouble trims whitespace and accepts forms like "2.5", "1e3" or
			    	// "NaN"; text such as "abc" throws and the value becomes null.
			    	double n = Double.parseDouble(r.readString());
			        writable.set(n);
			        isNull = false;
			    } catch (Exception e) {
			        isNull = true;
			    }
				break;
			case FLOAT:
				writable.set(r.readDouble());
				isNull = false;
				break;
			case NIL:
				isNull = true;
				break;
			// Booleans are not converted to 0 or 1 here, unlike the integer schemas; they become
			// null.
			case BOOLEAN:
				isNull = true;
				break;
			case ARRAY:
				isNull = true;
				break;
			case MAP:
				isNull = true;
				break;
			// Unlisted types keep the prior value and flag.
			default:
				break;
			}
		} else {
			switch (val.getType()) {
			case INTEGER:
				writable.set(val.asIntegerValue().doubleValue());
				isNull = false;
				break;
			case RAW:
			    try {
			    	double n = Double.parseDouble(val.asRawValue().getString());
			        writable.set(n);
			        isNull = false;
			    } catch (Exception e) {
			        isNull = true;
			    }
				break;
			case FLOAT:
				writable.set(val.asFloatValue().getDouble());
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
