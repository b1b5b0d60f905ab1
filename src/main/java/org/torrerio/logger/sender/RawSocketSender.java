package org.torrerio.logger.sender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;

/**
 * Sends events to the forward input of fluentd over TCP. Each event is
 * the msgpack array [tag, time, record].
 *
 * Network errors never reach the caller: while fluentd is away, events are
 * kept (up to BUFFER_CAPACITY bytes) and sent by a later emit or flush.
 */
public class RawSocketSender implements Sender {
    private static final Logger LOG = Logger.getLogger(RawSocketSender.class.getName());

    private static final int TIMEOUT_MSEC = 3 * 1000;
    private static final int BUFFER_CAPACITY = 8 * 1024 * 1024;

    private final MessagePack msgpack = new MessagePack();
    private final String host;
    private final int port;

    // unsent events; always holds whole events
    private final ByteArrayOutputStream pendings = new ByteArrayOutputStream();

    private Socket socket;

    // the last send failed (warn once, not for every event)
    private boolean failing = false;

    public RawSocketSender() {
        this("localhost", 24224);
    }

    public RawSocketSender(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public boolean emit(String tag, Map<String, Object> data) {
        return emit(tag, System.currentTimeMillis() / 1000, data);
    }

    /**
     * Returns true if the event was written to fluentd, false if it is kept
     * (fluentd is away) or dropped (buffer full, or a value msgpack cannot
     * serialize).
     */
    public synchronized boolean emit(String tag, long timestamp, Map<String, Object> data) {
        byte[] event;
        try {
            event = pack(tag, timestamp, data);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "cannot serialize event " + tag, e);
            return false;
        }
        if (pendings.size() + event.length > BUFFER_CAPACITY) {
            LOG.warning("buffer is full, dropping event " + tag);
            return false;
        }
        pendings.write(event, 0, event.length);
        return send();
    }

    public synchronized void flush() {
        send();
    }

    public synchronized byte[] getBuffer() {
        return pendings.toByteArray();
    }

    public synchronized void close() {
        send();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    private byte[] pack(String tag, long timestamp, Map<String, Object> data) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        Packer pk = msgpack.createPacker(bout);
        pk.writeArrayBegin(3);
        pk.write(tag);
        pk.write(timestamp);
        pk.writeMapBegin(data.size());
        for (Map.Entry<String, Object> e : data.entrySet()) {
            pk.write(e.getKey());
            pk.write(e.getValue());
        }
        pk.writeMapEnd();
        pk.writeArrayEnd();
        pk.flush();
        return bout.toByteArray();
    }

    // writes the kept events; returns true if nothing is left unsent
    private boolean send() {
        if (pendings.size() == 0) {
            return true;
        }
        try {
            if (socket == null) {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), TIMEOUT_MSEC);
            }
            pendings.writeTo(socket.getOutputStream());
        } catch (IOException e) {
            // all of the events are kept: a partly written event is sent
            // again whole on the next connection
            if (!failing) {
                LOG.warning("cannot send events to " + host + ":" + port + ": " + e);
                failing = true;
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
            return false;
        }
        pendings.reset();
        failing = false;
        return true;
    }
}
