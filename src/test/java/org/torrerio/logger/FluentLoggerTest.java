package org.torrerio.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.TreeMap;
import java.util.Map;

import org.junit.Test;
import org.msgpack.MessagePack;
import org.msgpack.type.Value;
import org.msgpack.unpacker.Unpacker;
import org.torrerio.logger.sender.RawSocketSender;

public class FluentLoggerTest {
	static int port;

	// the default sender, to the test's port instead of 24224
	public static class TestPortSender extends RawSocketSender {
		public TestPortSender() {
			super("127.0.0.1", port);
		}
	}

	@Test
	public void namedSenderSendsTagTimeAndRecordAndKeepsThemWhileNobodyListens() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		port = server.getLocalPort();
		server.close();
		System.setProperty(Config.FLUENT_SENDER_CLASS, TestPortSender.class.getName());
		try {
			Map<String, Object> record = new TreeMap<String, Object>();
			record.put("n", 1L);
			long before = System.currentTimeMillis() / 1000;
			assertFalse(FluentLogger.getLogger("prefix").log("first", record));

			server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
			server.setSoTimeout(10000);
			record.put("s", "two");
			assertTrue(FluentLogger.getLogger("prefix").log("second", record));
			long after = System.currentTimeMillis() / 1000;

			Socket socket = server.accept();
			socket.setSoTimeout(10000);
			Unpacker unpacker = new MessagePack().createUnpacker(socket.getInputStream());
			for (String expected : new String[] { "[\"prefix.first\",{\"n\":1}]", "[\"prefix.second\",{\"n\":1,\"s\":\"two\"}]" }) {
				Value[] event = unpacker.readValue().asArrayValue().getElementArray();
				long time = event[1].asIntegerValue().getLong();
				assertTrue(time + " in [" + before + ", " + after + "]", before <= time && time <= after);
				assertEquals(expected, "[" + event[0] + "," + event[2] + "]");
			}
			socket.close();
			server.close();
		} finally {
			System.clearProperty(Config.FLUENT_SENDER_CLASS);
		}
	}
}
