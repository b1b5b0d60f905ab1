/*
 * Byte source read by absolute position, which loads bytes from a stream and reports how many are
 * loaded so far.
 */
package com.telriza.hadoop.msgpack.io.loader;

import java.io.Closeable;
import java.io.IOException;

public interface Loader extends Closeable {
	public int read(int pos) throws IOException;

	public int read(int pos, byte[] b, int off, int len) throws IOException;

	public int available();
}
