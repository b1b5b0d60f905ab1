/*
 * Converts Hive rows to and from MessagePack. initialize pairs the table's column names and types
 * with an optional comma-separated key mapping and builds one StructSchema, which every later
 * deserialize call refills in place and returns as the row object. deserialize takes one
 * MessagePack value from a MessagePackWritable, or unpacks it from Text or BytesWritable bytes.
 * serialize walks Hive object inspectors recursively and writes MessagePack bytes into a reused
 * Text. initialize must run before getObjectInspector or deserialize, since both use the schema it
 * builds; serialize creates its packer on first use.
 */
package com.telriza.hadoop.hive.serde2;

import com.telriza.hadoop.hive.serde2.schema.StructSchema;
import com.telriza.hadoop.msgpack.MessagePackWritable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.serde2.SerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.SerDeStats;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.MapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.UnionObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.BooleanObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.ByteObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.DoubleObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.FloatObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.IntObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.LongObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.ShortObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.StringObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.msgpack.MessagePack;
import org.msgpack.packer.BufferPacker;
import org.msgpack.packer.Packer;
import org.msgpack.type.Value;
import org.msgpack.unpacker.BufferUnpacker;

public class MessagePackSerDe implements SerDe {
    /**
     * Table property naming, by position, the key each column reads; for example "name,*,age"
     * gives the first column key "name", the second a null key and the third "age".
     */
    public static final String MSGPACK_COLUMNS_MAPPING = "msgpack.columns.mapping";
    /**
     * A mapping entry equal to this is stored as a null key name rather than as the literal
     * string.
     */
    public static final String MSGPACK_VALUE_COL = "*";
    public static final Log LOG = LogFactory.getLog(MessagePackSerDe.class.getName());

    // constant parameters
    private LazySimpleSerDe.SerDeParameters serdeParams;

    // MessagePack parameters
    private StructSchema cachedObj;
    /**
     * Reused for every Text and BytesWritable record and cleared before each one.
     */
    private BufferUnpacker unpacker;

    // MessagePack parameters for serialize
    private BufferPacker packer;
    /**
     * Returned by every serialize call and overwritten by the next, so a caller must consume the
     * bytes before serializing another row.
     */
    private Text serializeCache;


