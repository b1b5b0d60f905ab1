package com.telriza.hadoop.util;

import org.msgpack.type.RawValue;
import org.msgpack.type.ValueFactory;

/**
 * Built once as a msgpack raw value for lookups in msgpack record maps.
 */
public class TDConstants {
    /** key of the log time field in a log record ("time") */
    public static final RawValue TD_LOG_TIME_FIELD_VALUE = ValueFactory.createRawValue("time");
}
