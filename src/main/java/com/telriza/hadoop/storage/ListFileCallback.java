package com.telriza.hadoop.storage;

import java.io.IOException;

/**
 * Called once for each object a listing returns, in the order the backend lists them.
 */
public interface ListFileCallback {
    /**
     * @param key          file key
     * @param objectSize   unit is bytes
     */
    public void run(String key, long objectSize) throws IOException;
}
