/*
 * Presents a msgpack map as a Hive map value. init only stores the value; the first accessor
 * called through Inspector converts it into parallel arrays of key and value schemas, and later
 * calls reuse them until the next init. A value that is not a msgpack map reads as a null map.
 * Instances made by newValue share the inspector and template schemas but keep their own arrays
 * and cache.
 */
package com.telriza.hadoop.hive.serde2.schema;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.hive.serde2.objectinspector.MapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueType;

public class MapSchema extends AbstractSchema
{
	/**
	 * Hive passes the MapSchema itself as data, since getObject returns this; null data gives
	 * null, or a size of -1.
	 */
	public static class Inspector implements MapObjectInspector
	{
		private ObjectInspector keyInspector;
		private ObjectInspector valueInspector;

		public Inspector(ObjectInspector keyInspector, ObjectInspector valueInspector)
		{
			this.keyInspector = keyInspector;
			this.valueInspector = valueInspector;
		}

		public ObjectInspector getMapKeyObjectInspector()
		{
			return keyInspector;
		}

		public ObjectInspector getMapValueObjectInspector()
		{
			return valueInspector;
		}

		public Object getMapValueElement(Object data, Object key)
		{
			if (data == null || key == null) {
				return null;
			}
			return ((MapSchema) data).getMapValueElement(key);
		}

		public Map<?, ?> getMap(Object data)
		{
			if (data == null) {
				return null;
			}
			return ((MapSchema) data).getMap();
		}

		public int getMapSize(Object data)
		{
			if (data == null) {
				return -1;
			}
			return ((MapSchema) data).getMapSize();
		}

		public final Category getCategory()
		{
			return Category.MAP;
		}

		public String getTypeName()
		{
			return "map<" + keyInspector.getTypeName() + "," + valueInspector.getTypeName() + ">";
		}
	}

	/**
	 * False after init until convert runs, so each value is converted only once.
	 */
	private boolean converted = false;
	private Value obj;
	private Inspector oi;
	private Schema keySchema;
	private Schema valueSchema;
	private Schema[] keys;
	private Schema[] values;
	private int mapSize;
	private LinkedHashMap<Object, Object> cachedMap;

	public MapSchema(Schema keySchema, Schema valueSchema)
	{
		this.keySchema = keySchema;
		this.valueSchema = valueSchema;
		oi = new Inspector(keySchema.getObjectInspector(), valueSchema.getObjectInspector());
	}

	private MapSchema()
	{
	}

	@Override
	public Schema newValue()
	{
		MapSchema s = new MapSchema();
		s.keySchema = keySchema;
		s.valueSchema = valueSchema;
		s.oi = oi;
		return s;
	}

	public ObjectInspector getObjectInspector()
	{
		return oi;
	}

	@Override
	public Object getObject()
	{
		return isMap() ? this : null;
	}

	private boolean isMap()
	{
		return obj != null && obj.getType() == ValueType.MAP;
	}

	/**
	 * Linear scan that returns the value of the first matching entry. A key schema is first
	 * unwrapped to its writable. Each stored key is then compared as is, and next in its writable
	 * and Java forms, so a key given either as a writable or as a plain Java value can match.
	 */
	Object getMapValueElement(Object key)
	{
		if (!converted) {
			convert();
		}
		if (key instanceof PrimitiveSchema) {
			key = ((PrimitiveSchema<?>) key).getWritableObject();
			if (key == null) {
				return null;
			}
		}
		ObjectInspector koi = oi.getMapKeyObjectInspector();
		for (int i = 0; i < mapSize; i++) {
			Object k = keys[i].getObject();
			if (key.equals(k)) {
				return values[i].getObject();
			}
			if (koi instanceof PrimitiveObjectInspector) {
				PrimitiveObjectInspector poi = (PrimitiveObjectInspector) koi;
				if (key.equals(poi.getPrimitiveWritableObject(k)) || key.equals(poi.getPrimitiveJavaObject(k))) {
					return values[i].getObject();
				}
			}
		}
		return null;
	}

	Map<?, ?> getMap()
	{
		if (!converted) {
			convert();
		}
		if (!isMap()) {
			return null;
		}
		// The same map object is cleared and refilled on every call, so a map returned earlier
		// changes when getMap is called again.
		if (cachedMap == null) {
			cachedMap = new LinkedHashMap<Object, Object>();
		} else {
			cachedMap.clear();
		}
		for (int i = 0; i < mapSize; i++) {
			cachedMap.put(keys[i].getObject(), values[i].getObject());
		}
		return cachedMap;
	}

	int getMapSize()
	{
		if (!converted) {
			convert();
		}
		return isMap() ? mapSize : -1;
	}

	/**
	 * Grows the arrays only when they are too small and never shrinks them, so element schemas are
	 * reused across values; new slots get fresh instances from the template schemas.
	 */
	protected void allocArray(int size)
	{
		if (keys == null || keys.length < size) {
			keys = new Schema[size];
			values = new Schema[size];
			for (int i = 0; i < size; i++) {
				keys[i] = keySchema.newValue();
				values[i] = valueSchema.newValue();
			}
		}
	}

	@Override
	public void init(Value val)
	{
		obj = val;
		converted = false;
	}

	public void convert()
	{
		mapSize = 0;
		if (isMap()) {
			MapValue map = obj.asMapValue();
			allocArray(map.size());
			for (Map.Entry<Value, Value> e : map.entrySet()) {
				keys[mapSize].init(e.getKey());
				// an entry whose key converts to null is dropped, as Hive's LazyMap does
				if (keys[mapSize].getObject() == null) {
					continue;
				}
				// A dropped entry does not advance mapSize, so the next entry overwrites that slot
				// and the arrays stay dense, e.g. three entries with a null middle key give
				// mapSize 2.
				values[mapSize].init(e.getValue());
				mapSize++;
			}
		}
		converted = true;
	}
}
