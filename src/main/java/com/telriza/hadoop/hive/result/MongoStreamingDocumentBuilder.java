/*
 * Turns a stream of seven-element msgpack records into MongoDB documents, one for each run of
 * consecutive records that share the same time and relation. addRecord sends each record down an
 * action path or an attribute path. Both paths go through checkNewDocument, which opens a fresh
 * document when the key changes and returns the finished one. Action values nest up to four levels
 * deep. The last keys seen let a record add to maps the previous record already built, so input
 * must arrive sorted by those keys, and the document still open after the final record is read
 * with getDocument.
 */
package com.telriza.hadoop.hive.result;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.io.IOException;
import java.util.Map;

import org.msgpack.MessageTypeException;
import org.msgpack.type.Value;

class MongoStreamingDocumentBuilder {
	/**
	 * A negative date or hour is left out of every document; a non-negative one is copied into
	 * each document.
	 */
	private int dateValue;
	private int hourValue;

	/**
	 * doc holds attrMap and actionMap under "attrs" and "actions"; o1Map to o3Map point at the
	 * maps written most recently at each depth, so the next record can extend them.
	 */
	private DBObject doc;
	private DBObject actionMap;
	private DBObject o1Map;
	private DBObject o2Map;
	private DBObject o3Map;
	private DBObject attrMap;

	/**
	 * Time and relation of the open document; starting at -1 with a null relation makes the first
	 * record open a document unless it has that same time and a null relation.
	 */
	private long currentTime;
	private String currentRelation;

	/**
	 * Keys of the previous action record at each depth, where null means no key; the level methods
	 * compare against them to choose between reusing a map and starting a new one.
	 */
	private String lastActionName;
	private String lastO1;
	private String lastO2;
	private String lastO3;

    public MongoStreamingDocumentBuilder(int dateValue, int hourValue) {
		this.dateValue = dateValue;
		this.hourValue = hourValue;
		this.currentTime = -1;
	}

	public DBObject getDocument() {
		return doc;
	}

	public void reset() {
		doc = null;
	}

	/**
	 * Returns null while time and relation match, so the caller keeps adding to the open document.
	 * Otherwise it installs an empty document and returns the previous one, which is null on the
	 * first call.
	 */
	private DBObject checkNewDocument(long time, String relation) {
		if (currentTime == time && isSame(currentRelation, relation)) {
			return null;
		}

		DBObject builtDoc = doc;

		currentTime = time;
		currentRelation = relation;

		// Clearing these makes the next action record build new nested maps rather than write into
		// maps owned by the finished document.
		lastActionName = null;
		lastO1 = null;
		lastO2 = null;
		lastO3 = null;

		doc = new BasicDBObject();
		actionMap = new BasicDBObject();
		attrMap = new BasicDBObject();

		doc.put("relation", relation);

		if(dateValue >= 0) {
			doc.put("date", dateValue);
		}
		if(hourValue >= 0) {
			doc.put("hour", hourValue);
		}

		doc.put("attrs", attrMap);
		doc.put("actions", actionMap);

		return builtDoc;
	}

	/**
	 * A nil element 2 selects an attribute record, whose name comes from element 3; any length
	 * other than 7 raises MessageTypeException.
	 */
	public DBObject addRecord(Value v) throws IOException {
		Value[] a = v.asArrayValue().getElementArray();
		if (a.length != 7) {
			throw new MessageTypeException(
					"expected 7 length array but got " + a.length + " length array");
		}
		Value time = a[0];  //long
		Value relation = a[1];  //str 
		Value actionName = a[2];  //str 
		Value o1 = a[3];  //str 
		Value o2 = a[4];  //str 
		Value o3 = a[5];  //str 
		Value value = a[6];  //double 

		if (!actionName.isNilValue()) {
			return addActionRecord(time, relation, actionName, o1, o2, o3, value);
		} else {
			return addAttributeRecord(time, relation, o1, o2, value);
		}
	}

	public DBObject addActionRecord(Value time, Value relation,
			Value actionName, Value o1, Value o2, Value o3,
			Value value) throws IOException {
		// Nil relation and object keys become null, and every string passes through
		// normalizeKeyName so it is a legal MongoDB field name.
		return addActionRecord(time.asIntegerValue().getLong(),
				relation.isNilValue() ? null : normalizeKeyName(relation.asRawValue().getString()),
				normalizeKeyName(actionName.asRawValue().getString()),
				o1.isNilValue() ? null : normalizeKeyName(o1.asRawValue().getString()),
				o2.isNilValue() ? null : normalizeKeyName(o2.asRawValue().getString()),
				o3.isNilValue() ? null : normalizeKeyName(o3.asRawValue().getString()),
				value.asFloatValue().doubleValue());
	}

	public DBObject addActionRecord(long time, String relation,
			String actionName, String o1, String o2, String o3,
			double value) throws IOException {
		DBObject builtDoc = checkNewDocument(time, relation);

		// The first null key sets the depth and later keys are ignored, so o1 null with o2 set
		// still stores a plain value.
		if (o1 == null) {
			addActionRecordLevel1(actionName, value);
		} else if (o2 == null) {
			addActionRecordLevel2(actionName, o1, value);
		} else if (o3 == null) {
			addActionRecordLevel3(actionName, o1, o2, value);
		} else {
			addActionRecordLevel4(actionName, o1, o2, o3, value);
		}

		return builtDoc;
	}

	private void addActionRecordLevel1(
			String actionName, double value) throws IOException {
		actionMap.put(actionName, value);

		lastO3 = null;
		lastO2 = null;
		lastO1 = null;
		lastActionName = actionName;
	}

