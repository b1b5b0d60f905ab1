package org.torrerio.logger.sender;

import java.io.IOException;
import java.util.Map;

public interface Sender {
    boolean emit(String tag, Map<String, Object> data);
    boolean emit(String tag, long timestamp, Map<String, Object> data);
    void flush() throws IOException;
    byte[] getBuffer();
    void close();
}
