/*
 * Checks one decoded row at a time and, when it passes, keeps a normalized copy and its time for
 * the caller to fetch. A row must be at most 256 MB, must be a map of at most 4096 entries and
 * must have a 'time' key; failures raise RowValidateException. Distinct column names are counted
 * across calls, so a file with more than 512 raises FileValidateException.
 */
package com.telriza.hadoop.worker.importer;

import com.telriza.hadoop.msgpack.MessagePackWritable;
import com.telriza.hadoop.util.TDConstants;
import com.telriza.hadoop.util.TDUtil;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.msgpack.MessageTypeException;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

public class Validator {
	private static final Log LOG = LogFactory.getLog(Validator.class.getName());

	private Value lastValue;
	private long lastTime;
	/**
	 * Grows over every row this instance sees, including rows later rejected for another reason,
	 * since keys are added before the time check.
	 */
	private Set<String> keySet;

	public Validator(long currentTimeSec) {
		this.keySet = new HashSet<String>();
	}

	public Value getNormalizedValue() {
		return lastValue;
	}

	public long getValidatedTime() {
		return lastTime;
	}

	public boolean validate(MessagePackWritable writable)
			throws RowValidateException, FileValidateException {
		// validate size
		if (writable.getSize() > 256 * 1024 * 1024) {  // 256 MB
			throw new RowValidateException(
					"too large size of a row: " + writable.getSize());
		}

		try {
			MapValue map = writable.get().asMapValue();

			// validate the number of columns in a row
			if (map.size() > 4096) {
				throw new RowValidateException(
						"too many number of columns in a row: " + map.size());
			}

			// Keys sit at even indices with each value right after, so a map {a:1, time:x} gives
			// [a, 1, time, x].
			Value[] kvs = map.getKeyValueArray();
			
			// validate total number of columns in a file
			for (int i=0; i < kvs.length; i+=2) {
				String key = kvs[i].asRawValue().getString();
				keySet.add(key);
				if (keySet.size() > 512) {
					throw new FileValidateException(
							"too many kinds of columns in a file: " + keySet.size());
				}
			}

			// validate 'time' field
			int timeColIndex = 0;
			Value tval = null;
			// Only the first key equal to the time field is used.
			for (int i=0; i < kvs.length; i+=2) {
				if (kvs[i].equals(TDConstants.TD_LOG_TIME_FIELD_VALUE)) {
					timeColIndex = i + 1;
					tval = kvs[timeColIndex];
					break;
				}
			}
			if (tval == null) {
				throw new RowValidateException("lacks 'time' field");
			}
			long time = TDUtil.convertTimeValue(tval);
			validateTime(time);
			
			// convert 'time' value to integer
			kvs[timeColIndex] = ValueFactory.createIntegerValue(time);
			lastValue = ValueFactory.createMapValue(kvs, true);
			lastTime = time;

			return true;
		} catch (MessageTypeException e) {
			throw new RowValidateException("message type error", e);
		} catch (RuntimeException e) {
			throw new RowValidateException(e);
		}
	}

	private boolean validateTime(long time) throws RowValidateException, FileValidateException {
		// every time value is accepted
		return true;
	}
}
