package com.telriza.hadoop.msgpack.io.loader.prefetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

public class PrefetchLoaderTest {
    @Test
    public void aDownloadBrokenOffReadsAsItsError() throws Exception {
        // 4 of the 8 bytes arrive, then the connection breaks
        InputStream breaking = new InputStream() {
            private int n = 0;

            public int read() throws IOException {
                if (n == 4) {
                    throw new IOException("connection reset");
                }
                return n++;
            }
        };
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            MemoryPrefetchLoader loader = new MemoryPrefetchLoader(breaking, 8, executor);
            assertEquals(3, loader.read(3));
            try {
                loader.read(4);
                fail();
            } catch (IOException e) {
                assertEquals("connection reset", e.getMessage());
            }
            loader.close();
        } finally {
            executor.shutdown();
        }
    }
}
