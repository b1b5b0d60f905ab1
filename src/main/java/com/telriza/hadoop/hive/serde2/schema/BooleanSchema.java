/*
 * Holds a Hive boolean column value decoded from a MessagePack value, reused across rows through
 * init. Booleans map directly and integers by a zero test; strings, floats, nil, arrays and maps
 * are marked null. One shared Inspector serves every instance and reads the wrapped
 * BooleanWritable through the base class.
 */
package com.telriza.hadoop.hive.serde2.schema;

import com.telriza.hadoop.msgpack.io.LazyValueReader;

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.BooleanObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.BooleanWritable;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

public class BooleanSchema extends AbstractPrimitiveSchema<BooleanWritable>
{
	public static class Inspector extends AbstractPrimitiveSchema.Inspector<BooleanWritable> implements BooleanObjectInspector
	{
		Inspector()
		{
			super(PrimitiveObjectInspectorUtils.booleanTypeEntry);
		}

		public Object copyObject(Object o)
		{
			return (o == null) ? null : new BooleanSchema((BooleanSchema)o);
		}

		@Override
		public boolean get(Object o)
		{
			return getPrimitiveWritableObject(o).get();
		}
		
		@Override
		public Boolean getPrimitiveJavaObject(Object o)
		{
			return (o == null) ? null : get(o);
		}
	}
	
	private final static Inspector oi = new Inspector();
	
	public BooleanSchema()
	{
		super(new BooleanWritable());
	}
	
	public BooleanSchema(BooleanSchema copy)
	{
		// Copies the bit and the null flag into a fresh writable, so the copy does not change when
		// the source is reloaded.
		super(new BooleanWritable(copy.writable.get()), copy.isNull);
	}

	@Override
	public Schema newValue()
	{
		return new BooleanSchema();
	}
	
	@Override
	public ObjectInspector getObjectInspector()
	{
		return oi;
	}
	
	/**
	 * Integer zero compared with equals in init; every other integer counts as true.
	 */
	private static Value ZERO = ValueFactory.createIntegerValue(0);
	
	@Override
	public void init(Value val)
	{
		// LazyValueReader values are read through their own accessors; other Value instances go
		// through msgpack's as...Value conversions, with the same type mapping in both branches.
		if (val instanceof LazyValueReader) {
			LazyValueReader r = (LazyValueReader) val;
			switch (r.getType()) {
				case BOOLEAN:
					writable.set(r.readBoolean());
					isNull = false;
					break;
				case INTEGER:
				    // Example: 0 gives false; 5 or -1 gives true.
				    if (r.equals(ZERO)) {
				    	writable.set(false);
				    } else {
				    	writable.set(true);	
				    }
					isNull = false;
					break;
				case RAW:
					isNull = true;
					break;
				case NIL:
					isNull = true;
					break;
				case FLOAT:
					isNull = true;
					break;
				case ARRAY:
					isNull = true;
					break;
				case MAP:
					isNull = true;
					break;
				// Types not listed keep the previous writable and null flag.
				default:
					break;
			}
		} else {
			switch (val.getType()) {
				case BOOLEAN:
					writable.set(val.asBooleanValue().getBoolean());
					isNull = false;
					break;
				case INTEGER:
				    if (val.equals(ZERO)) {
				    	writable.set(false);
				    } else {
				    	writable.set(true);	
				    }
					isNull = false;
					break;
				case RAW:
					isNull = true;
					break;
				case NIL:
					isNull = true;
					break;
				case FLOAT:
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
