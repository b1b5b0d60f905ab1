/*
 * Passes a null executor, so the parent builds an on-demand loader: in memory without a tempdir,
 * or in a temporary file with one.
 */
package com.telriza.hadoop.msgpack.io.loader.sequential;

import com.telriza.hadoop.msgpack.io.loader.prefetch.PrefetchLoaderMultiInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SequentialLoaderMultiInputStream extends
		PrefetchLoaderMultiInputStream {
	public SequentialLoaderMultiInputStream(InputStream stream, int size)
			throws IOException {
		super(stream, size, null);
	}

	public SequentialLoaderMultiInputStream(InputStream stream, int size,
			File tempdir) throws IOException {
		super(stream, size, null, tempdir);
	}

}
