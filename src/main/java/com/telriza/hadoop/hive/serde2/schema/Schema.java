/*
 * Reusable value holder: newValue makes another of the same type, init loads msgpack, getObject
 * returns it for Hive.
 */
package com.telriza.hadoop.hive.serde2.schema;

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.msgpack.type.Value;

public interface Schema
{
	public ObjectInspector getObjectInspector();

	public Schema newValue();

	public void init(Value val);

	public Object getObject();
}
