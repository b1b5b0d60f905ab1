/*
 * Base for primitive column values that wrap one Hadoop Writable plus a null flag, so one instance
 * can be reloaded row after row. When the flag is set, getWritableObject and getObject both return
 * null, and the nested Inspector reads the writable straight off the schema object that Hive
 * passes it.
 */
package com.telriza.hadoop.hive.serde2.schema;

import org.apache.hadoop.hive.serde2.objectinspector.primitive.AbstractPrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.Writable;

public abstract class AbstractPrimitiveSchema<W extends Writable> extends AbstractSchema implements PrimitiveSchema<W>
{
	public static abstract class Inspector<W extends Writable> extends AbstractPrimitiveObjectInspector
	{
		protected Inspector(PrimitiveObjectInspectorUtils.PrimitiveTypeEntry typeEntry)
		{
			super(typeEntry);
		}
	
		@Override @SuppressWarnings("unchecked") 
		public W getPrimitiveWritableObject(Object o)
		{
			// Hive hands the inspector the object returned by getObject, so the cast recovers the
			// schema; a null-marked value yields null here.
			return (o == null) ? null : (W)((PrimitiveSchema<?>)o).getWritableObject();
		}

		public boolean preferWritable()
		{
			return true;
		}
	}
	
	protected W writable;
	protected boolean isNull = false;
	
	public AbstractPrimitiveSchema(W writable)
	{
		this(writable, false);
	}

	public AbstractPrimitiveSchema(W writable, boolean isNull)
	{
		this.writable = writable;
		this.isNull = isNull;
	}

	public W getWritableObject()
	{
		return isNull ? null : writable;
	}
	
	public Object getObject()
	{
		return isNull ? null : this;
	}

	public int hashCode()
	{
		return isNull ? 0 : writable.hashCode();
	}
}