	/**
	 * A repeat of the previous action name adds to the current o1Map, so ("view","a",1) then
	 * ("view","b",2) gives actions.view = {a:1, b:2}. A name seen earlier but not just before gets
	 * a new map that replaces the old one.
	 */
	private void addActionRecordLevel2(
			String actionName, String o1, double value) throws IOException {
		if (!isSame(lastActionName, actionName)) {
			o1Map = new BasicDBObject(o1, value);
			actionMap.put(actionName, o1Map);

			lastO3 = null;
			lastO2 = null;
			lastO1 = o1;
			lastActionName = actionName;

		} else {
			o1Map.put(o1, value);

			lastO3 = null;
			lastO2 = null;
			lastO1 = o1;
		}
	}

	/**
	 * Compares the action name first and then o1, and reuses the deepest map whose keys all match
	 * the previous record; on a mismatch it builds new maps from that depth down.
	 */
	private void addActionRecordLevel3(
			String actionName, String o1, String o2,
			double value) throws IOException {
		if (!isSame(lastActionName, actionName)) {
			o2Map = new BasicDBObject(o2, value);
			o1Map = new BasicDBObject(o1, o2Map);
			actionMap.put(actionName, o1Map);

			lastO3 = null;
			lastO2 = o2;
			lastO1 = o1;
			lastActionName = actionName;

		} else if (!isSame(lastO1, o1)) {
			o2Map = new BasicDBObject(o2, value);
			o1Map.put(o1, o2Map);

			lastO3 = null;
			lastO2 = o2;
			lastO1 = o1;

		} else {
			o2Map.put(o2, value);

			lastO3 = null;
			lastO2 = o2;
		}

	}

	/**
	 * Example: ("click","a","b","c",1) then ("click","a","b","d",2) reaches the last branch,
	 * giving actions.click.a.b = {c:1, d:2}; a record with o2 "e" instead would add a new o3Map
	 * under a.
	 */
	private void addActionRecordLevel4(
			String actionName, String o1,
			String o2, String o3, double value) throws IOException {
		if (!isSame(lastActionName, actionName)) {
			o3Map = new BasicDBObject(o3, value);
			o2Map = new BasicDBObject(o2, o3Map);
			o1Map = new BasicDBObject(o1, o2Map);
			actionMap.put(actionName, o1Map);

			lastO3 = o3;
			lastO2 = o2;
			lastO1 = o1;
			lastActionName = actionName;

		} else if (!isSame(lastO1, o1)) {
			o3Map = new BasicDBObject(o3, value);
			o2Map = new BasicDBObject(o2, o3Map);
			o1Map.put(o1, o2Map);

			lastO3 = o3;
			lastO2 = o2;
			lastO1 = o1;

		} else if (!isSame(lastO2, o2)) {
			o3Map = new BasicDBObject(o3, value);
			o2Map.put(o2, o3Map);

			lastO3 = o3;
			lastO2 = o2;

		} else {
			o3Map.put(o3, value);

			lastO3 = o3;
		}
	}

	public DBObject addAttributeRecord(
			Value time, Value relation, Value attrKey,
			Value methodName, Value value) throws IOException {

		// A nil time becomes 0, while relation and attrKey must be raw strings for asRawValue to
		// succeed.
		return addAttributeRecord(
				time.isNilValue() ? 0L : time.asIntegerValue().getLong(),
				normalizeKeyName(relation.asRawValue().getString()),
				normalizeKeyName(attrKey.asRawValue().getString()),
				value.asFloatValue().doubleValue());
	}

	public DBObject addAttributeRecord(long time, String relation,
			String attrName, double value) throws IOException {
		DBObject builtDoc = checkNewDocument(time, relation);
		
		// Within one document, a repeated attribute name keeps only its last value.
		attrMap.put(attrName, value);

		return builtDoc;
	}

	/**
	 * Converts a msgpack value, recursively, into objects the MongoDB driver can store: integers
	 * become long, floats double, arrays BasicDBList and maps BasicDBObject, with string keys.
	 */
	static Object valueToDBObject(Value value) {
		switch (value.getType()) {
		// A nil value becomes an empty list rather than null.
		case NIL:
			return new BasicDBList();

		case BOOLEAN:
			return value.asBooleanValue().getBoolean();

		case INTEGER:
			return value.asIntegerValue().longValue();

		case FLOAT:
			return value.asFloatValue().doubleValue();

		case RAW:
			try {
				return value.asRawValue().getString();
			} catch (MessageTypeException ex) {
				return "";
			}

		case ARRAY:
			{
				BasicDBList list = new BasicDBList();
				for (Value v : value.asArrayValue().getElementArray()) {
					list.add(valueToDBObject(v));
				}
				return list;
			}

		case MAP:
			{
				BasicDBObject map = new BasicDBObject();
				for (Map.Entry<Value, Value> pair : value.asMapValue().entrySet()) {
					String key;
					if (pair.getKey().isRawValue()) {
						key = pair.getKey().asRawValue().getString();
					} else {
						// Keys that are not raw strings use their toString text.
						key = pair.getKey().toString();
					}
					map.put(key, valueToDBObject(pair.getValue()));
				}
				return map;
			}

		default:
			// skip unkown value
			return null;
		}
	}

	/**
	 * Example: "a.b" becomes "a_b" and "$x" becomes "_$x", since MongoDB does not accept dots in
	 * field names or a leading $.
	 */
	public static String normalizeKeyName(String key) {
		key = key.replace('.', '_');
		if (!key.isEmpty() && key.charAt(0) == '$') {
			key = "_"+key;
		}
		return key;
	}

	/**
	 * Null-safe equality, where two nulls count as the same.
	 */
	private static boolean isSame(String a, String b) {
		if(a == null && b == null) {
			return true;
		}
		if(a == null || b == null) {
			return false;
		}
		return a.equals(b);
	}
}
