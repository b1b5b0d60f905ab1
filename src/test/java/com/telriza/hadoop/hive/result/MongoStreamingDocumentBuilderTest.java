package com.telriza.hadoop.hive.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.msgpack.MessageTypeException;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

public class MongoStreamingDocumentBuilderTest {
	/**
	 * null becomes nil, and anything that is not a String, a Double or null must be an Integer.
	 */
	private static Value row(Object... cols) {
		Value[] a = new Value[cols.length];
		for (int i = 0; i < cols.length; i++) {
			Object o = cols[i];
			if (o == null) {
				a[i] = ValueFactory.createNilValue();
			} else if (o instanceof String) {
				a[i] = ValueFactory.createRawValue((String) o);
			} else if (o instanceof Double) {
				a[i] = ValueFactory.createFloatValue((Double) o);
			} else {
				a[i] = ValueFactory.createIntegerValue((Integer) o);
			}
		}
		return ValueFactory.createArrayValue(a);
	}

	@Test
	public void nestsActionsByLevelAndGroupsByTimeAndRelation() throws Exception {
		MongoStreamingDocumentBuilder b = new MongoStreamingDocumentBuilder(-1, -1);
		Value[] rows = {
			row(1, "a.b", "v.1", null, null, null, 1.0),
			row(1, "a.b", "buy", "x.y", null, null, 2.0),
			row(1, "a.b", "buy", "$z", null, null, 3.0),
			row(1, "a.b", "clk", "p", "top", null, 4.0),
			row(1, "a.b", "clk", "p", "side", null, 5.0),
			row(1, "a.b", "clk", "q", "top", null, 6.0),
			row(1, "a.b", "sh", "fb", "post", "img", 7.0),
			row(1, "a.b", "sh", "fb", "post", "txt", 8.0),
			row(1, "a.b", "sh", "fb", "like", "img", 9.0),
			row(1, "a.b", "sh", "tw", "post", "img", 10.0),
			row(1, "a.b", null, "$age", "ignored", null, 30.0),
			row(2, "a.b", "v", null, null, null, 1.0),
			row(null, "c", null, "k", null, null, 2.0),
		};
		// addRecord returns the finished document when a row starts a new time and relation group;
		// the last document comes from getDocument.
		List<String> built = new ArrayList<String>();
		for (Value r : rows) {
			DBObject doc = b.addRecord(r);
			if (doc != null) {
				built.add(doc.toString());
			}
		}
		built.add(b.getDocument().toString());
		// Dots become underscores and $-names get a leading underscore. A row with a null action
		// puts o1 under attrs and drops o2. Time 2 starts a new document although the relation is
		// unchanged.
		assertEquals("[{ \"relation\" : \"a_b\" , \"attrs\" : { \"_$age\" : 30.0} , \"actions\" : { \"v_1\" : 1.0 ,"
				+ " \"buy\" : { \"x_y\" : 2.0 , \"_$z\" : 3.0} ,"
				+ " \"clk\" : { \"p\" : { \"top\" : 4.0 , \"side\" : 5.0} , \"q\" : { \"top\" : 6.0}} ,"
				+ " \"sh\" : { \"fb\" : { \"post\" : { \"img\" : 7.0 , \"txt\" : 8.0} , \"like\" : { \"img\" : 9.0}} ,"
				+ " \"tw\" : { \"post\" : { \"img\" : 10.0}}}}},"
				+ " { \"relation\" : \"a_b\" , \"attrs\" : { } , \"actions\" : { \"v\" : 1.0}},"
				+ " { \"relation\" : \"c\" , \"attrs\" : { \"k\" : 2.0} , \"actions\" : { }}]", built.toString());

		try {
			// A row without the value column is rejected.
			b.addRecord(row(1, "a", "v", null, null, null));
			fail();
		} catch (MessageTypeException expected) {
		}
	}
}