    @Override
    public void initialize(Configuration conf, Properties tbl) throws SerDeException {
        // get SerDe parameters
        serdeParams = LazySimpleSerDe.initSerdeParams(conf, tbl, getClass().getName());

        // set columns/types/mapping
        List<String> colNames = serdeParams.getColumnNames();
        List<TypeInfo> colTypes = serdeParams.getColumnTypes();

        // A missing or empty property yields a one-element list holding null.
        List<String> keyNames = parseColumnMapping(tbl.getProperty(MSGPACK_COLUMNS_MAPPING));

        // A length mismatch is only logged; createColumnMapping reads the keys of columns past the
        // mapping's end by their own names and ignores extra mapping entries.
        if (keyNames.size() != colTypes.size()) {
            LOG.warn(String.format("%s: columns.keys has %d elements while columns.types has %d elements!",
                    getClass().getName(), keyNames.size(), colTypes.size()));
            LOG.warn(String.format("columns.keys: %s", keyNames));
            LOG.warn(String.format("columns.types: %s", colTypes));
        }

        List<StructSchema.FieldInfo> mapping = createColumnMapping(colNames, keyNames, colTypes);
        // A single schema per SerDe instance, shared by all rows this instance deserializes.
        cachedObj = new StructSchema(mapping);

        // initialize MessagePack unpacker
        unpacker = new MessagePack().createBufferUnpacker();

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("%s initialized with: columnNames=%s columnTypes=%s",
                    getClass().getName(), serdeParams.getColumnNames(), serdeParams.getColumnTypes()));
        }
    }

    /**
     * Splits on commas without trimming, so "a, b" yields "a" and " b"; String.split drops
     * trailing empty entries, so "a,b," yields just "a" and "b".
     */
    public static List<String> parseColumnMapping(String mappingString) {
        if (mappingString == null || mappingString.isEmpty()) {
            mappingString = MSGPACK_VALUE_COL;
        }
        String[] mappingArray = mappingString.split(",");
        int len = mappingArray.length;
        List<String> mapping = new ArrayList<String>(len);
        for (int i = 0; i < len; ++i) {
            String map = mappingArray[i];
            if (map.equals(MSGPACK_VALUE_COL)) {
                mapping.add(null);
            } else {
                mapping.add(map);
            }
        }
        return mapping;
    }

    /**
     * For example, columns x, y, z with keys "k" and null map x to "k", y to null and z to "z".
     */
    private static List<StructSchema.FieldInfo> createColumnMapping(List<String> colNames, List<String> keyNames, List<TypeInfo> colTypes) {
        int size = colNames.size();
        List<StructSchema.FieldInfo> mapping = new ArrayList<StructSchema.FieldInfo>(size);
        for (int i = 0; i < size; ++i) {
            String colName = colNames.get(i);
            // a column past the end of the mapping reads the key of its own name
            String keyName = i < keyNames.size() ? keyNames.get(i) : colName;
            TypeInfo colType = colTypes.get(i);
            mapping.add(new StructSchema.FieldInfo(colName, keyName, colType));
        }
        return mapping;
    }

    @Override
    public ObjectInspector getObjectInspector() throws SerDeException {
        // Throws a NullPointerException if initialize has not been called, because cachedObj is
        // still null.
        return cachedObj.getObjectInspector();
    }

    @Override
    public Object deserialize(Writable writable) throws SerDeException {
        try {
            // MessagePackWritable already holds a decoded value; the two byte-based types are
            // unpacked here.
            if (writable instanceof MessagePackWritable) {
                Value v = ((MessagePackWritable) writable).get();
                cachedObj.init(v);
            } else if (writable instanceof Text) {
                Text t = (Text) writable;
                // Clearing drops the previous record's buffered data before new bytes are wrapped.
                unpacker.clear();
                // Only getLength bytes are read because the Text backing array can be longer than
                // its valid content; just the first value is read, and any bytes after it are
                // ignored.
                Value v = unpacker.wrap(t.getBytes(), 0, t.getLength()).readValue();
                cachedObj.init(v);
            } else if (writable instanceof BytesWritable) {
                BytesWritable bw = (BytesWritable) writable;
                unpacker.clear();
                Value v = unpacker.wrap(bw.get(), 0, bw.getLength()).readValue();
                cachedObj.init(v);
            } else {
                throw new SerDeException(String.format("%s expects either MessagePackWritable, BytesWritable or Text objects", this.getClass().toString()));
            }
            // The same object comes back on every call, so a returned row stays valid only until
            // the next deserialize.
            return cachedObj;
        } catch (IOException e) {
            throw new SerDeException(e);
        }
    }

    @Override
    public Class<? extends Writable> getSerializedClass() {
        // The Text carries raw MessagePack bytes, not readable characters.
        return Text.class;
    }

    // no raw data size is collected; Hive's FileSinkOperator and MapOperator skip a null
    @Override
    public SerDeStats getSerDeStats() {
        return null;
    }

    // cache the BufferPacker
    @Override
    public Writable serialize(Object obj, ObjectInspector objInspector) throws SerDeException {
        // Both are created lazily on the first call, so this path does not depend on initialize.
        if (packer == null) {
            packer = new MessagePack().createBufferPacker();
            serializeCache = new Text();
        }
        try {
            serialize(packer, obj, objInspector);
        } catch (IOException e) {
            throw new SerDeException(e);
        }
        // Clearing after copying out the bytes makes the next call start from an empty buffer;
        // without it each output would also contain every earlier row.
        serializeCache.set(packer.toByteArray());
        packer.clear();
        return serializeCache;
    }

    /**
     * Recursion follows the inspector tree: a null list, map or struct becomes nil, structs are
     * written as positional arrays without field names, and unions as a two-element array of tag
     * then value.
     */
    public static void serialize(Packer packer, Object obj, ObjectInspector oi) throws IOException {
        switch (oi.getCategory()) {
        case PRIMITIVE:
            serializePrimitive(packer, obj, (PrimitiveObjectInspector) oi);
            break;
        case LIST: {
            ListObjectInspector loi = (ListObjectInspector) oi;
            ObjectInspector eoi = loi.getListElementObjectInspector();
            List<?> list = loi.getList(obj);
            if (list == null) {
                packer.writeNil();
            } else {
                // For example, the list [1, 2] becomes an array header of size 2 followed by the
                // two encoded ints.
                int size = list.size();
                packer.writeArrayBegin(size);
                for (int i = 0; i < size; ++i) {
                    serialize(packer, list.get(i), eoi);
                }
                packer.writeArrayEnd();
            }
            break;
        }
        case MAP: {
            MapObjectInspector moi = (MapObjectInspector) oi;
            ObjectInspector koi = moi.getMapKeyObjectInspector();
            ObjectInspector voi = moi.getMapValueObjectInspector();
            Map<?, ?> map = moi.getMap(obj);
            if (map == null) {
                packer.writeNil();
            } else {
                // Keys and values are written in the iteration order of the map's entry set.
                packer.writeMapBegin(map.size());
                for (Map.Entry<?, ?> pair : map.entrySet()) {
                    serialize(packer, pair.getKey(), koi);
                    serialize(packer, pair.getValue(), voi);
                }
                packer.writeMapEnd();
            }
            break;
        }
        case STRUCT: {
            StructObjectInspector soi = (StructObjectInspector) oi;
            List<? extends StructField> fields = soi.getAllStructFieldRefs();
            // For example, a struct with fields a:int and b:string holding 1 and "x" is written as
            // the array [1, "x"]; field i is encoded with the inspector of field i.
            List<?> list = soi.getStructFieldsDataAsList(obj);
            if (list == null) {
                packer.writeNil();
            } else {
                packer.writeArrayBegin(list.size());
                for (int i = 0; i < list.size(); ++i) {
                    serialize(packer, list.get(i), fields.get(i).getFieldObjectInspector());
                }
                packer.writeArrayEnd();
            }
            break;
        }
        case UNION: {
            UnionObjectInspector uoi = (UnionObjectInspector) oi;
            List<? extends ObjectInspector> ois = uoi.getObjectInspectors();
            if (ois == null) {
                packer.writeNil();
            } else {
                // The tag selects which member inspector encodes the value; a tag of 1 writes [1,
                // value] using the second inspector.
                packer.writeArrayBegin(2);
                packer.write(uoi.getTag(obj));
                serialize(packer, uoi.getField(obj), ois.get(uoi.getTag(obj)));
                packer.writeArrayEnd();
            }
            break;
        }
        default:
            // Categories with no case above raise an unchecked exception instead of an
            // IOException.
            throw new RuntimeException(String.format("Unknown category type: %s", oi.getCategory().toString()));
        }
    }

    private static void serializePrimitive(Packer packer, Object obj, PrimitiveObjectInspector oi) throws IOException {
        // A null value becomes nil whatever its primitive type.
        if (obj == null) {
            packer.writeNil();
            return;
        }

        switch (oi.getPrimitiveCategory()) {
        case BOOLEAN: {
            boolean v = ((BooleanObjectInspector) oi).get(obj);
            packer.write(v);
            break;
        }
        case BYTE: {
            byte v = ((ByteObjectInspector) oi).get(obj);
            packer.write(v);
            break;
        }
        case SHORT: {
            short v = ((ShortObjectInspector) oi).get(obj);
            packer.write(v);
            break;
        }
        case INT: {
            int v = ((IntObjectInspector) oi).get(obj);
            packer.write(v);
            break;
        }
        case LONG: {
            long v = ((LongObjectInspector) oi).get(obj);
            packer.write(v);
            break;
        }
        case FLOAT: {
            float v = ((FloatObjectInspector) oi).get(obj);
            packer.write(v);
            break;
        }
        case DOUBLE: {
            double v = ((DoubleObjectInspector) oi).get(obj);
            packer.write(v);
            break;
        }
        case STRING: {
            // Only getLength bytes of the Text buffer are written, since its backing array can
            // hold unused bytes past the end of the string.
            Text t = ((StringObjectInspector) oi).getPrimitiveWritableObject(obj);
            packer.write(t.getBytes(), 0, t.getLength());
            break;
        }
        default:
            // Any primitive category not listed above fails here with an unchecked exception.
            throw new RuntimeException(String.format("Unknown primitive type: %s", oi.toString()));
        }
    }
}
