package com.telriza.hadoop.hive.serde2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telriza.hadoop.msgpack.MessagePackWritable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.StandardUnionObjectInspector.StandardUnion;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.junit.Test;
import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.msgpack.util.json.JSON;

public class MessagePackSerDeTest {
    private static String unpack(Writable serialized) throws Exception {
        Text t = (Text) serialized;
        return new MessagePack().read(Arrays.copyOf(t.getBytes(), t.getLength())).toString();
    }

    // a record map in the order given, each value written in JSON
    private static Value record(String... kvs) throws Exception {
        Value[] array = new Value[kvs.length];
        for (int i = 0; i < kvs.length; i += 2) {
            array[i] = ValueFactory.createRawValue(kvs[i]);
            array[i + 1] = new JSON().read(kvs[i + 1].getBytes("UTF-8"));
        }
        return ValueFactory.createMapValue(array);
    }

    private static MessagePackSerDe serde(String columns, String types, String mapping) throws Exception {
        Properties tbl = new Properties();
        tbl.setProperty("columns", columns);
        tbl.setProperty("columns.types", types);
        tbl.setProperty(MessagePackSerDe.MSGPACK_COLUMNS_MAPPING, mapping);
        MessagePackSerDe serde = new MessagePackSerDe();
        serde.initialize(new Configuration(), tbl);
        return serde;
    }

    @Test
    public void deserializeEachWritable() throws Exception {
        MessagePackSerDe serde = serde("time,s,i,b,d,f,t,a,m,r",
            "int:string:int:bigint:double:boolean:tinyint:array<int>:map<string,bigint>:map<string,string>", "time,s,i,b,d,f,t,a,m,*");
        ObjectInspector oi = serde.getObjectInspector();

        Value good = record("time", "\"1325376000\"", "s", "1", "i", "2", "b", "10000000000", "d", "1.5",
            "f", "true", "t", "7", "a", "[1,\"2\",\"x\"]", "m", "{\"k\":3}");
        // wrong types: what the schema classes cannot convert is null (an array: empty)
        Value bad = record("time", "1.5", "i", "\"x\"", "b", "[1]", "d", "\"y\"", "f", "{}", "t", "300", "a", "1", "m", "2");

        MessagePackWritable mw = new MessagePackWritable();
        mw.set(good);
        assertEquals("[1325376000,\"1\",2,10000000000,1.5,true,7,[1,2,null],{\"k\":3},{\"time\":\"1325376000\",\"s\":\"1\",\"i\":\"2\","
            + "\"b\":\"10000000000\",\"d\":\"1.5\",\"f\":\"true\",\"t\":\"7\",\"a\":\"[1,\\\"2\\\",\\\"x\\\"]\",\"m\":\"{\\\"k\\\":3}\"}]",
            unpack(serde.serialize(serde.deserialize(mw), oi)));

        byte[] packed = new MessagePack().write(bad);
        String expectedBad = "[null,null,null,null,null,null,null,[],null,";
        assertEquals(expectedBad, unpack(serde.serialize(serde.deserialize(new Text(packed)), oi)).substring(0, expectedBad.length()));
        assertEquals(expectedBad, unpack(serde.serialize(serde.deserialize(new BytesWritable(packed)), oi)).substring(0, expectedBad.length()));

        try {
            serde.deserialize(new IntWritable(1));
            fail();
        } catch (SerDeException e) {
        }
    }

    @Test
    public void columnsPastTheMappingReadTheKeyOfTheirName() throws Exception {
        MessagePackSerDe serde = serde("time,s", "int:string", "time");
        MessagePackWritable mw = new MessagePackWritable();
        mw.set(record("s", "\"a\"", "time", "1325376000"));
        assertEquals("[1325376000,\"a\"]", unpack(serde.serialize(serde.deserialize(mw), serde.getObjectInspector())));
    }

    @Test
    public void serializeEachCategory() throws Exception {
        List<String> names = Arrays.asList("bo", "by", "sh", "in", "lo", "fl", "do", "st", "nu", "li", "ma", "un");
        List<ObjectInspector> ois = Arrays.asList(
            PrimitiveObjectInspectorFactory.javaBooleanObjectInspector,
            PrimitiveObjectInspectorFactory.javaByteObjectInspector,
            PrimitiveObjectInspectorFactory.javaShortObjectInspector,
            PrimitiveObjectInspectorFactory.javaIntObjectInspector,
            PrimitiveObjectInspectorFactory.javaLongObjectInspector,
            PrimitiveObjectInspectorFactory.javaFloatObjectInspector,
            PrimitiveObjectInspectorFactory.javaDoubleObjectInspector,
            PrimitiveObjectInspectorFactory.javaStringObjectInspector,
            PrimitiveObjectInspectorFactory.javaStringObjectInspector,
            ObjectInspectorFactory.getStandardListObjectInspector(PrimitiveObjectInspectorFactory.javaIntObjectInspector),
            ObjectInspectorFactory.getStandardMapObjectInspector(PrimitiveObjectInspectorFactory.javaStringObjectInspector,
                PrimitiveObjectInspectorFactory.javaLongObjectInspector),
            ObjectInspectorFactory.getStandardUnionObjectInspector(Arrays.<ObjectInspector>asList(
                PrimitiveObjectInspectorFactory.javaIntObjectInspector, PrimitiveObjectInspectorFactory.javaStringObjectInspector)));
        ObjectInspector oi = ObjectInspectorFactory.getStandardStructObjectInspector(names, ois);
        List<Object> row = Arrays.<Object>asList(true, (byte) 1, (short) 2, 3, 4L, 1.5f, 2.5d, "s", null,
            Arrays.asList(1, 2), Collections.singletonMap("k", 5L), new StandardUnion((byte) 1, "u"));

        assertEquals("[true,1,2,3,4,1.5,2.5,\"s\",null,[1,2],{\"k\":5},[1,\"u\"]]",
            unpack(new MessagePackSerDe().serialize(row, oi)));
    }
}
