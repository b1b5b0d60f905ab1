/*
 * Default getObject hands Hive the schema instance itself as the field value.
 */
package com.telriza.hadoop.hive.serde2.schema;

public abstract class AbstractSchema implements Schema
{
	public Object getObject()
	{
		return this;
	}
}
