/*
 * Schema of a primitive Hive value that also exposes its Hadoop writable.
 */
package com.telriza.hadoop.hive.serde2.schema;

import org.apache.hadoop.io.Writable;

public interface PrimitiveSchema<W extends Writable> extends Schema
{
	public W getWritableObject();
}
