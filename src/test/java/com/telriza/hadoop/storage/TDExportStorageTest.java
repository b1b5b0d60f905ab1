/*
 * Checks that export storage put throws IOException "Bad format: <format>" for each listed format
 * other than "json.gz". It also checks that a json.gz put returns a key made of user, db, table,
 * the hour of the time and the hash.
 */
package com.telriza.hadoop.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class TDExportStorageTest {
	@Test
	public void refusesFormatsOtherThanJsonGz() throws Exception {
		Configuration conf = new Configuration();
		conf.set("td.s3.export.bucket", "ex-" + UUID.randomUUID().toString().substring(0, 8));
		TDExportStorage ex = new TDExportStorage(new LocalMockStorageBackend(conf, null), conf);
		TDTableDesc t = new TDTableDesc("u", "db", "t");
		for (String format : new String[] { "json", "csv.gz", "mpc1" }) {
			try {
				ex.put(new ByteArrayInputStream(new byte[1]), 1, t, 1325376000L, "h", format);
				fail(format);
			} catch (IOException e) {
				assertEquals("Bad format: " + format, e.getMessage());
			}
		}
		// 1325376000 lands in hour 2012-01-01-00, which the key spells out before the hash "h".
		assertEquals("u/db/t/2012-01-01-00-h.json.gz",
				ex.put(new ByteArrayInputStream(new byte[1]), 1, t, 1325376000L, "h", "json.gz"));
	}
}
