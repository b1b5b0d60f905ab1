package org.torrerio.logger.sender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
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
 * kept in a bounded buffer and sent by a later emit or flush. Reconnection
 * is attempted with exponential back-off, and connecting and writing are
 * bounded by the timeout, so that the caller is never blocked for long.
 */
public class RawSocketSender implements Sender {
    private static final Logger LOG = Logger.getLogger(RawSocketSender.class.getName());

    private static final int DEFAULT_TIMEOUT_MSEC = 3 * 1000;
    private static final int DEFAULT_BUFFER_CAPACITY = 8 * 1024 * 1024;
    private static final long MIN_RECONNECT_WAIT_MSEC = 500;
    private static final long MAX_RECONNECT_WAIT_MSEC = 60 * 1000;

    private final MessagePack msgpack = new MessagePack();
    private final String host;
    private final int port;
    private final int timeout;
    private final int bufferCapacity;

    // unsent events; always holds whole events
    private final ByteArrayOutputStream pendings = new ByteArrayOutputStream();

    private SocketChannel channel;
    private Selector selector;

    // consecutive failures to connect or write, for the back-off
    private int failures = 0;
    private long lastFailureTime = 0;

    // events have been dropped since the buffer was last drained
    private boolean dropping = false;

    public RawSocketSender() {
        this("localhost", 24224);
    }

    public RawSocketSender(String host, int port) {
        this(host, port, DEFAULT_TIMEOUT_MSEC, DEFAULT_BUFFER_CAPACITY);
    }

    public RawSocketSender(String host, int port, int timeout, int bufferCapacity) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.bufferCapacity = bufferCapacity;
    }

    public boolean emit(String tag, Map<String, Object> data) {
        return emit(tag, System.currentTimeMillis() / 1000, data);
    }

    /**
     * Returns true if the event was written to fluentd, false if it is kept
     * in the buffer (fluentd is away) or dropped (buffer full, or a value
     * msgpack cannot serialize).
     */
    public synchronized boolean emit(String tag, long timestamp, Map<String, Object> data) {
        byte[] event;
        try {
            event = pack(tag, timestamp, data);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "cannot serialize event " + tag, e);
            return false;
        }

        if (pendings.size() + event.length > bufferCapacity) {
            send();
            if (pendings.size() + event.length > bufferCapacity) {
                if (!dropping) {
                    LOG.severe("buffer is full, dropping events to " + host + ":" + port);
                    dropping = true;
                }
                return false;
            }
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
        disconnect();
    }

    private byte[] pack(String tag, long timestamp, Map<String, Object> data) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        Packer pk = msgpack.createPacker(bout);
        pk.writeArrayBegin(3);
        {
            pk.write(tag);
            pk.write(timestamp);
            if (data == null) {
                pk.writeMapBegin(0);
            } else {
                pk.writeMapBegin(data.size());
                for (Map.Entry<String, Object> e : data.entrySet()) {
                    pk.write(e.getKey());
                    pk.write(e.getValue());
                }
            }
            pk.writeMapEnd();
        }
        pk.writeArrayEnd();
        pk.flush();
        return bout.toByteArray();
    }

    /**
     * Writes the buffered events. Returns true if nothing is left unsent.
     */
    private boolean send() {
        if (pendings.size() == 0) {
            return true;
        }

        if (channel != null && isClosedByPeer()) {
            disconnect();
        }
        if (channel == null && !connect()) {
            return false;
        }

        try {
            write(ByteBuffer.wrap(pendings.toByteArray()));
        } catch (IOException e) {
            // keep all of the events: a partly written event must not be
            // continued on a new connection (events may be sent twice)
            LOG.warning("cannot send events to " + host + ":" + port + ": " + e);
            disconnect();
            failed();
            return false;
        }
        pendings.reset();
        failures = 0;
        dropping = false;
        return true;
    }

    private void write(ByteBuffer buf) throws IOException {
        long deadline = System.currentTimeMillis() + timeout;
        while (buf.hasRemaining()) {
            if (channel.write(buf) > 0) {
                continue;
            }
            long wait = deadline - System.currentTimeMillis();
            if (wait <= 0) {
                throw new SocketTimeoutException("write timed out");
            }
            selector.select(wait);
            selector.selectedKeys().clear();
        }
    }

    // fluentd sends nothing on a forward connection: EOF means it has gone
    private boolean isClosedByPeer() {
        try {
            return channel.read(ByteBuffer.allocate(64)) < 0;
        } catch (IOException e) {
            return true;
        }
    }

    private boolean connect() {
        if (failures > 0 && System.currentTimeMillis() - lastFailureTime < reconnectWait()) {
            return false;
        }

        SocketChannel ch = null;
        try {
            ch = SocketChannel.open();
            ch.socket().connect(new InetSocketAddress(host, port), timeout);
            ch.socket().setTcpNoDelay(true);
            ch.configureBlocking(false);
            Selector sel = Selector.open();
            ch.register(sel, SelectionKey.OP_WRITE);
            this.channel = ch;
            this.selector = sel;
            return true;
        } catch (Exception e) {
            // IOException, or a RuntimeException such as UnresolvedAddressException
            LOG.warning("cannot connect to " + host + ":" + port + ": " + e);
            closeQuietly(ch);
            failed();
            return false;
        }
    }

    // 0.5s, 1s, 2s, ... up to 60s
    private long reconnectWait() {
        int shift = Math.min(failures - 1, 16);
        return Math.min(MIN_RECONNECT_WAIT_MSEC << shift, MAX_RECONNECT_WAIT_MSEC);
    }

    private void failed() {
        failures++;
        lastFailureTime = System.currentTimeMillis();
    }

    private void disconnect() {
        closeQuietly(selector);
        closeQuietly(channel);
        selector = null;
        channel = null;
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
