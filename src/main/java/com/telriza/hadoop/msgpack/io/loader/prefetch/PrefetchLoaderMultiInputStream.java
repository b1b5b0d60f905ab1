/*
 * Multi-part input stream backed by one shared loader. The tempdir and executor choose memory or
 * temporary-file storage, and background or on-demand loading. The main stream is a window over
 * the full size. openRange gives further windows on the same loader, and close closes the loader
 * and deletes the temporary file.
 */
package com.telriza.hadoop.msgpack.io.loader.prefetch;

import com.telriza.hadoop.msgpack.io.MultiInputStream;
import com.telriza.hadoop.msgpack.io.loader.Loader;
import com.telriza.hadoop.msgpack.io.loader.LoaderPartialInputStream;
import com.telriza.hadoop.msgpack.io.loader.sequential.FileSequentialLoader;
import com.telriza.hadoop.msgpack.io.loader.sequential.MemorySequentialLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

public class PrefetchLoaderMultiInputStream extends MultiInputStream {
	protected Loader loader;
	protected File tempfile;
	protected int size;

	public PrefetchLoaderMultiInputStream(InputStream stream, int size, Executor executor)
			throws IOException {
		this(stream, size, executor, null);
	}

	public PrefetchLoaderMultiInputStream(InputStream stream, int size, Executor executor, File tempdir)
			throws IOException {
		// The loader must exist before the main window can be built, so the stream is set
		// afterwards.
		super(null);

		this.size = size;

		// No tempdir keeps data in memory; a null executor loads in the reading thread instead of
		// on a background task.
		if (tempdir == null) {
			if (executor == null) {
				this.loader = new MemorySequentialLoader(stream, size);
			} else {
				this.loader = new MemoryPrefetchLoader(stream, size, executor);
			}
		} else {
			if (!tempdir.isDirectory()) {
				tempdir.mkdirs();
			}

			this.tempfile = File.createTempFile("load-", ".tmp", tempdir);
			// A fallback in case close is never called; close deletes the file itself.
			tempfile.deleteOnExit();

			if (executor == null) {
				this.loader = new FileSequentialLoader(stream, size, tempfile, 0);
			} else {
				this.loader = new FilePrefetchLoader(stream, size, executor, tempfile, 0);
			}
		}

		setInputStream(new LoaderPartialInputStream(loader, 0, size));
	}

	public long getSize() {
		return size;
	}

	public long getPos() {
		// Relies on in being the window set in the constructor.
		return ((LoaderPartialInputStream) in).getPos();
	}

	/**
	 * Values above the int range are truncated by the cast.
	 */
	public void setLimit(long limit) {
		((LoaderPartialInputStream) in).setLimit ((int) limit);
	}

	public InputStream openRange(long offset, long length) throws IOException {
		// Shares the loader, so closing the returned stream leaves it open, and its reads wait on
		// or trigger the same loading.
		return new LoaderPartialInputStream(loader, (int) offset, (int) length);
	}

	/**
	 * Does nothing, so the loader stays usable for ranges.
	 */
	public void closeMainStream() throws IOException {
	}

	public void close() throws IOException {
		if (loader != null) {
			loader.close();
			loader = null;
		}
		if (tempfile != null) {
			tempfile.delete();
			tempfile = null;
		}
	}
}
