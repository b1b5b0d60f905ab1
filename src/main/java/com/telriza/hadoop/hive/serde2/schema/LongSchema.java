/*
 * Holds a Hive bigint column value decoded from a MessagePack value and reloaded per row by init.
 * Integers are read as long, strings are parsed in base 10, booleans become 1 or 0, and floats,
 * nil, arrays and maps become null. Read or parse failures also null the value rather than
 * propagating. The static Inspector reads the LongWritable through the base class.
 */
package com.telriza.hadoop.hive.serde2.schema;

import com.telriza.hadoop.msgpack.io.LazyValueReader;

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.LongObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.LongWritable;
import org.msgpack.type.Value;

public class LongSchema extends AbstractPrimitiveSchema<LongWritable>
{
	public static class Inspector extends AbstractPrimitiveSchema.Inspector<LongWritable> implements LongObjectInspector
	{
		Inspector()
		{
			super(PrimitiveObjectInspectorUtils.longTypeEntry);
		}

		public Object copyObject(Object o)
		{
			return (o == null) ? null : new LongSchema((LongSchema)o);
		}

		@Override
		public long get(Object o)
		{
			return getPrimitiveWritableObject(o).get();
		}
		
		@Override
		public Long getPrimitiveJavaObject(Object o)
		{
			return (o == null) ? null : get(o);
		}
	}
	
	private static final Inspector oi = new Inspector();

	public LongSchema()
	{
		super(new LongWritable());
	}
	
	public LongSchema(LongSchema copy)
	{
		// Copies value and null flag into a new writable.
		super(new LongWritable(copy.writable.get()), copy.isNull);
	}

	@Override
	public Schema newValue()
	{
		return new LongSchema();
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
			    // Any exception from readLong marks the value null.
			    try {
			    	writable.set(r.readLong());
			        isNull = false;
			    } catch (Exception e) {
			        isNull = true;
			    }
				break;
			case RAW:
			    try {
			    	// Long.parseLong: "42" gives 42; "9223372036854775808" exceeds Long.MAX_VALUE
			    	// and throws, nulling the value, as does "1.5".
			    	long n = Long.parseLong(r.readString());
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
			// Floats are marked null, not truncated: 3.7 does not become 3.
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
			// Unlisted types keep the previous long and null flag.
			default:
				break;
			}
		} else {
			switch (val.getType()) {
			case INTEGER:
			    try {
			    	// The eager branch uses the same mapping through msgpack's getLong; any
			    	// exception nulls the value.
			    	writable.set(val.asIntegerValue().getLong());
			        isNull = false;
			    } catch (Exception e) {
			        isNull = true;
			    }
				break;
			case RAW:
			    try {
			    	long n = Long.parseLong(val.asRawValue().getString());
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
