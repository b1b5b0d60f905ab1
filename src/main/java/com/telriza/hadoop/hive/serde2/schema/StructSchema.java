/*
 * Builds Hive rows from msgpack records. The constructor turns each FieldInfo into a field schema
 * and an inspector entry. init fills every field from one record, taking either the value at the
 * field's key or the whole record. The position of each FieldInfo in the list becomes the field's
 * index, which Inspector uses to find its data. newValue yields another holder that shares the
 * inspector and keys but has its own field schemas, so holders can be filled independently.
 */
package com.telriza.hadoop.hive.serde2.schema;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.serde.Constants;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.ListTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.MapTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.PrimitiveTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.msgpack.type.MapValue;
import org.msgpack.type.RawValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.msgpack.type.ValueType;

public class StructSchema extends AbstractSchema
{
	public static class FieldInfo
	{
		private final String colName;
		private final String keyName;
		private final TypeInfo type;

		// keyName is the key of the record map to read, or null for the whole record
		public FieldInfo(String colName, String keyName, TypeInfo type)
		{
			this.colName = colName;
			this.keyName = keyName;
			this.type = type;
		}
	}

	/**
	 * Links a field name to its position in the fields array, which getStructFieldData reads.
	 */
	private static class Field implements StructField
	{
		private final String fieldName;
		private final ObjectInspector fieldInspector;
		private final int index;

		Field(String fieldName, ObjectInspector fieldInspector, int index)
		{
			this.fieldName = fieldName.toLowerCase();
			this.fieldInspector = fieldInspector;
			this.index = index;
		}

		public String getFieldName()
		{
			return fieldName;
		}

		public ObjectInspector getFieldObjectInspector()
		{
			return fieldInspector;
		}

		public String getFieldComment()
		{
			return null;
		}
	}

	public static class Inspector extends StructObjectInspector
	{
		private List<Field> fields;

		public Inspector(List<Field> fields)
		{
			this.fields = fields;
		}

		@Override
		public List<? extends StructField> getAllStructFieldRefs()
		{
			return fields;
		}

		@Override
		public StructField getStructFieldRef(String fieldName)
		{
			return ObjectInspectorUtils.getStandardStructFieldRef(fieldName, fields);
		}

		@Override
		public Object getStructFieldData(Object data, StructField fieldRef)
		{
			if (data == null) {
				return null;
			}
			// The cast requires fieldRef to come from this inspector's own field list.
			return ((StructSchema) data).getField(((Field) fieldRef).index);
		}

		@Override
		public List<Object> getStructFieldsDataAsList(Object data)
		{
			if (data == null) {
				return null;
			}
			return ((StructSchema) data).getFieldsAsList();
		}

		public final Category getCategory()
		{
			return Category.STRUCT;
		}

		public String getTypeName()
		{
			return ObjectInspectorUtils.getStandardStructTypeName(this);
		}
	}

	private static final Value NIL = ValueFactory.createNilValue();

	private Inspector oi;
	/**
	 * Lookup keys built once from keyName; a null entry marks a field that reads the whole record.
	 */
	private RawValue[] keys;
	private Schema[] fields;
	private ArrayList<Object> cachedList;

	public StructSchema(List<FieldInfo> fieldInfos) throws SerDeException
	{
		int size = fieldInfos.size();
		keys = new RawValue[size];
		fields = new Schema[size];
		List<Field> refs = new ArrayList<Field>(size);
		for (int i = 0; i < size; i++) {
			FieldInfo info = fieldInfos.get(i);
			if (info.keyName != null) {
				// A msgpack raw value, so map.get in init can compare it with the record's raw
				// string keys.
				keys[i] = ValueFactory.createRawValue(info.keyName);
			}
			fields[i] = createSchema(info.type, info.colName);
			refs.add(new Field(info.colName, fields[i].getObjectInspector(), i));
		}
		oi = new Inspector(refs);
	}

	private StructSchema()
	{
	}

	/**
	 * Recursively maps a Hive type to a schema, e.g. array<map<string,int>> gives a ListSchema of
	 * a MapSchema of StringSchema and IntSchema. smallint, struct and any other type fall through
	 * to the exception, which names the column.
	 */
	private static Schema createSchema(TypeInfo type, String colName) throws SerDeException
	{
		switch (type.getCategory()) {
		case PRIMITIVE: {
			String name = ((PrimitiveTypeInfo) type).getTypeName();
			if (name.equals(Constants.BOOLEAN_TYPE_NAME)) {
				return new BooleanSchema();
			} else if (name.equals(Constants.TINYINT_TYPE_NAME)) {
				return new ByteSchema();
			} else if (name.equals(Constants.INT_TYPE_NAME)) {
				return new IntSchema();
			} else if (name.equals(Constants.BIGINT_TYPE_NAME)) {
				return new LongSchema();
			} else if (name.equals(Constants.FLOAT_TYPE_NAME)) {
				return new FloatSchema();
			} else if (name.equals(Constants.DOUBLE_TYPE_NAME)) {
				return new DoubleSchema();
			} else if (name.equals(Constants.STRING_TYPE_NAME)) {
				return new StringSchema();
			}
			break;
		}
		case LIST:
			return new ListSchema(createSchema(((ListTypeInfo) type).getListElementTypeInfo(), colName));
		case MAP: {
			MapTypeInfo mapType = (MapTypeInfo) type;
			return new MapSchema(createSchema(mapType.getMapKeyTypeInfo(), colName),
					createSchema(mapType.getMapValueTypeInfo(), colName));
		}
		default:
			break;
		}
		throw new SerDeException(String.format(
				"Unsupported type '%s' in column '%s': supported types are boolean, tinyint, int, bigint, float, double, string, array<...> and map<...,...>",
				type.getTypeName(), colName));
	}

	@Override
	public Schema newValue()
	{
		StructSchema s = new StructSchema();
		s.oi = oi;
		s.keys = keys;
		// Field schemas hold per-record state, so each copy gets its own, while keys and oi are
		// not changed after construction and can be shared.
		s.fields = new Schema[fields.length];
		for (int i = 0; i < fields.length; i++) {
			s.fields[i] = fields[i].newValue();
		}
		return s;
	}

	public ObjectInspector getObjectInspector()
	{
		return oi;
	}

	Object getField(int index)
	{
		return fields[index].getObject();
	}

	List<Object> getFieldsAsList()
	{
		// Reuses one list per holder, so a list returned earlier is overwritten by the next call.
		if (cachedList == null) {
			cachedList = new ArrayList<Object>(fields.length);
		} else {
			cachedList.clear();
		}
		for (int i = 0; i < fields.length; i++) {
			cachedList.add(fields[i].getObject());
		}
		return cachedList;
	}

	@Override
	public void init(Value val)
	{
		// Every field is reset on each call, so nothing carries over from the previous record.
		// Example: with a field keyed "time" and a keyless field v, the record {"time":1} gives
		// time 1 and gives v the whole map, while the integer 5 gives time nil and v 5.
		if (val == null) {
			val = NIL;
		}
		MapValue map = (val.getType() == ValueType.MAP) ? val.asMapValue() : null;
		for (int i = 0; i < fields.length; i++) {
			Value v;
			if (keys[i] == null) {
				v = val;
			} else if (map == null) {
				v = NIL;
			} else {
				v = map.get(keys[i]);
				if (v == null) {
					v = NIL;
				}
			}
			fields[i].init(v);
		}
	}
}
