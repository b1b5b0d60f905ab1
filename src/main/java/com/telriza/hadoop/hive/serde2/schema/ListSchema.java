/*
 * Holds a Hive array column value whose elements are decoded lazily. init only stores the
 * MessagePack value; the first length, element or list request runs convert, which fills a
 * reusable array of element schemas cloned from the prototype elementSchema. The Inspector
 * forwards Hive's list calls to the ListSchema passed in, so init must precede any of them.
 */
package com.telriza.hadoop.hive.serde2.schema;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.Value;

public class ListSchema extends AbstractSchema
{	
	public static class Inspector implements ListObjectInspector 
	{
		private ObjectInspector elementInspector;

		public Inspector(ObjectInspector elementInspector) 
		{
			this.elementInspector = elementInspector;
		}
		
		public ObjectInspector getListElementObjectInspector()
		{
			return elementInspector;
		}
		
		public Object getListElement(Object data, int index) 
		{
			if (data == null) {
				return null;
			}
			return ((ListSchema) data).getListElement(index);
		}

		public int getListLength(Object data) 
		{
			if (data == null) {
				// -1 signals a null list, distinct from an empty one of length 0.
				return -1;
			}
			return ((ListSchema) data).getListLength();
		}

		public List<?> getList(Object data) 
		{
			if (data == null) {
				return null;
			}
			return ((ListSchema) data).getList();
		}

		public final Category getCategory() 
		{
			return Category.LIST;
		}

		public String getTypeName() 
		{
			return "array<" + elementInspector.getTypeName() + ">";
		}
	}
	
	private boolean converted = false;
	private Value obj;
	private Inspector oi;
	private Schema elementSchema;
	/**
	 * Element schemas reused across rows; the array may be longer than listLength, so only the
	 * first listLength entries are current.
	 */
	private Schema[] objects;
	private int listLength;
	private ArrayList<Object> cachedList;
	
	public ListSchema(Schema elementSchema)
	{
		this.elementSchema = elementSchema;
		oi = new Inspector(elementSchema.getObjectInspector());
	}
	
	private ListSchema()
	{
	}

	@Override
	public Schema newValue() {
		ListSchema s = new ListSchema();
		s.elementSchema = elementSchema;
		s.oi = oi;
		return s;
	}
	
	Object getListElement(int index) 
	{
		if (!converted) {
			convert();
		}
		// Out-of-range indexes, including negatives, return null rather than throwing.
		if (index >= 0 && index < listLength) {
			return objects[index].getObject();
		} else {
			return null;
		}
	}

	int getListLength() 
	{
		if (!converted) {
			convert();
		}
		return listLength;
	}
	
	List<?> getList() 
	{
		if (!converted) {
			convert();
		}
		// One list is refilled on each call, so a list returned earlier changes when getList runs
		// again.
		if (cachedList == null) {
			cachedList = new ArrayList<Object>(listLength);
		} else {
			cachedList.clear();
		}
		for (int i = 0; i < listLength; i++) {
			cachedList.add(objects[i].getObject());
		}
		return cachedList;
	}
	
	public ObjectInspector getObjectInspector()
	{
		return oi;
	}
	
	protected void allocArray(int size)
	{
		// Only grows: a 5-element row after a 10-element row reuses the 10 slots.
		if (objects == null || objects.length < size) {
			objects = new Schema[size];
			for (int i = 0; i < objects.length; i++) {
				objects[i] = elementSchema.newValue();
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
		if (!obj.isArrayValue()) {
			// A non-array value yields an empty list, not a null one.
			listLength = 0;
		} else {
			ArrayValue array = obj.asArrayValue();
			listLength = array.size();
			allocArray(listLength);
			for (int i = 0; i < listLength; i++) {
				objects[i].init(array.get(i));
			}
		}
		converted = true;
	}
}
