/*
 * Window over a loader that starts at position zero and, unlike its parent, closes the loader when
 * closed.
 */
package com.telriza.hadoop.msgpack.io.loader;

import java.io.IOException;

public class LoaderInputStream extends LoaderPartialInputStream {
	public LoaderInputStream(Loader loader, int size) {
		super(loader, 0, size);
	}

	@Override
	public void close() throws IOException {
		loader.close();
	}
}
